/*
 * Writes single int or string settings to the local database, each as one row under its key. The
 * VALUE column keeps the type it was given, and a second write of a key replaces the row.
 */
package app.prefs;

import android.content.ContentValues;
import android.content.Context;

/**
 * Settings kept in the local database, as given.
 */
public class LocalStore {
  private final DbHelper dbHelper;

  public LocalStore(Context context) {
    this.dbHelper = new DbHelper(context);
  }

  public void putInt(String key, int value) {
    ContentValues values = new ContentValues();
    values.put(DbHelper.VALUE, value);
    dbHelper.put(key, values);
  }

  public void putString(String key, String value) {
    ContentValues values = new ContentValues();
    values.put(DbHelper.VALUE, value);
    dbHelper.put(key, values);
  }
}
