/*
 * Robolectric tests that drive SettingsActivity's preference screens by clicks and value changes.
 * They check the effect in PreferenceHelper, SafeSettings, the service start and stop intents
 * Robolectric records, and the toolbar title. Each test builds a fresh activity, opens a
 * sub-screen by clicking the row keyed by a string resource, and idles the main looper after every
 * change so posted work has run before asserting.
 */
package com.welviro.SlnkSafe.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;

import app.prefs.SettingsTestSupport;
import app.settings.core.SafeSettings;
import app.settings.ui.PanicButtonFragment;
import com.cisco.emergency.R;
import com.welviro.SlnkSafe.PanicButtonActivity;
import com.welviro.SlnkSafe.PanicState;
import com.welviro.SlnkSafe.SlnkSafeService;
import com.welviro.preferenceui.PreferenceHelper;
import com.welviro.preferenceui.SlnkRingtonePreference;
import com.welviro.preferenceui.SlnkSwitchPreference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SettingsScreensTest {
  private Application app;
  private PreferenceHelper store;
  private SettingsActivity activity;

  @Before
  public void start() throws Exception {
    // The store and the activity are obtained only after freshStart(), so they see the state it
    // sets up rather than a previous test's.
    app = SettingsTestSupport.freshStart();
    store = PreferenceHelper.getInstance(app);
    activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
  }

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * Reads whichever fragment currently fills settings_fragment_content, so the result changes
   * after each navigation; keep a returned screen only while it is still shown.
   */
  private PreferenceFragmentCompat shown() {
    return (PreferenceFragmentCompat) activity.getSupportFragmentManager()
        .findFragmentById(R.id.settings_fragment_content);
  }

  private String title() {
    return String.valueOf(((Toolbar) activity.findViewById(R.id.setting_activity_toolbar)).getTitle());
  }

  /**
   * The click replaces the fragment through a transaction that commits on the main looper. idle()
   * lets it commit, so shown() returns the new screen and not the one clicked.
   */
  private PreferenceFragmentCompat open(int rowKey) {
    shown().findPreference(app.getString(rowKey)).performClick();
    idle();
    return shown();
  }

  @Test
  public void panicModeChosenOnItsScreenReachesSettingsAndBackReturnsToRoot() {
    assertEquals(app.getString(R.string.safe_settings), title());
    // Two clicks toggle safe_enabled on and then off. This shows each click reaches SafeSettings,
    // and that the row starts off after freshStart().
    shown().findPreference("safe_enabled").performClick();
    idle();
    assertTrue(SafeSettings.getInstance().isSafeEnabled());
    shown().findPreference("safe_enabled").performClick();
    idle();
    assertFalse(SafeSettings.getInstance().isSafeEnabled());
    PreferenceFragmentCompat screen = open(R.string.key_panic_button_configuration);
    assertTrue(screen instanceof PanicButtonFragment);
    assertEquals(app.getString(R.string.pref_panic_button_title), title());

    ListPreference mode = screen.findPreference("safe_panic_button");
    // setValue skips the list dialog. The assertions show that "disabled" reaches SafeSettings and
    // stops SlnkSafeService.
    mode.setValue("disabled");
    idle();
    assertEquals(PanicState.PANIC_DISABLED, SafeSettings.getInstance().getPanicButton());
    assertEquals(SlnkSafeService.class.getName(),
        shadowOf(app).getNextStoppedService().getComponent().getClassName());
    mode.setValue("long_press");
    idle();
    assertEquals(PanicState.PANIC_KEY_LONG, SafeSettings.getInstance().getPanicButton());
    // Several start requests can be queued, so the loop drains them and keeps only the last. That
    // last request must carry UPDATE_SETTINGS.
    Intent restart = shadowOf(app).getNextStartedService();
    while (shadowOf(app).peekNextStartedService() != null) {
      restart = shadowOf(app).getNextStartedService();
    }
    assertEquals("com.welviro.slnksafe.SlnkSafeService.UPDATE_SETTINGS", restart.getAction());

    // Navigating up must return to the root SafeSettingsFragment and restore its toolbar title.
    activity.onSupportNavigateUp();
    idle();
    assertTrue(shown() instanceof SafeSettingsFragment);
    assertEquals(app.getString(R.string.safe_settings), title());
    // A newly built PanicButtonActivity reads the stored mode, so long_press shows
    // panic_longpress_text.
    TextView mainText = Robolectric.buildActivity(PanicButtonActivity.class).setup().get()
        .findViewById(R.id.activation_method_textview);
    assertEquals(app.getString(R.string.panic_longpress_text), String.valueOf(mainText.getText()));
  }

  @Test
  public void motionTimeoutChosenOnItsScreenChangesTheTimeoutRead() {
    ListPreference timeout = open(R.string.key_motion_sensor_configuration)
        .findPreference("safe_no_move_timeout");
    // Before any choice the summary shows the default of 30 seconds. After "45", both the summary
    // and the int from getNoMoveTimeout follow the new value.
    assertEquals("30 seconds", String.valueOf(timeout.getSummary()));
    timeout.setValue("45");
    idle();
    assertEquals(45, SafeSettings.getInstance().getNoMoveTimeout());
    assertEquals("45 seconds", String.valueOf(timeout.getSummary()));
  }

  @Test
  public void pickedToneGoesToTheRowThatAskedAndSilentIsStoredAsNone() {
    PreferenceFragmentCompat screen = open(R.string.key_safe_tone_configuration);
    SlnkRingtonePreference alarm = screen.findPreference("safe_alarm_tone");
    SlnkRingtonePreference warning = screen.findPreference("safe_warning_tone");
    ShadowActivity shadow = shadowOf(activity);

    // Clicking the warning row starts the ringtone picker for a result, asking for notification
    // sounds. getIntExtra defaults to 0, so a missing type extra fails the assertion.
    warning.performClick();
    ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
    assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, request.intent.getAction());
    assertEquals(RingtoneManager.TYPE_NOTIFICATION,
        request.intent.getIntExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, 0));
    String picked = "content://settings/system/ringtone";
    // The result goes back through the activity. It must land only in the row that asked: the
    // alarm row keeps its default alarm_alert URI.
    shadow.receiveResult(request.intent, Activity.RESULT_OK,
        new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, Uri.parse(picked)));
    idle();
    assertEquals(picked, store.getString("safe_warning_tone"));
    assertEquals(picked, SafeSettings.getInstance().getWarningTone());
    assertEquals(picked, String.valueOf(warning.getSummary()));
    assertEquals("content://settings/system/alarm_alert", store.getString("safe_alarm_tone"));

    alarm.performClick();
    request = shadow.getNextStartedActivityForResult();
    // A null picked URI means silent. It is stored as "none", which isToneEmpty treats as empty,
    // and the warning row is left untouched.
    shadow.receiveResult(request.intent, Activity.RESULT_OK,
        new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, (Uri) null));
    idle();
    assertEquals("none", store.getString("safe_alarm_tone"));
    assertTrue(SafeSettings.getInstance().isToneEmpty(SafeSettings.getInstance().getAlarmTone()));
    assertEquals(picked, store.getString("safe_warning_tone"));
  }

  @Test
  public void plainRowsWriteTheStoreAndRemoteRowsTheActivity() {
    EditTextPreference number = open(R.string.key_emergency_call_configuration)
        .findPreference("safe_emergency_dial_number");
    // A plain row writes through to PreferenceHelper and SafeSettings, and nothing is recorded as
    // a remote value.
    number.setText("112");
    idle();
    assertEquals("112", store.getString("safe_emergency_dial_number"));
    assertEquals("112", SafeSettings.getInstance().getEmergencyDialNumber());
    assertNull(activity.getRemoteValue("safe_emergency_dial_number"));

    // With remotePreferenceEnabled set to true the switch is remote. Adding it to the shown screen
    // gives it the activity-backed data store, as the last assertion confirms.
    AttributeSet remoteAttrs = Robolectric.buildAttributeSet()
        .addAttribute(android.R.attr.key, "safe_panic_silent_alarm")
        .addAttribute(R.attr.remotePreferenceEnabled, "true").build();
    SlnkSwitchPreference remote = new SlnkSwitchPreference(activity, remoteAttrs);
    shown().getPreferenceScreen().addPreference(remote);
    // Checking the remote row records true in the activity only. The local store keeps false for
    // the same key.
    remote.setChecked(true);
    assertEquals(Boolean.TRUE, activity.getRemoteValue("safe_panic_silent_alarm"));
    assertFalse(store.getBoolean("safe_panic_silent_alarm"));
    // After setRemoteValue(false), the row's data store returns false even when asked with a
    // default of true, so it reads the activity's value rather than falling back to the default.
    activity.setRemoteValue("safe_panic_silent_alarm", false);
    assertFalse(remote.getPreferenceDataStore().getBoolean("safe_panic_silent_alarm", true));
  }
}
