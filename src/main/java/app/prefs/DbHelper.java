/*
 * Opens a SQLite database in device-protected storage, so it can be used before the user first
 * unlocks, holding one key/value settings table. LocalStore writes rows through put. onUpgrade
 * drops the table and creates it again, discarding every stored value.
 */
package app.prefs;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's local database: one key/value table of settings kept on this device only.
 */
public class DbHelper extends SQLiteOpenHelper {
  private static final String DATABASE = "slnk_local.db";
  static final String TABLE = "local_settings";
  static final String KEY = "key";
  static final String VALUE = "value";

  public DbHelper(Context context) {
    super(context.getApplicationContext().createDeviceProtectedStorageContext(), DATABASE, null, 1);
  }

  /**
   * Opens the database, creating its table on first use.
   */
  public void initialize() {
    getWritableDatabase();
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    // KEY is the primary key and VALUE has no declared type, so each row keeps an integer or a
    // text as given.
    db.execSQL("CREATE TABLE " + TABLE + " (" + KEY + " TEXT PRIMARY KEY, " + VALUE + ")");
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    db.execSQL("DROP TABLE IF EXISTS " + TABLE);
    onCreate(db);
  }

  /**
   * Stores the value under the key, replacing an older one.
   */
  void put(String key, ContentValues value) {
    // Copies the caller's values so that adding KEY leaves them unchanged. CONFLICT_REPLACE makes
    // a second put of the same key replace the row.
    ContentValues row = new ContentValues(value);
    row.put(KEY, key);
    getWritableDatabase().insertWithOnConflict(TABLE, null, row, SQLiteDatabase.CONFLICT_REPLACE);
  }
}
