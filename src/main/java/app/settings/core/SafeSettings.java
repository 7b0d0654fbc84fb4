package app.settings.core;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.UserManager;

import com.cisco.emergency.R;
import com.welviro.SlnkSafe.PanicState;
import com.welviro.SlnkSafe.SAFE;
import com.welviro.SlnkSafe.SlnkSafeService;
import com.welviro.preferenceui.PreferenceHelper;

import logging.Logger;
import app.prefs.DbHelper;
import app.prefs.LocalStore;
import app.prefs.PreferenceProviderClient;

import java.lang.invoke.MethodHandles;
import java.lang.ref.WeakReference;
import java.util.Set;

/**
 * SlnkSafe settings object
 */
public class SafeSettings {
  /** Logging tag */
  private static final String TAG = MethodHandles.lookup().lookupClass().getSimpleName();

  /** Singleton Instance */
  private static volatile SafeSettings instance = null;

  /** Reference to application context */
  private final Context context;

  private final Resources resources;

  private final PreferenceHelper prefStore;

  /**
   * Client for a separate preference provider; read only by isSipEnabled.
   */
  private PreferenceProviderClient sipSettings;

  private DbHelper dbHelper;

  // Settings holder
  private static Bundle settings;

  /**
   * Static and replaced by each constructor call; holds ringtone values exactly as the user
   * configured them.
   */
  private static LocalStore localStore;

  private final ContentResolver resolver;
  private SettingsObserver observer;
  private final MessageHandler handler;

  /**
   * Instantiates a new Safe Settings from the given context.
   *
   * @param context The application context.
   */
  private SafeSettings(Context context) {
    this.context = context;
    this.resources = context.getResources();
    this.prefStore = PreferenceHelper.getInstance(context);
    this.resolver = context.getContentResolver();
    // Handler and SettingsObserver's Handler bind to the current thread's Looper, so construction
    // needs a thread that has one.
    this.handler = new MessageHandler(this);

    SafeSettings.localStore = new LocalStore(context);

    initSipSettings();

    // Must run before registerObservers, which registers one URI per key loaded here.
    loadSettings();

    registerObservers();
  }

  /**
   * Get the panic alarm timeout as an integer.
   *
   * @return The timeout as an integer.
   */
  private int parsePanicAlarmTimeout() {
    // A missing key gives null, and null parses to 0, so the default applies. An explicit 0 also
    // becomes 5; negative values pass through.
    int result = ProcessUtils.parseIntOrZero(
        settings.getString(resources.getString(R.string.safe_panic_alarm_timeout_string)));
    // If string can't be parsed into an integer, return a default value of 5
    result = (result == 0) ? 5 : result;
    return result;
  }

  /**
   * Get the timeout to determine if the user is running as an integer.
   *
   * @return The running timeout as an integer.
   */
  private int parseRunningTimeout() {
    // As with the panic timeout, a missing key or an explicit 0 becomes 10.
    int result = ProcessUtils.parseIntOrZero(
        settings.getString(resources.getString(R.string.safe_running_timeout)));
    // If string can't be parsed into an integer, return a default value of 10
    result = (result == 0) ? 10 : result;
    return result;
  }

  /**
   * Get the timeout to determine if the smartphone is not vertical as an integer.
   *
   * @return The not-vertical timeout as an integer.
   */
  private int parseNotVerticalTimeout() {
    // As with the panic timeout, a missing key or an explicit 0 becomes 10.
    int result = ProcessUtils.parseIntOrZero(
        settings.getString(resources.getString(R.string.safe_not_vertical_timeout)));
    // If string can't be parsed into an integer, return a default value of 10
    result = (result == 0) ? 10 : result;
    return result;
  }

  /**
   * Get the timeout in the warning state until the user is put in panic state as an integer.
   *
   * @return The timeout in the warning state until the user is put in panic state as an integer.
   */
  private int parseWarningStateTimeout() {
    // As with the panic timeout, a missing key or an explicit 0 becomes 10.
    int result = ProcessUtils.parseIntOrZero(
        settings.getString(resources.getString(R.string.safe_warning_state_timeout)));
    // If string can't be parsed into an integer, return a default value of 10
    result = (result == 0) ? 10 : result;
    return result;
  }

