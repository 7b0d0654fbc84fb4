/*
 * STAND-IN for an outside provider: the phone app's preference provider, authority
 * com.cisco.phone. The phone app is not part of this project, so tests register this provider
 * instead. It is compiled with the tests only, never shipped. A setting lives at
 * content://AUTHORITY/TYPE/preferences/KEY (TYPE is boolean, integer or string); query answers one
 * row with the columns key and value, insert and update store ContentValues' "value".
 */
package phonestub;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.List;

public class PhonePreferenceProvider extends ContentProvider {
  private static final String TABLE = "preferences";
  private SQLiteOpenHelper helper;

  @Override
  public boolean onCreate() {
    helper = new SQLiteOpenHelper(getContext(), "phone_preferences.db", null, 1) {
      @Override
      public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (type TEXT NOT NULL, key TEXT NOT NULL, value,"
            + " PRIMARY KEY (type, key))");
      }

      @Override
      public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
      }
    };
    return true;
  }

  /** @return {type, key} of a content://AUTHORITY/TYPE/preferences/KEY uri. */
  private static String[] typeAndKey(Uri uri) {
    List<String> segments = uri.getPathSegments();
    if (segments.size() != 3 || !"preferences".equals(segments.get(1))) {
      throw new IllegalArgumentException("Unknown uri " + uri);
    }
    return new String[] {segments.get(0), segments.get(2)};
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
      String sortOrder) {
    return helper.getReadableDatabase().query(TABLE, new String[] {"key", "value"},
        "type = ? AND key = ?", typeAndKey(uri), null, null, null);
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    String[] typeAndKey = typeAndKey(uri);
    ContentValues row = new ContentValues();
    row.put("type", typeAndKey[0]);
    row.put("key", typeAndKey[1]);
    Object value = values.get("value");
    row.put("value", value instanceof Boolean ? ((Boolean) value ? "1" : "0")
        : value == null ? null : value.toString());
    helper.getWritableDatabase().insertWithOnConflict(TABLE, null, row,
        SQLiteDatabase.CONFLICT_REPLACE);
    notifyChange(uri);
    return uri;
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    insert(uri, values);
    return 1;
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    int count = helper.getWritableDatabase().delete(TABLE, "type = ? AND key = ?", typeAndKey(uri));
    notifyChange(uri);
    return count;
  }

  @Override
  public String getType(Uri uri) {
    return "vnd.android.cursor.item/vnd.com.cisco.phone.preference";
  }

  private void notifyChange(Uri uri) {
    Context context = getContext();
    if (context != null) {
      context.getContentResolver().notifyChange(uri, null);
    }
  }
}
