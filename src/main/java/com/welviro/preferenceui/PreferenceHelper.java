/*
 * Process-wide settings store over a SharedPreferences file in device-protected storage. Shipped
 * defaults are parsed into a map once, when the singleton is built. Each typed getter prefers that
 * default over its own argument when one of the right type exists, and a stored value overrides
 * both. Writes go through apply and then notify the setting's content URI built by
 * PreferenceProviderClient.
 */
package com.welviro.preferenceui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.os.Bundle;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import app.prefs.PreferenceProviderClient;
import logging.Logger;
import preferencesupport.PrefsDefaults;

/**
 * The app's settings store. Values are kept typed in shared preferences; a key never written reads
 * its shipped default (res/xml/settings_defaults.xml, loaded at first use). Every write notifies
 * content://PACKAGE/TYPE/preferences/KEY so that observers of the setting see the change.
 */
public class PreferenceHelper {
  private static final String TAG = "PreferenceHelper";
  private static final String FILE_NAME = "slnk_settings";
  private static final String KEY_DISMISSED = "secret_prefs_dismissed";
  private static final String KEY_EXPOSED = "secret_prefs_exposed";

  /**
   * volatile lets the double-checked lock in getInstance publish a fully built instance to other
   * threads.
   */
  private static volatile PreferenceHelper instance;

  private final Context context;
  private final SharedPreferences prefs;
  private final Map<String, Object> defaults;
  /** Integer keys whose value may have been stored as text. */
  private final Set<String> legacyKeys = new HashSet<>();

  private PreferenceHelper(Context context) {
    this.context = context;
    this.prefs = context.createDeviceProtectedStorageContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    this.defaults = loadDefaults(context);
  }

  public static PreferenceHelper getInstance(Context context) {
    if (instance == null) {
      synchronized (PreferenceHelper.class) {
        if (instance == null) {
          // The application context is kept, so the context of later callers does not matter and
          // no activity is held.
          instance = new PreferenceHelper(context.getApplicationContext());
        }
      }
    }
    return instance;
  }