  /**
   * Determine the value type for a Settings value
   *
   * @param preferenceKey The key for the Settings value object
   * @return The type name of the value
   */
  private String getValueType(String preferenceKey) {
    // Throws NullPointerException if the key is absent or its value is null. The type comes from
    // the lowercased class name: java.lang.Integer gives "integer", and unlisted classes give
    // "unknown".
    String className = settings.get(preferenceKey).getClass().getName().toLowerCase();
    if (className.contains("string")) {
      return "string";
    } else if (className.contains("integer")) {
      return "integer";
    } else if (className.contains("boolean")) {
      return "boolean";
    } else if (className.contains("long")) {
      return "long";
    } else {
      return "unknown";
    }
  }

  /**
   * updateLocalCache
   * <p>
   * Updates the in-memory settings cache for the preference identified by the given URI.
   *
   * @param uri The URI of the changed preference.
   */
  private void updateLocalCache(Uri uri) {
    String prefKey = PreferenceProviderClient.getKeyFromUri(uri);
    String dataType = PreferenceProviderClient.getTypeFromUri(uri);

    // A null type throws NullPointerException. Unknown types log and return without restarting the
    // service.
    switch (dataType) {
      case "boolean":
        settings.putBoolean(prefKey, this.prefStore.getBoolean(prefKey));
        break;

      case "string": {
        // Cache local alarm and warning tone URIs.
        if (prefKey.equalsIgnoreCase(this.resources.getString(R.string.safe_alarm_tone)) ||
            prefKey.equalsIgnoreCase(this.resources.getString(R.string.safe_warning_tone))) {

          String ringtone = this.prefStore.getString(prefKey);

          // Save user configured ringtone in the local store
          putStringSetting(prefKey, ringtone);

          // Content URIs, empty values and "none" are cached as stored; ringtone titles are resolved to a URI
          if (ringtone.contains("content://") || ringtone.length() == 0 || isRingtoneNone(ringtone)) {
            settings.putString(prefKey, this.prefStore.getStringOrDefault(prefKey, ""));
          } else {
            // The alarm key uses alarm tones; the warning key uses notification tones.
            int type = prefKey.equalsIgnoreCase(context.getString(R.string.safe_alarm_tone)) ?
                RingtoneManager.TYPE_ALARM :
                RingtoneManager.TYPE_NOTIFICATION;

            String toneUri;
            UserManager userManager = (UserManager) SAFE.getAppContext().getSystemService(Context.USER_SERVICE);
            // While the user is not unlocked, the title lookup is skipped and the type's default
            // URI is cached.
            if (userManager.isUserUnlocked()) {
              Logger.debug("SlnkSafe", TAG, "updateLocalCache", "Phone is unlocked");
              Uri ringtoneUri = RingtoneLookup.findRingtoneUri(context, ringtone, type);
              toneUri = (ringtoneUri != null) ? ringtoneUri.toString() : RingtoneManager.getDefaultUri(type).toString();
            } else {
              Logger.debug("SlnkSafe", TAG, "updateLocalCache", "Phone is locked");
              // Phone is locked; use default tone instead
              toneUri = RingtoneManager.getDefaultUri(type).toString();
            }
            settings.putString(prefKey, toneUri);
          }
        } else {
          settings.putString(prefKey, this.prefStore.getStringOrDefault(prefKey, ""));
        }
        break;
      }
      case "integer":
        // For an old QR2 key K, the integer is also written as text to K_string; for example, 30
        // becomes "30".
        settings.putInt(prefKey, this.prefStore.getInt(prefKey));

        // Update the string values of the old QR2 keys.
        String[] oldKeys = context.getResources().getStringArray(R.array.oldQr2Keys);
        for (String oldKey : oldKeys) {
          Logger.debug("SlnkSafe", TAG, "updateLocalCache", "checking key - " + oldKey);
          if (oldKey.equalsIgnoreCase(prefKey)) {
            String newKey = prefKey + "_string";
            Logger.debug("SlnkSafe", TAG, "updateLocalCache", "Updating new key - " + newKey);
            this.prefStore.putString(newKey, String.valueOf(this.prefStore.getInt(prefKey)));
            break;
          }
        }
        break;
      default:
        Logger.error("safe.configurations", TAG, "updateLocalCache", "Invalid key type to be updated");
        return;
    }

    Logger.debug("safe.configurations", TAG, "updateLocalCache", prefKey + " - " + settings.get(prefKey));

    // Apply updated preferences by restarting or stopping SlnkSafeService
    restartService();
  }

