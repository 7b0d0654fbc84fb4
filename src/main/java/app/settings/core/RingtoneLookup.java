/*
 * Resolves a ringtone title to its URI by scanning the ringtone manager's cursor for the given
 * type, falling back to that type's default URI.
 */
package app.settings.core;

import android.content.Context;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;

public class RingtoneLookup {
  public static Uri findRingtoneUri(Context context, String displayName, int ringtoneType) {
    // A null name returns null instead of the default URI.
    if (displayName == null ) {
      return null;
    }
    RingtoneManager manager = new RingtoneManager(context);
    Uri result = null;

    manager.setType(ringtoneType);

    Cursor cursor = manager.getCursor();
    if (cursor != null) {
      while(cursor.moveToNext()) {
        String title = cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX);
        // Trimmed, case-insensitive comparison, so " Siren " matches "siren"; the first match
        // wins.
        if (displayName.trim().equalsIgnoreCase(title)) {
          result = manager.getRingtoneUri(cursor.getPosition());
          break;
        }
      }
      cursor.close();
    }
    // Reached with null when no title matched or no cursor was available.
    return (result != null) ? result : RingtoneManager.getDefaultUri(ringtoneType);
  }
}
