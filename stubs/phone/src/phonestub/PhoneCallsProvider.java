/*
 * STAND-IN for an outside provider: the phone app's calls provider, authority
 * com.cisco.phone.calls (common.EmergencyCallsContract). The phone app is not part of this project,
 * so tests register this provider instead. It is compiled with the tests only, never shipped.
 * content://AUTHORITY/calls holds one row per call (_id, number, isEmergency); an empty or null
 * projection returns every column.
 */
package phonestub;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

public class PhoneCallsProvider extends ContentProvider {
  private static final String TABLE = "calls";
  private SQLiteOpenHelper helper;

  @Override
  public boolean onCreate() {
    helper = new SQLiteOpenHelper(getContext(), "phone_calls.db", null, 1) {
      @Override
      public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + " number TEXT, isEmergency INTEGER NOT NULL DEFAULT 0)");
      }

      @Override
      public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
      }
    };
    return true;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
      String sortOrder) {
    SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
    builder.setTables(TABLE);
    // SQLiteQueryBuilder selects * for an empty projection.
    return builder.query(helper.getReadableDatabase(), projection, selection, selectionArgs,
        null, null, sortOrder);
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    long id = helper.getWritableDatabase().insert(TABLE, null, values);
    return ContentUris.withAppendedId(uri, id);
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    return helper.getWritableDatabase().update(TABLE, values, selection, selectionArgs);
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    return helper.getWritableDatabase().delete(TABLE, selection, selectionArgs);
  }

  @Override
  public String getType(Uri uri) {
    return "vnd.android.cursor.dir/vnd.com.cisco.phone.calls";
  }
}