  /**
   * Gets the integer equivalent given a String representing one of 8 possible sensitivity levels.
   * <br>NOTE: If disabled or invalid settings are chosen, 0 is returned.
   *
   * @param levelValue One of the 8 possible sensitivity level IDs represented as Strings
   * @return The integer value representing the chosen sensitivity level.
   */
  private int getSensitivityIndex(String levelValue) {
    // levelValue must be non-null. An unrecognised value logs a warning and maps to 0, the same as
    // disabled.
    int result;
    // Default is '0'
    if (levelValue.equals(resources.getString(R.string.disabled_values))) {
      result = 0;
    } else if (levelValue.equals(resources.getString(R.string.level_1_values))) {
      result = 1;
    } else if (levelValue.equals(resources.getString(R.string.level_2_values))) {
      result = 2;
    } else if (levelValue.equals(resources.getString(R.string.level_3_values))) {
      result = 3;
    } else if (levelValue.equals(resources.getString(R.string.level_4_values))) {
      result = 4;
    } else if (levelValue.equals(resources.getString(R.string.level_5_values))) {
      result = 5;
    } else if (levelValue.equals(resources.getString(R.string.level_6_values))) {
      result = 6;
    } else if (levelValue.equals(resources.getString(R.string.level_7_values))) {
      result = 7;
    } else {
      result = 0;
      Logger.warning("safe.configurations", TAG, "getIndexSensitivity", "Unknown sensitivity level");
    }
    return result;
  }

  /**
   * Get an instance of the SafeSettings object.
   *
   * @return The Singleton SafeSettings object.
   */
  public static SafeSettings getInstance() {
    // volatile on instance makes this double-checked locking hand out only a fully constructed
    // object. Construction loads settings and registers observers once.
    if (SafeSettings.instance == null) {
      synchronized (SafeSettings.class) {
        if (SafeSettings.instance == null) {
          SafeSettings.instance = new SafeSettings(SAFE.getAppContext());
        }
      }
    }
    return SafeSettings.instance;
  }

  /**
   * Restarts SlnkSafeService with the updated settings, or stops it if both features are disabled
   */
  private void restartService() {
    // startService with UPDATE_SETTINGS also starts the service if it is not running. When both
    // features are off, the service is stopped instead.
    if (isPanicEnabled() || isSafeEnabled()) {
      // Bring service back to life
      Intent serviceIntent = new Intent(context, SlnkSafeService.class);
      serviceIntent.setAction("com.welviro.slnksafe.SlnkSafeService.UPDATE_SETTINGS");
      context.startService(serviceIntent);
    } else if (!isPanicEnabled() && !isSafeEnabled()) {
      // Both features are disabled; kill service
      Intent serviceIntent = new Intent(context, SlnkSafeService.class);
      context.stopService(serviceIntent);
    }
  }

  /**
   * Register content observers
   */
  private void registerObservers() {
    // Let's observe the user configurable settings
    Set<String> keys = SafeSettings.settings.keySet();
    // One observer, dispatching on the constructing thread's Looper, serves every key.
    this.observer = new SettingsObserver(new Handler());

    // Only keys present at construction are observed, and getValueType must handle each one.
    // notifyForDescendants is true.
    for (String item : keys) {
      String type = getValueType(item);
      Uri uri = PreferenceProviderClient.buildUri(context, type, item);
      resolver.registerContentObserver(uri, true, observer);
    }

    // Listen for changes in the integer values of the old QR2 keys.
    String[] oldKeys = context.getResources().getStringArray(R.array.oldQr2Keys);
    for (String oldKey : oldKeys) {
      // This hand-built URI must match the layout PreferenceProviderClient parses, so that
      // getTypeFromUri yields "integer" and the QR2 mirroring runs.
      Uri uri = Uri.parse("content://" + context.getApplicationContext().getPackageName() + "/integer/preferences/" + oldKey);
      resolver.registerContentObserver(uri, true, observer);
    }
  }

