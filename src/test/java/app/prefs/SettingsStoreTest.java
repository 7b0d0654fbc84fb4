/*
 * Checks SafeSettings as a layer over PreferenceHelper and a local DbHelper table. It covers the
 * first-start defaults, the text mirror of integer timeouts, service restart and stop on writes,
 * and zero timeouts falling back. It also covers sensitivity and panic-mode parsing, alert
 * settings kept only in the local table, legacy text values under integer keys, and the SIP flag
 * read from the phone content provider. Before each test, freshStart drops the static singletons.
 * write waits for the asynchronous writer threads and idles the looper, so service intents and
 * stored values can be read straight after.
 */
package app.prefs;

import static app.prefs.SettingsTestSupport.awaitWriters;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;


import app.settings.core.SafeSettings;
import com.welviro.SlnkSafe.PanicState;
import com.welviro.SlnkSafe.SlnkSafeService;
import com.welviro.preferenceui.PreferenceHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;

import phonestub.PhonePreferenceProvider;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SettingsStoreTest {
  private Application app;
  private ShadowApplication shadowApp;
  private SafeSettings settings;
  private PreferenceHelper store;

  @Before
  public void start() throws Exception {
    app = SettingsTestSupport.freshStart();
    shadowApp = shadowOf(app);
    settings = SafeSettings.getInstance();
    store = PreferenceHelper.getInstance(app);
  }

  /**
   * putSettingAsync hands the value to a writer thread; awaitWriters joins that thread and runs
   * what it posted, so reads on the next line see the new value.
   */
  private void write(String key, Object value) throws InterruptedException {
    settings.putSettingAsync(key, value);
    awaitWriters();
  }

  /**
   * Reads the VALUE column straight from the local table for one key, returning null when no row
   * exists. Values come back as text, so an int 100 reads as "100".
   */
  private String localValue(String key) {
    try (Cursor c = new DbHelper(app).getReadableDatabase().query(DbHelper.TABLE,
        new String[] {DbHelper.VALUE}, DbHelper.KEY + " = ?", new String[] {key}, null, null, null)) {
      return c.moveToFirst() ? c.getString(0) : null;
    }
  }

  @Test
  public void firstStartHoldsEveryDefault() {
    assertEquals(PanicState.PANIC_KEY_LONG, settings.getPanicButton());
    assertFalse(settings.isSafeEnabled());
    assertFalse(settings.isPanicSilentAlarm());
    assertEquals(3, settings.getNoMoveSensitivity());
    assertEquals(3, settings.getRunningSensitivity());
    assertEquals(3, settings.getNotVerticalSensitivity());
    assertEquals(30, settings.getNoMoveTimeout());
    assertEquals(10, settings.getRunningTimeout());
    assertEquals(10, settings.getNotVerticalTimeout());
    assertEquals(15, settings.getWarningStateTimeout());
    assertEquals(60, settings.getSnoozeTimeout());
    assertEquals(5, settings.getPanicTimeout());
    assertFalse(settings.isEmergencyDialEnabled());
    assertEquals("", settings.getEmergencyDialNumber());
    assertFalse(settings.isForceSpeakerEnabled());
    // Both tone defaults are system settings URIs, not ringtone titles.
    assertEquals("content://settings/system/alarm_alert", settings.getAlarmTone());
    assertEquals("content://settings/system/notification_sound", settings.getWarningTone());
    assertFalse(settings.isSipEnabled());
  }

  @Test
  public void integerTimeoutIsMirroredAsTextAndRestartsTheService() throws Exception {
    // The queue is cleared first so that the next started service is the one caused by this write.
    shadowApp.clearStartedServices();
    write("safe_no_move_timeout", 45);
    assertEquals(45, settings.getNoMoveTimeout());
    // The integer is also stored as text under the key plus "_string", e.g. 45 becomes "45".
    assertEquals("45", store.getString("safe_no_move_timeout_string"));
    Intent restart = shadowApp.getNextStartedService();
    assertEquals(SlnkSafeService.class.getName(), restart.getComponent().getClassName());
    assertEquals("com.welviro.slnksafe.SlnkSafeService.UPDATE_SETTINGS", restart.getAction());
  }

  @Test
  public void zeroTimeoutsFallBackToTheirDefaults() throws Exception {
    for (String key : new String[] {"safe_running_timeout", "safe_not_vertical_timeout",
        "safe_warning_state_timeout", "safe_panic_alarm_timeout", "safe_no_move_timeout"}) {
      write(key, 0);
    }
    // A stored zero falls back per key: running and not-vertical give 10, warning state gives 10
    // rather than its first-start 15, panic gives 5, while the no-move timeout keeps 0.
    assertEquals(10, settings.getRunningTimeout());
    assertEquals(10, settings.getNotVerticalTimeout());
    assertEquals(10, settings.getWarningStateTimeout());
    assertEquals(5, settings.getPanicTimeout());
    assertEquals(0, settings.getNoMoveTimeout());
  }

  @Test
  public void sensitivityAndPanicModeMapToTheirLevels() throws Exception {
    // "level_7" parses to 7; an unparsable value such as "bogus" gives 0, not the default 3.
    write("safe_running_sensitivity", "level_7");
    write("safe_no_move_sensitivity", "bogus");
    write("safe_panic_button", "two_short_press");
    assertEquals(7, settings.getRunningSensitivity());
    assertEquals(0, settings.getNoMoveSensitivity());
    assertEquals(PanicState.PANIC_KEY_DOUBLE, settings.getPanicButton());
    write("safe_panic_button", "two_short_or_long_press");
    assertEquals(PanicState.PANIC_KEY_BOTH, settings.getPanicButton());
  }

  @Test
  public void serviceStopsWhenPanicAndSafeAreBothOff() throws Exception {
    write("safe_enabled", true);
    write("safe_panic_button", "disabled");
    // With safe on and panic disabled, one of the two is still on, so no stop is sent yet.
    assertNull(shadowApp.getNextStoppedService());
    write("safe_enabled", false);
    // Turning safe off while panic is disabled stops SlnkSafeService, and panic then reports
    // disabled.
    Intent stopped = shadowApp.getNextStoppedService();
    assertNotNull(stopped);
    assertEquals(SlnkSafeService.class.getName(), stopped.getComponent().getClassName());
    assertFalse(settings.isPanicEnabled());
  }

  @Test
  public void alertVolumesAndTonesLandInTheLocalStoreWithoutRestartingTheService() throws Exception {
    shadowApp.clearStartedServices();
    // Both the synchronous and the asynchronous path are used. Neither puts the volume into the
    // PreferenceHelper store nor restarts the service, and the local table holds it as text.
    settings.putIntSetting("safe_alarm_volume", 100);
    write("safe_alarm_volume", 100);
    assertFalse(store.getAll().containsKey("safe_alarm_volume"));
    assertNull(shadowApp.getNextStartedService());
    assertEquals("100", localValue("safe_alarm_volume"));

    write("safe_warning_tone", "none");
    assertEquals("none", settings.getWarningTone());
    assertEquals("none", localValue("safe_warning_tone"));
  }

  @Test
  public void legacyIntegerKeysReadTextValues() {
    // The snooze key accepts text with a leading space and parses " 90" to 90. The same text under
    // the alarm volume key makes getInt throw ClassCastException, so only some keys are read from
    // text.
    store.putString("safe_snooze_timeout", " 90");
    assertEquals(90, store.getInt("safe_snooze_timeout"));
    store.putString("safe_alarm_volume", "90");
    assertThrows(ClassCastException.class, () -> store.getInt("safe_alarm_volume"));
  }

  @Test
  public void sipSettingComesFromThePhoneProvider() {
    // Registers the phone provider under its authority; the flag starts false and reads true right
    // after the insert, so it is fetched from the provider on each call.
    Robolectric.buildContentProvider(PhonePreferenceProvider.class).create("com.cisco.phone");
    assertFalse(settings.isSipEnabled());
    ContentValues values = new ContentValues();
    values.put("value", true);
    app.getContentResolver().insert(Uri.parse("content://com.cisco.phone/boolean/preferences/sip_enabled"), values);
    assertTrue(settings.isSipEnabled());
  }
}
