/*
 * Builds setting URIs and reads boolean settings from a content provider, querying one URI per
 * key. getBoolean queries the authority given to the constructor, while the static buildUri uses
 * the app's own package name as authority. The two static getters split such a URI back into its
 * type and key.
 */
package app.prefs;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.List;

import logging.Logger;

/**
 * Reads settings of an app's preference provider. A setting's URI is
 * content://AUTHORITY/TYPE/preferences/KEY, where TYPE is boolean, integer or string; the provider
 * answers with a row whose "value" column holds the setting.
 */
public class PreferenceProviderClient {
  private static final String TAG = "PreferenceProviderClient";
  private static final String VALUE = "value";

  private final Context context;
  private final String authority;

  public PreferenceProviderClient(Context context, String authority) {
    this.context = context;
    this.authority = authority;
  }

  /**
   * @return The provider's value, or defValue when the provider or the key is missing.
   */
  public boolean getBoolean(String key, boolean defValue) {
    Uri uri = buildUri(authority, "boolean", key);
    // try-with-resources closes the cursor. A null cursor, an empty result or a null value falls
    // through to defValue.
    try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
      if (cursor != null && cursor.moveToFirst()) {
        String value = cursor.getString(cursor.getColumnIndexOrThrow(VALUE));
        if (value != null) {
          // Accepts "1" as well as "true" in any case. Any other text, such as "0", reads false
          // rather than defValue.
          return "1".equals(value) || Boolean.parseBoolean(value);
        }
      }
    } catch (RuntimeException e) {
      // A failed query, such as one without a value column (IllegalArgumentException), is logged
      // and gives defValue.
      Logger.warning("SlnkSafe", TAG, "getBoolean", "No value from " + uri + ": " + e);
    }
    return defValue;
  }

  /**
   * @return The URI of a setting of this app.
   */
  public static Uri buildUri(Context context, String type, String key) {
    return buildUri(context.getPackageName(), type, key);
  }

  private static Uri buildUri(String authority, String type, String key) {
    return new Uri.Builder().scheme("content").authority(authority)
        .appendPath(type).appendPath("preferences").appendPath(key).build();
  }

  public static String getKeyFromUri(Uri uri) {
    // For a URI from buildUri the last segment is the key.
    return uri.getLastPathSegment();
  }

  public static String getTypeFromUri(Uri uri) {
    List<String> segments = uri.getPathSegments();
    // The first segment is the type, for example "integer". A URI with no path gives null.
    return segments.isEmpty() ? null : segments.get(0);
  }
}