  /**
   * Load SharedPreferences into memory.
   */
  private void loadSettings() {
    // Replaces the shared static cache with a fresh snapshot.
    SafeSettings.settings = prefStore.getAll();
  }

  /**
   * Initialize SIP settings and the database helper.
   */
  private void initSipSettings() {
    this.sipSettings = new PreferenceProviderClient(context, "com.cisco.phone");
    this.dbHelper = new DbHelper(context);
    // Must run before anything queries the database helper.
    this.dbHelper.initialize();
  }

  /**
   * Return panic button text based on the mode passed in
   *
   * @param mode PanicState enum type
   * @return panic button text
   */
  public String getPanicButtonText(PanicState mode) {
    String result;

    // A null mode throws NullPointerException; unlisted constants give "unknown".
    switch (mode) {
      case PANIC_DISABLED:
        result = resources.getString(R.string.panic_disabled_text);
        break;
      case PANIC_KEY_LONG:
        result = resources.getString(R.string.panic_longpress_text);
        break;
      case PANIC_KEY_DOUBLE:
        result = resources.getString(R.string.panic_doubleshortpress_text);
        break;
      case PANIC_KEY_BOTH:
        result = resources.getString(R.string.panic_both_text);
        break;
      default:
        result = "unknown";
    }
    return result;
  }

  /**
   * Returns the currently configured panic button mode.
   *
   * @return The current panic button mode.
   */
  public PanicState getPanicButton() {
    PanicState result;
    // A missing key makes value null and throws below. Any unrecognised value counts as disabled.
    String value = settings.getString(resources.getString(R.string.safe_panic_button));

    if (value.equalsIgnoreCase(resources.getString(R.string.long_press_values))) {
      result = PanicState.PANIC_KEY_LONG;
    } else if (value.equalsIgnoreCase(resources.getString(R.string.two_short_press_values))) {
      result = PanicState.PANIC_KEY_DOUBLE;
    } else if (value.equalsIgnoreCase(resources.getString(R.string.two_short_or_long_press_values))) {
      result = PanicState.PANIC_KEY_BOTH;
    } else {
      // Must be disabled
      result = PanicState.PANIC_DISABLED;
    }
    return result;
  }

  /**
   * Get the current message handler.
   *
   * @param safeSettings The SafeSettings object.
   *
   * @return The message handler for the SafeSettings object passed in.
   */
  static MessageHandler getMessageHandler(SafeSettings safeSettings) {
    return safeSettings.handler;
  }

  /**
   * Get the preference store.
   *
   * @param safeSettings The SafeSettings object.
   *
   * @return The preference store for the SafeSettings object passed in.
   */
  static PreferenceHelper getPrefStore(SafeSettings safeSettings) {
    return safeSettings.prefStore;
  }

  /**
   * Handle a changed preference URI.
   *
   * @param safeSettings The SafeSettings object.
   * @param uri The uri to be handled.
   */
  static void handleUri(SafeSettings safeSettings, Uri uri) {
    // Called from MessageHandler on its thread; refreshes the cache and then restarts or stops the
    // service.
    safeSettings.updateLocalCache(uri);
  }

  /**
   * Convenience method to determine if the panic button has been enabled.
   *
   * @return True if panic button is enabled, false otherwise.
   */
  public boolean isPanicEnabled() {
    return (PanicState.PANIC_DISABLED != getPanicButton());
  }

  /**
   * Convenience method to determine if SAFE is enabled.
   *
   * @return True if safe is enabled, false otherwise.
   */
  public boolean isSafeEnabled() {
    // A missing key reads as false.
    return settings.getBoolean(resources.getString(R.string.safe_enabled));
  }

