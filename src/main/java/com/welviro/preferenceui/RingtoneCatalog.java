/*
 * Checks stored ringtone values against the tones on the device. resolveContent keeps a content
 * uri only when it is a system default uri or a provider query on it gives at least one row;
 * otherwise it returns the caller's fallback. resolveFile walks the RingtoneManager cursor of all
 * tone types and compares titles without regard to case. getUriForType simply asks
 * RingtoneManager.
 */
package com.welviro.preferenceui;

import android.content.Context;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;

import java.io.File;

/**
 * The device's ringtones, used to check and look up the values of ringtone rows.
 */
public class RingtoneCatalog {
  /** Stored value of a row set to no tone. */
  public static final String SILENT = "none";

  private final Context context;

  public RingtoneCatalog(Context context) {
    // The application context is kept rather than the one passed in, so the catalog does not hold
    // on to the screen that created it; resolveFile builds its RingtoneManager from it.
    this.context = context.getApplicationContext();
  }

  /**
   * @return The system's default tone for a RingtoneManager type.
   */
  public Uri getUriForType(int type) {
    return RingtoneManager.getDefaultUri(type);
  }

  /**
   * @return The content uri when it names a system default or a tone that exists, else fallback.
   */
  public String resolveContent(Context context, String contentUri, String fallback) {
    Uri uri = Uri.parse(contentUri);
    // Default uris stand for whatever tone is currently chosen, so they are accepted without
    // querying a provider.
    if (RingtoneManager.isDefault(uri)) {
      return contentUri;
    }
    // try-with-resources closes the cursor. A null or empty cursor falls through to the fallback,
    // and so does any RuntimeException from a malformed or unreadable uri.
    try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
      if (cursor != null && cursor.moveToFirst()) {
        return contentUri;
      }
    } catch (RuntimeException e) {
      // Unknown or unreadable uri: fall back.
    }
    return fallback;
  }

  /**
   * Finds a tone by its title or by its file name, with or without path and extension.
   *
   * @return The tone's content uri, or null when no tone matches.
   */
  public String resolveFile(String name) {
    String baseName = new File(name).getName();
    int dot = baseName.lastIndexOf('.');
    // Example: "/sdcard/Tones/Bell.ogg" gives baseName "Bell.ogg" and stem "Bell". ".hidden" keeps
    // its whole name because its dot is at 0, which is not greater than 0.
    String stem = dot > 0 ? baseName.substring(0, dot) : baseName;

    RingtoneManager manager = new RingtoneManager(context);
    manager.setType(RingtoneManager.TYPE_ALL);
    Cursor cursor = manager.getCursor();
    if (cursor == null) {
      return null;
    }
    try {
      while (cursor.moveToNext()) {
        String title = cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX);
        // Both the name as given and its stem are compared, so "Bell" and "Bell.ogg" both match a
        // tone titled "bell"; the first match in cursor order wins.
        if (name.equalsIgnoreCase(title) || stem.equalsIgnoreCase(title)) {
          return manager.getRingtoneUri(cursor.getPosition()).toString();
        }
      }
    } finally {
      cursor.close();
    }
    return null;
  }
}