  /**
   * Reads the typed key/values: &lt;boolean|integer|string key="..." value="..."/&gt;.
   */
  private static Map<String, Object> loadDefaults(Context context) {
    Map<String, Object> result = new LinkedHashMap<>();
    try (XmlResourceParser parser = context.getResources().getXml(PrefsDefaults.VALUES)) {
      // Walks every start tag in the document; tags without a key or a value are skipped.
      for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
        if (event != XmlPullParser.START_TAG) {
          continue;
        }
        String key = parser.getAttributeValue(null, "key");
        String value = parser.getAttributeValue(null, "value");
        if (key == null || value == null) {
          continue;
        }
        switch (parser.getName()) {
          case "boolean":
            result.put(key, Boolean.parseBoolean(value));
            break;
          case "integer":
            result.put(key, Integer.parseInt(value));
            break;
          case "string":
            result.put(key, value);
            break;
          default:
            Logger.warning("SlnkSafe", TAG, "loadDefaults", "Unknown type " + parser.getName());
        }
      }
    } catch (XmlPullParserException | IOException e) {
      // A parse error keeps the defaults read so far. Later keys get none and fall back to the
      // callers' values.
      Logger.error("SlnkSafe", TAG, "loadDefaults", e.toString());
    }
    return result;
  }

  /**
   * Marks keys that hold integers but may have been stored as text; reading one as an integer
   * parses the text.
   */
  public void setLegacyKeys(Collection<String> keys) {
    legacyKeys.addAll(keys);
  }

  /**
   * @return Every setting that has a shipped default, with its stored value or the default.
   */
  public Bundle getAll() {
    Map<String, ?> stored = prefs.getAll();
    Bundle bundle = new Bundle();
    // Only keys with a shipped default are returned; a stored key without one is left out.
    for (Map.Entry<String, Object> entry : defaults.entrySet()) {
      Object value = stored.get(entry.getKey());
      putTyped(bundle, entry.getKey(), value != null ? value : entry.getValue());
    }
    return bundle;
  }

  private static void putTyped(Bundle bundle, String key, Object value) {
    if (value instanceof Boolean) {
      bundle.putBoolean(key, (Boolean) value);
    } else if (value instanceof Integer) {
      bundle.putInt(key, (Integer) value);
    } else {
      bundle.putString(key, String.valueOf(value));
    }
  }

  private Object defaultOf(String key, Object fallback) {
    Object value = defaults.get(key);
    return value != null ? value : fallback;
  }

  public boolean getBoolean(String key) {
    return getBoolean(key, false);
  }

  public boolean getBoolean(String key, boolean defValue) {
    Object def = defaultOf(key, defValue);
    // A Boolean shipped default wins over defValue. For example, a shipped true with
    // getBoolean(key, false) reads true while nothing is stored.
    return prefs.getBoolean(key, def instanceof Boolean ? (Boolean) def : defValue);
  }

  public int getInt(String key) {
    return getInt(key, 0);
  }

  public int getInt(String key, int defValue) {
    Object def = defaultOf(key, defValue);
    int fallback = def instanceof Integer ? (Integer) def : defValue;
    try {
      // SharedPreferences throws ClassCastException when the key holds a string.
      return prefs.getInt(key, fallback);
    } catch (ClassCastException e) {
      if (!legacyKeys.contains(key)) {
        // Only keys registered through setLegacyKeys get the text fallback; any other key still
        // throws.
        throw e;
      }
      try {
        // For example, a stored " 42 " gives 42. Text that is not a number, such as "", gives the
        // fallback.
        return Integer.parseInt(prefs.getString(key, "").trim());
      } catch (NumberFormatException notNumber) {
        return fallback;
      }
    }
  }

  public String getString(String key) {
    return getString(key, "");
  }

  public String getString(String key, String defValue) {
    Object def = defaultOf(key, defValue);
    // A shipped default of another type comes back as its text, so an integer 5 is returned as
    // "5".
    return prefs.getString(key, def != null ? def.toString() : null);
  }

  /**
   * @return The stored value or the shipped default, or defValue when that is null or empty.
   */
  public String getStringOrDefault(String key, String defValue) {
    String value = getString(key, null);
    // For example, a stored "" returns defValue instead of the empty text.
    return (value == null || value.isEmpty()) ? defValue : value;
  }

  /**
   * @return A string set as stored: its items joined with commas; null when there is none.
   */
  public String getStringSetValue(String key) {
    return getString(key, null);
  }

  public void putBoolean(String key, boolean value) {
    // apply writes to disk later, but the in-memory value is already updated when observers are
    // notified.
    prefs.edit().putBoolean(key, value).apply();
    notifyChange("boolean", key);
  }

  public void putInt(String key, int value) {
    prefs.edit().putInt(key, value).apply();
    notifyChange("integer", key);
  }

  /**
   * Stores the text; null removes the stored value, so the key reads its default again.
   */
  public void putString(String key, String value) {
    if (value == null) {
      prefs.edit().remove(key).apply();
    } else {
      prefs.edit().putString(key, value).apply();
    }
    notifyChange("string", key);
  }

  private void notifyChange(String type, String key) {
    // Uses the app's package as the authority, matching the URIs that PreferenceProviderClient
    // builds from a Context.
    Uri uri = PreferenceProviderClient.buildUri(context, type, key);
    context.getContentResolver().notifyChange(uri, null);
  }

  public boolean isDismissed() {
    // Read straight from the file, so no shipped default applies to these flags.
    return prefs.getBoolean(KEY_DISMISSED, false);
  }

  public boolean isExposed() {
    return prefs.getBoolean(KEY_EXPOSED, false);
  }

  public void setExposed(boolean exposed) {
    // Goes through putBoolean, so observers of the flag's URI are notified.
    putBoolean(KEY_EXPOSED, exposed);
  }
}