  /**
   * Convenience method to determine if SIP is enabled in the phone settings.
   *
   * @return True if SIP is enabled, false otherwise.
   */
  public boolean isSipEnabled() {
    // Returns false when the key is absent from the other provider.
    return this.sipSettings.getBoolean(resources.getString(R.string.sip_enabled), false);
  }

  /**
   * Convenience method to determine if the provided ringtone name is None
   *
   * @param ringtone either name or uri of the current ringtone
   * @return true if no ringtone is chosen, false otherwise
   */
  public boolean isRingtoneNone(String ringtone) {
    // Case-insensitive match against the "none" label; a null ringtone gives false.
    return (resources.getString(R.string.pref_ringtone_none).equalsIgnoreCase(ringtone));
  }

  /**
   * Convenience method to determine if no tone is configured.
   *
   * @param tone either name or uri of the tone
   * @return true for a null or empty tone or the "none" value, false otherwise
   */
  public boolean isToneEmpty(String tone) {
    return tone == null || tone.isEmpty() || isRingtoneNone(tone);
  }

  /**
   * Write a new value for a setting key
   *
   * @param key Settings preference key
   * @param value Settings value corresponding to the key
   */
  public void putIntSetting(String key, int value) {
    // Writes only to the local store; the in-memory cache and the getters here are unaffected.
    localStore.putInt(key, value);
  }

  /**
   * Write a new value for a setting key
   *
   * @param key Settings preference key
   * @param value Settings value corresponding to the key
   */
  public void putStringSetting(String key, String value) {
    // Writes only to the local store; the in-memory cache and the getters here are unaffected.
    localStore.putString(key, value);
  }

  /**
   * Convenience method to add setting to PreferenceHelper asynchronously.
   *
   * @param key   Key for object
   * @param value Value object for key.
   */
  public void putSettingAsync(String key, Object value) {
    // Each call starts a new thread, so two writes to the same key may land in either order.
    new PrefWriter(key, value).start();
  }

  /**
   * Get the emergency dial number.
   *
   * @return The emergency dial number as a string..
   */
  public String getEmergencyDialNumber() {
    // Null if the key is missing.
    return settings.getString(resources.getString(R.string.safe_emergency_dial_number));
  }

  /**
   * Get the panic timeout.
   *
   * @return The panic time as an integer.
   */
  public int getPanicTimeout() {
    return parsePanicAlarmTimeout();
  }

  /**
   * Get the chosen alarm tone.
   *
   * @return The chosen alarm tone as a String.
   */
  public String getAlarmTone() {
    return settings.getString(resources.getString(R.string.safe_alarm_tone));
  }

  /**
   * Get the no-movement sensitivity level.
   *
   * @return The no-movement sensitivity level as an integer.
   */
  public int getNoMoveSensitivity() {
    return getSensitivityIndex(
        settings.getString(resources.getString(R.string.safe_no_move_sensitivity)));
  }

  /**
   * Get the timeout setting for the no-movement check.
   *
   * @return The no-movement timeout as an integer..
   */
  public int getNoMoveTimeout() {
    // No default here, unlike the other timeouts: missing or unparsable values give 0.
    return ProcessUtils.parseIntOrZero(
        settings.getString(resources.getString(R.string.safe_no_move_timeout)));
  }

  /**
   * Get the sensitivity to determine if running.
   *
   * @return The sensitivity to running behavior as an integer.
   */
  public int getRunningSensitivity() {
    return getSensitivityIndex(
        settings.getString(resources.getString(R.string.safe_running_sensitivity)));
  }

  /**
   * Return the user configured length of time to determine if the user is running.
   *
   * @return The timeout to determine if the user is running as an integer.
   */
  public int getRunningTimeout() {
    return parseRunningTimeout();
  }

  /**
   * Return the user configured snooze value.
   *
   * @return The value of the snooze timeout as an integer.
   */
  public int getSnoozeTimeout() {
    // No default here: missing or unparsable values give 0.
    return ProcessUtils.parseIntOrZero(
        settings.getString(resources.getString(R.string.safe_snooze_timeout)));
  }

  /**
   * Get the sensitivity to determine if the smartphone is not vertical.
   *
   * @return The sensitivity to determine if the smartphone is not vertical as an integer.
   */
  public int getNotVerticalSensitivity() {
    return getSensitivityIndex(
        settings.getString(resources.getString(R.string.safe_not_vertical_sensitivity)));
  }

  /**
   * Get the length of time the smartphone should be checked for not being vertical.
   *
   * @return The length of time the smartphone should be checked for not being vertical as an integer.
   */
  public int getNotVerticalTimeout() {
    return parseNotVerticalTimeout();
  }

  /**
   * Get the timeout in the warning state until the user is put in panic state.
   *
   * @return The warning state timeout as an integer.
   */
  public int getWarningStateTimeout() {
    return parseWarningStateTimeout();
  }

  /**
   * Get the warning tone.
   *
   * @return The configured warning tone.
   */
  public String getWarningTone() {
    return settings.getString(resources.getString(R.string.safe_warning_tone));
  }

  /**
   * Return the current message handler associated with SafeSettings.
   *
   * @return The current message handler.
   */
  public Handler getHandler() {
    return this.handler;
  }

  /**
   * Convenience method to determine if emergency dial is enabled.
   *
   * @return True if emergency dial is enabled, false otherwise.
   */
  public boolean isEmergencyDialEnabled() {
    // A missing key reads as false.
    return settings.getBoolean(resources.getString(R.string.safe_emergency_dial_enabled));
  }

  /**
   * Convenience method to determine if speakerphone will be forced on emergency call.
   *
   * @return True if speakers are forced on emergency call, false otherwise.
   */
  public boolean isForceSpeakerEnabled() {
    // A missing key reads as false.
    return settings.getBoolean(
        resources.getString(R.string.safe_emergency_dial_force_speaker_enabled));
  }

  /**
   * Will an alarm be silent.
   *
   * @return True if the panic alarm will be silent, false otherwise.
   */
  public boolean isPanicSilentAlarm() {
    // A missing key reads as false.
    return settings.getBoolean(resources.getString(R.string.safe_panic_silent_alarm));
  }

  class SettingsObserver extends ContentObserver {
    public SettingsObserver(Handler handler) {
      super(handler);
    }

    @Override public void onChange(boolean selfChange, Uri uri) {
      super.onChange(selfChange);

      // Code 1 must match the only case MessageHandler handles. The URI travels in obj.
      Message msg = SafeSettings.getMessageHandler(SafeSettings.this).obtainMessage(1);
      msg.obj = uri;
      SafeSettings.getMessageHandler(SafeSettings.this).sendMessage(msg);
    }
  }

  /**
   * Holds its owner weakly; once the owner is collected, messages are dropped.
   */
  private static class MessageHandler extends Handler {
    private final WeakReference<SafeSettings> owner;

    MessageHandler(SafeSettings safeSettings) {
      owner = new WeakReference<>(safeSettings);
    }

    @Override public void handleMessage(Message msg) {
      SafeSettings safeSettings = owner.get();
      if (safeSettings != null) {
        switch (msg.what) {
          case 1:
            SafeSettings.handleUri(safeSettings, (Uri) msg.obj);
            break;
          default:
            super.handleMessage(msg);
        }
      }
    }
  }

  /**
   * Writes a given key/value pair to the PreferenceHelper
   */
  private class PrefWriter extends Thread {
    /**
     * Captured when the writer is constructed, not when it runs.
     */
    final PreferenceHelper prefStore = SafeSettings.getPrefStore(SafeSettings.this);
    final String key;
    final Object value;

    PrefWriter(String key, Object value) {
      this.key = key;
      this.value = value;
    }

    public void run() {
      super.run();
      android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_FOREGROUND);

      // Write the value according to its type
      if (value instanceof Boolean) {
        prefStore.putBoolean(key, (boolean) value);
      } else if (value instanceof Integer) {
        prefStore.putInt(key, (int) value);
      } else if (value instanceof String) {
        prefStore.putString(key, (String) value);
      }
    }
  }
}
