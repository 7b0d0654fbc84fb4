/*
 * Robolectric tests drive SlnkSafeService through its start commands, the native sensor and key
 * callbacks, system broadcasts and the alert screen, and check what the shadows recorded: alarm
 * broadcasts to the web API app, started activities, the status notification, media players and
 * the wake lock. start() rebuilds the service with fresh settings for each scenario and then
 * clears the recorded broadcasts and activity starts, so later checks see only what the scenario
 * causes. The @Before hook registers both tones with ShadowMediaPlayer and collects every player
 * created, which playing() reads. The other helpers turn recorded state into short strings or
 * intents that are compared with expected values.
 */
package com.welviro.SlnkSafe;

import static com.welviro.SlnkSafe.SafeTestSupport.app;
import static com.welviro.SlnkSafe.SafeTestSupport.command;
import static com.welviro.SlnkSafe.SafeTestSupport.idle;
import static com.welviro.SlnkSafe.SafeTestSupport.idleFor;
import static com.welviro.SlnkSafe.SafeTestSupport.settings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cisco.emergency.R;
import com.welviro.SlnkSafe.widget.SliderButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

import phonestub.PhoneCallsProvider;
import phonestub.PhonePreferenceProvider;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SafeServiceTest {
    /**
     * These URIs must equal the sources the service plays; registering media info for them in
     * tones() lets ShadowMediaPlayer accept them, and playing() tells the two apart by comparing
     * with ALARM_TONE.
     */
    private static final Uri ALARM_TONE = Uri.parse("content://settings/system/alarm_alert");
    private static final Uri WARNING_TONE = Uri.parse("content://settings/system/notification_sound");
    /**
     * Settings key for the sensors; with it false the service keeps running as long as the panic
     * key is on, as the first test shows.
     */
    private static final String SAFE_ON = "safe_enabled";

    /**
     * Never cleared, so it also holds players from instances ended by an earlier start();
     * playing() counts each one still in STARTED.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private ServiceController<SlnkSafeService> controller;
    private SlnkSafeService service;

    @Before
    public void tones() {
        for (Uri tone : new Uri[]{ALARM_TONE, WARNING_TONE}) {
            // MediaInfo takes a duration of 10000 ms and a preparation delay of 0, so prepare
            // completes at once and a tone can reach STARTED.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), tone), new ShadowMediaPlayer.MediaInfo(10000, 0));
        }
        // The listener runs for every MediaPlayer created during the test and records its shadow.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    /**
     * keyValues alternate key and value and go to settings(); the previous instance is destroyed
     * first so that it no longer reacts alongside the new one.
     */
    private void start(Object... keyValues) throws Exception {
        if (controller != null) {
            controller.destroy();
        }
        settings(keyValues);
        // create() then startCommand(0, 1) runs onCreate and one onStartCommand with the
        // START_SAFE_SERVICE command and start id 1.
        controller = Robolectric.buildService(SlnkSafeService.class, command("START_SAFE_SERVICE")).create().startCommand(0, 1);
        service = controller.get();
        // idle() runs the work posted during start-up before the recorded broadcasts and activity
        // starts are discarded, so assertions only see what happens after the start.
        idle();
        shadowOf(app()).clearBroadcastIntents();
        started();
    }

    private void send(String action) {
        // onStartCommand is called directly on the current instance rather than through the
        // controller; idle() then runs whatever it posted.
        service.onStartCommand(command(action), 0, 2);
        idle();
    }

    private static void sensor(String alarm) {
        // A new NativeSafeSensors is created for each call, and SafeAccelAlarmNotify receives the
        // raw native string, e.g. "ALARM_RUN".
        new NativeSafeSensors().SafeAccelAlarmNotify(alarm);
        idle();
    }

    /** The last web API broadcast: its alert type and the causes it flags, e.g. "SAFE_ALARM PANIC". */
    private static String lastAlarm() {
        // Keeps the last matching intent because broadcasts are listed in send order; a warning
        // followed by a cancel yields "SAFE_NONE". Returns null when none was sent since the last
        // clear.
        Intent last = null;
        for (Intent intent : shadowOf(app()).getBroadcastIntents()) {
            if ("cisco.intent.action.SAFE_ALARM".equals(intent.getAction())) last = intent;
        }
        if (last == null) return null;
        // Every alarm broadcast must be addressed to the web API app's package, not sent to all
        // receivers.
        assertEquals("com.cisco.webapi", last.getPackage());
        StringBuilder text = new StringBuilder(last.getStringExtra("cisco.intent.extra.SAFE_ALERT_TYPE"));
        // Causes are appended in this fixed order whatever order they were raised in, so a fall
        // raised last still prints before NO_MOVEMENT.
        for (String cause : new String[]{"PANIC", "RUNNING", "FALL", "NO_MOVEMENT"}) {
            if (last.getBooleanExtra("cisco.intent.extra.TYPE_" + cause, false)) text.append(' ').append(cause);
        }
        return text.toString();
    }

    /**
     * Returns the first match, unlike lastAlarm(), which takes the latest.
     */
    private static Intent broadcast(String action) {
        for (Intent intent : shadowOf(app()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) return intent;
        }
        return null;
    }

    /** The tones now playing: "alarm", "warning", both or "". */
    private String playing() {
        // Each started player adds its name in list order, so both tones give "alarmwarning" or
        // "warningalarm"; any source other than ALARM_TONE counts as the warning.
        String result = "";
        for (ShadowMediaPlayer player : players) {
            if (player.getState() == ShadowMediaPlayer.State.STARTED) {
                result += player.getDataSource().equals(DataSource.toDataSource(app(), ALARM_TONE)) ? "alarm" : "warning";
            }
        }
        return result;
    }

    private static Notification status() {
        // Reads whatever the service last posted under its own notification id, so it reflects the
        // current state.
        return shadowOf(app().getSystemService(NotificationManager.class)).getNotification(SlnkSafeService.SLNK_SAFE_ALARM_NOTIFY_ID);
    }

    private static String text(Notification n) {
        // String.valueOf turns a missing text into "null", so a comparison fails instead of
        // throwing.
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private static boolean wakeLockHeld() {
        // Takes the wake lock most recently created, which is taken to be the service's.
        return ShadowPowerManager.getLatestWakeLock().isHeld();
    }

    /**
     * Polls every 20 ms until the probe returns non-null or the wall-clock deadline passes; it is
     * used where the result arrives in real time rather than on the idled looper, and returns null
     * on timeout.
     */
    private static <T> T await(Supplier<T> probe, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        T value;
        while ((value = probe.get()) == null && System.currentTimeMillis() < end) Thread.sleep(20);
        return value;
    }

    /** Drains the activities started so far, the latest first. */
    private static List<Intent> started() {
        List<Intent> all = new ArrayList<>();
        // Each getNextStartedActivity call removes the intent it returns, so a second call to
        // started() sees only later starts.
        for (Intent next; (next = shadowOf(app()).getNextStartedActivity()) != null; ) all.add(next);
        return all;
    }

    /**
     * Drains every start, including the ones after the match, so anything not matched is lost to
     * later lookups.
     */
    private static Intent started(Predicate<Intent> which) {
        for (Intent intent : started()) {
            if (which.test(intent)) return intent;
        }
        return null;
    }

    private static Intent started(Class<?> activity) {
        // Matches on the class name of the component only; intents without a component never
        // match.
        return started(i -> i.getComponent() != null && activity.getName().equals(i.getComponent().getClassName()));
    }

    private static Intent call() {
        // CALL_PRIVILEGED is the action the direct dial is expected to use.
        return started(i -> "android.intent.action.CALL_PRIVILEGED".equals(i.getAction()));
    }

    /** The latest start of the alert screen. */
    private static Intent nextAlertScreen() {
        Intent intent = started(SlnkSafeAlertActivityUnlocked.class);
        // Asserting here lets callers read extras without a null check.
        assertNotNull(intent);
        return intent;
    }

    private static String guideText() {
        Intent intent = started(SlnkSafePanicGuideActivity.class);
        // Null when no guide screen was started since the last drain.
        return intent == null ? null : intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private static String string(int id) {
        return app().getString(id);
    }

    @Test
    public void startsInForegroundAndMonitorsWhenSomethingIsEnabled() throws Exception {
        // With the sensors on, the service must run in the foreground under its own notification
        // id, hold the wake lock and listen for the panic key and web API updates.
        start(SAFE_ON, true);
        assertEquals(SlnkSafeService.SLNK_SAFE_ALARM_NOTIFY_ID, shadowOf(service).getLastForegroundNotificationId());
        assertTrue(wakeLockHeld());
        List<String> actions = new ArrayList<>();
        // Collects the actions of every receiver registered in the application.
        shadowOf(app()).getRegisteredReceivers().forEach(r -> r.intentFilter.actionsIterator().forEachRemaining(actions::add));
        assertTrue(actions.contains("com.apollo.intent.action.PANIC_BUTTON"));
        assertTrue(actions.contains("com.cisco.intent.action.WEB_API_UPDATE"));
        assertFalse(shadowOf(service).isStoppedBySelf());

        start(SAFE_ON, false); // panic key only: monitoring without the sensors
        assertFalse(shadowOf(service).isStoppedBySelf());
        assertEquals(string(R.string.notification_monitoring_disabled_panic_enabled),
                status().extras.getString(Notification.EXTRA_TITLE));

        // With the sensors off and the panic key disabled nothing remains to monitor, so the
        // service stops itself.
        start(SAFE_ON, false, "safe_panic_button", "disabled");
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void sensorAndKeyStringsReachTheService() throws Exception {
        start(SAFE_ON, true, "safe_panic_button", "two_short_or_long_press");
        // Each pair maps a native sensor string to the cause flag expected in the warning
        // broadcast.
        String[][] alarms = {{"ALARM_RUN", "RUNNING"}, {"ALARM_NO_MOVE", "NO_MOVEMENT"}, {"ALARM_NOT_VERTICAL", "FALL"}};
        for (String[] alarm : alarms) {
            sensor(alarm[0]);
            assertEquals("SAFE_WARNING " + alarm[1], lastAlarm());
            // Cancelling between alarms keeps each warning to its own cause; without it causes
            // accumulate, as stateTable shows.
            service.cancelAlarmFromUser();
            assertEquals("SAFE_NONE", lastAlarm());
        }
        // A shake sends nothing, so the latest broadcast stays the SAFE_NONE from the loop's last
        // cancel.
        sensor("ALARM_SHAKE");
        assertEquals("SAFE_NONE", lastAlarm());

        // "panicguide" opens the guide screen with the text for the two-press-or-long-press mode,
        // while "doubleshortpress" raises the panic alarm.
        new NativeSafeSensors().SafeKeyPanicNotify("panicguide");
        idle();
        assertEquals(string(R.string.panic_both_text), guideText());
        new NativeSafeSensors().SafeKeyPanicNotify("doubleshortpress");
        idle();
        assertEquals("SAFE_ALARM PANIC", lastAlarm());
    }

    @Test
    public void sensorAlarmWarnsThenCountsDownIntoTheAlarm() throws Exception {
        // The warning countdown is set to 5 seconds, which appears as param3 on the alert screen.
        start(SAFE_ON, true, "safe_warning_state_timeout_string", "5");
        sensor("ALARM_NO_MOVE");
        assertEquals("warning", playing());
        assertEquals(string(R.string.notification_warning_panic_enabled), status().extras.getString(Notification.EXTRA_TITLE));
        Intent screen = nextAlertScreen();
        assertEquals(1, screen.getIntExtra("param1", 0));
        assertEquals(0x1, screen.getIntExtra("param2", 0));
        assertEquals(5, screen.getIntExtra("param3", 0));

        // After 4 s of looper time the warning still stands; one more second ends the countdown
        // and the alarm keeps the same cause, while the tone switches from warning to alarm.
        idleFor(4000);
        assertEquals("SAFE_WARNING NO_MOVEMENT", lastAlarm());
        idleFor(1000);
        assertEquals("SAFE_ALARM NO_MOVEMENT", lastAlarm());
        assertEquals("alarm", playing());
    }

    @Test
    public void panicEntersTheAlarmAndReportsIt() throws Exception {
        start(SAFE_ON, true);
        // A long press goes straight to the alarm, with no warning phase, and also sends a report
        // containing "button_pressed" to the updates action.
        send("PANIC_LONG_PRESSED");
        assertEquals("SAFE_ALARM PANIC", lastAlarm());
        assertEquals("alarm", playing());
        Intent screen = nextAlertScreen();
        assertEquals(2, screen.getIntExtra("param1", 0));
        assertEquals(0x1000, screen.getIntExtra("param2", 0));
        Intent report = broadcast("welviro.amie.intent.action.APP_UPDATES");
        assertTrue(report.getStringExtra("data").contains("button_pressed"));
        idleFor(3000); // the screen counts up
        // After three seconds the latest alert screen start carries 3 in param3.
        assertEquals(3, nextAlertScreen().getIntExtra("param3", 0));

        // With a silent panic alarm the broadcast is still sent but no tone plays.
        start("safe_panic_silent_alarm", true);
        send("PANIC_LONG_PRESSED");
        assertEquals("SAFE_ALARM PANIC", lastAlarm());
        assertEquals("", playing());
    }

    @Test
    public void emergencyCallDialsOrAsksThePhoneApp() throws Exception {
        // The calls provider is registered under its authority; with no SIP preference the service
        // dials itself with CALL_PRIVILEGED and the configured number.
        Robolectric.buildContentProvider(PhoneCallsProvider.class).create("com.cisco.phone.calls");
        start(SAFE_ON, true, "safe_panic_silent_alarm", true, "safe_emergency_dial_enabled", true,
                "safe_emergency_dial_number", "5551234", "safe_emergency_dial_force_speaker_enabled", true);
        send("PANIC_LONG_PRESSED");
        Intent call = await(SafeServiceTest::call, 3000);
        assertEquals(Uri.parse("tel:5551234"), call.getData());

        // Once the phone app's preference provider reports sip_enabled as true, the call goes out
        // as a broadcast to the phone package instead, followed by a call control command setting
        // the audio termination.
        Robolectric.buildContentProvider(PhonePreferenceProvider.class).create("com.cisco.phone");
        ContentValues sip = new ContentValues();
        sip.put("value", true);
        app().getContentResolver().insert(Uri.parse("content://com.cisco.phone/boolean/preferences/sip_enabled"), sip);
        // Cancelling first lets the next long press start a new alarm and with it a new dial.
        service.cancelAlarmFromUser();
        send("PANIC_LONG_PRESSED");
        Intent sipCall = await(() -> broadcast("cisco.intent.action.NEW_OUTGOING_CALL"), 3000);
        assertEquals("5551234", sipCall.getStringExtra(Intent.EXTRA_PHONE_NUMBER));
        assertEquals("com.cisco.phone", sipCall.getPackage());
        // Waits longer than for the call itself, since this command follows the outgoing call.
        Intent audio = await(() -> broadcast("cisco.intent.action.CALL_CONTROL"), 6000);
        assertEquals("SIPCMD_SET_AUDIO_TERMINATION", audio.getStringExtra("cisco.intent.extra.command"));
    }

    @Test
    public void noCallForAnInvalidNumberOrWhileAnEmergencyCallIsOn() throws Exception {
        // A number containing a letter is not dialled; 300 ms of real time leaves room for a call
        // that must not come.
        start(SAFE_ON, true, "safe_panic_silent_alarm", true, "safe_emergency_dial_enabled", true,
                "safe_emergency_dial_number", "55x");
        send("PANIC_LONG_PRESSED");
        Thread.sleep(300);
        assertNull(call());

        // Registering the calls provider here lets the next part dial.
        Robolectric.buildContentProvider(PhoneCallsProvider.class).create("com.cisco.phone.calls");
        start(SAFE_ON, true, "safe_panic_silent_alarm", true, "safe_emergency_dial_enabled", true,
                "safe_emergency_dial_number", "0311 222"); // separators are ignored, the number is dialled as stored
        send("PANIC_LONG_PRESSED");
        // Uri.fromParts keeps the number as stored, space included, so the comparison checks it
        // was not stripped.
        assertEquals(Uri.fromParts("tel", "0311 222", null), await(SafeServiceTest::call, 3000).getData());

        // An ongoing call flagged as emergency in the calls provider must keep the next panic
        // alarm from dialling, even with a valid number.
        ContentValues onGoing = new ContentValues();
        onGoing.put("number", "112");
        onGoing.put("isEmergency", 1);
        app().getContentResolver().insert(Uri.parse("content://com.cisco.phone.calls/calls"), onGoing);
        start(SAFE_ON, true, "safe_panic_silent_alarm", true, "safe_emergency_dial_enabled", true,
                "safe_emergency_dial_number", "5551234");
        send("PANIC_LONG_PRESSED");
        Thread.sleep(500);
        assertNull(call());
    }

    private static void slide(SliderButton slider) {
        // All four events share one down time; y stays at the vertical middle of the slider.
        long down = SystemClock.uptimeMillis();
        float y = slider.getHeight() / 2f;
        // The thumb centre in view coordinates: left padding minus the thumb offset plus the
        // centre of the thumb's bounds.
        float thumb = slider.getPaddingLeft() - slider.getThumbOffset() + slider.getThumb().getBounds().exactCenterX();
        // Presses on the thumb, drags through the middle to the right edge and releases there.
        for (float[] step : new float[][]{{MotionEvent.ACTION_DOWN, thumb}, {MotionEvent.ACTION_MOVE, slider.getWidth() / 2f},
                {MotionEvent.ACTION_MOVE, slider.getWidth()}, {MotionEvent.ACTION_UP, slider.getWidth()}}) {
            slider.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), (int) step[0], step[1], y, 0));
        }
        idle();
    }

    @Test
    public void remoteCancelSlideAndHomeKeyEndTheAlert() throws Exception {
        // An alarm timeout of 1 puts the emergency call one second after the alarm starts.
        start(SAFE_ON, true, "safe_emergency_dial_enabled", true, "safe_emergency_dial_number", "5551234",
                "safe_panic_alarm_timeout_string", "1");
        send("PANIC_LONG_PRESSED");
        shadowOf(app()).grantPermissions("cisco.permission.THIRD_PARTY_APP_UPDATE"); // as the web API app holds it
        app().sendBroadcast(new Intent("com.cisco.intent.action.WEB_API_UPDATE")
                .putExtra("com.cisco.intent.extra.EVENT", "REMOTE_CANCEL_SAFE_ALERT"));
        idle();
        // The remote cancel ends both the alarm broadcast state and the tone.
        assertEquals("SAFE_NONE", lastAlarm());
        assertEquals("", playing());
        send("PANIC_LONG_PRESSED"); // new settings end the alarm too
        send("UPDATE_SETTINGS");
        send("PANIC_LONG_PRESSED"); // and so does the service's end
        // The controller is cleared so that the next start() does not destroy this instance again.
        controller.destroy();
        controller = null;
        Thread.sleep(1500); // the calls were due after one second
        // None of the three alarms dialled, since each ended before its one-second delay ran out.
        assertNull(call());

        start(SAFE_ON, true, "safe_emergency_dial_enabled", false);
        // Binding the service's class now returns this instance's binder, so the alert screen can
        // reach the live service.
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), SlnkSafeService.class), service.onBind(null));
        send("PANIC_LONG_PRESSED");
        ActivityController<SlnkSafeAlertActivityUnlocked> screen =
                Robolectric.buildActivity(SlnkSafeAlertActivityUnlocked.class, nextAlertScreen()).setup();
        idle();
        // Sliding the cancel slider to its end ends the alarm and finishes the screen.
        slide(screen.get().findViewById(R.id.cancelAlarmSlider));
        assertEquals("SAFE_NONE", lastAlarm());
        assertTrue(screen.get().isFinishing());
        screen.destroy();

        sensor("ALARM_RUN");
        screen = Robolectric.buildActivity(SlnkSafeAlertActivityUnlocked.class, nextAlertScreen()).setup();
        // A system dialog close with reason "homekey" finishes the alert screen.
        app().sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        idle();
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void snoozeAndChargerPauseMonitoring() throws Exception {
        start(SAFE_ON, true);
        assertEquals(app().getString(R.string.snoozing_start_notification_text, 60), text(status()));
        // The status notification's content intent is the snooze action; stripping the ACTION
        // prefix gives the name send() expects.
        Intent snooze = shadowOf(status().contentIntent).getSavedIntent();
        send(snooze.getAction().substring(SafeTestSupport.ACTION.length()));
        assertEquals(app().getString(R.string.snoozing_stop_notification_text, 60), text(status()));
        // While snoozed the wake lock is released and a sensor alarm sends nothing.
        assertFalse(wakeLockHeld());
        sensor("ALARM_RUN");
        assertNull(lastAlarm());
        // 61 s of looper time passes the snooze of 60 shown in the text, after which monitoring
        // and the wake lock return.
        idleFor(61000);
        assertEquals(app().getString(R.string.snoozing_start_notification_text, 60), text(status()));
        assertTrue(wakeLockHeld());

        for (int plugged : new int[]{BatteryManager.BATTERY_PLUGGED_AC, 0}) {
            // AC power releases the wake lock and shows the charging text; 0 (unplugged) restores
            // monitoring.
            app().sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
            idle();
            assertEquals(plugged == 0, wakeLockHeld());
            assertEquals(plugged == 0 ? app().getString(R.string.snoozing_start_notification_text, 60)
                    : string(R.string.notification_charging), text(status()));
        }
    }

    @Test
    public void snoozeNeedsATimeoutAboveZero() throws Exception {
        // A snooze timeout of 0 disables snoozing: the text says so, a snooze click keeps the wake
        // lock, and a sensor alarm still warns.
        start(SAFE_ON, true, "safe_snooze_timeout_string", "0");
        assertEquals(string(R.string.notification_snooze_disabled), text(status()));
        send("SNOOZE_CLICK");
        assertTrue(wakeLockHeld());
        sensor("ALARM_RUN");
        assertEquals("SAFE_WARNING RUNNING", lastAlarm());
    }

    private static Notification assertStatus(int title, int icon, int colour) {
        Notification n = status();
        // Checks channel, title, icon resource, colour and that the custom collapsed layout
        // repeats the title and text.
        assertEquals("slnk_sip_status_channel", n.getChannelId());
        assertEquals(string(title), n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(icon, n.getSmallIcon().getResId());
        assertEquals(app().getColor(colour), n.color);
        // apply inflates the RemoteViews into a throwaway parent so its TextViews can be read.
        View collapsed = n.contentView.apply(app(), new FrameLayout(app()));
        assertEquals(string(title), ((TextView) collapsed.findViewById(R.id.tv_title)).getText().toString());
        assertEquals(text(n), ((TextView) collapsed.findViewById(R.id.tv_summary)).getText().toString());
        return n;
    }

    @Test
    public void statusNotificationShowsEachState() throws Exception {
        start(SAFE_ON, true);
        assertStatus(R.string.notification_monitoring_active_panic_enabled,
                R.drawable.stat_notify_safe_monitoring_panic_enabled, R.color.welviro_blue);
        sensor("ALARM_RUN");
        Notification warning = assertStatus(R.string.notification_warning_panic_enabled,
                R.drawable.stat_notify_safe_warning_panic_enabled, R.color.welviro_yellow);
        assertEquals(string(R.string.alarm_running), text(warning));
        assertEquals(SlnkSafeAlertActivityUnlocked.class.getName(),
                shadowOf(warning.contentIntent).getSavedIntent().getComponent().getClassName());
        // Fifteen seconds is the default warning countdown, also shown as "00:15" on the alert
        // screen, so the warning becomes an alarm here.
        idleFor(15000);
        assertStatus(R.string.notification_alarming_panic_enabled, R.drawable.stat_notify_safe_alarming, R.color.welviro_orange_dark);
        // Cancelling before the long press makes the panic alarm's own title show instead of the
        // sensor alarm's.
        service.cancelAlarmFromUser();
        send("PANIC_LONG_PRESSED");
        Notification alarm = assertStatus(R.string.notification_panic_alarming, R.drawable.stat_notify_panic_alarming, R.color.welviro_orange_dark);
        assertNotNull(alarm.fullScreenIntent);
        service.cancelAlarmFromUser();
        Notification normal = status();
        // Outside an alarm there is no full screen intent and tapping the notification goes to the
        // service.
        assertNull(normal.fullScreenIntent);
        assertEquals(SlnkSafeService.class.getName(),
                shadowOf(normal.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void crashesGoOnToTheHandlerInPlaceBefore() throws Exception {
        // The JVM-wide default handler is saved and restored in finally so other tests keep it.
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> crashes = new ArrayList<>();
        Thread.UncaughtExceptionHandler platform = (thread, e) -> crashes.add(e);
        Thread.setDefaultUncaughtExceptionHandler(platform);
        try {
            start(SAFE_ON, true);
            sensor("ALARM_RUN");
            ActivityController<SlnkSafeAlertActivityUnlocked> screen =
                    Robolectric.buildActivity(SlnkSafeAlertActivityUnlocked.class, nextAlertScreen()).setup();
            ActivityController<PanicButtonActivity> main = Robolectric.buildActivity(PanicButtonActivity.class).setup();
            RuntimeException crash = new RuntimeException("crash");
            // Raising through the current default handler, installed during the service start,
            // must pass the crash once to the earlier handler, finish both activities and stop the
            // service.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            assertEquals(List.of(crash), crashes);
            assertTrue(main.get().isFinishing());
            assertTrue(screen.get().isFinishing());
            assertTrue(shadowOf(service).isStoppedBySelf());

            main.destroy();
            screen.destroy();
            controller.destroy();
            // Once everything is destroyed, the earlier handler is back in place.
            assertEquals(platform, Thread.getDefaultUncaughtExceptionHandler());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }

    @Test
    public void hardwarePanicKeyIsForwardedWhenPanicIsOn() throws Exception {
        // Each case gives the panic key mode, the key text of the broadcast and the action
        // forwarded to the service, or null when nothing should be.
        String[][] cases = {{"long_press", "shortpress", "PANIC_SHORT_PRESSED"}, {"long_press", "longpress", "PANIC_LONG_PRESSED"},
                {"long_press", "keyrelease", null}, {"disabled", "longpress", null}};
        for (String[] key : cases) {
            start(SAFE_ON, true, "safe_panic_button", key[0]);
            app().sendBroadcast(new Intent("com.apollo.intent.action.PANIC_BUTTON").putExtra(Intent.EXTRA_TEXT, key[1]));
            idle();
            // The service forwards a key press by starting itself with the matching action.
            Intent forwarded = shadowOf(app()).getNextStartedService();
            // The key text serves as the failure message.
            assertEquals(key[1], key[2] == null ? null : SafeTestSupport.ACTION + key[2],
                    forwarded == null ? null : forwarded.getAction());
        }
    }

    @Test
    public void alertScreenShowsLevelCountdownAndCauses() throws Exception {
        start(SAFE_ON, true);
        sensor("ALARM_RUN");
        SlnkSafeAlertActivityUnlocked screen =
                Robolectric.buildActivity(SlnkSafeAlertActivityUnlocked.class, nextAlertScreen()).setup().get();
        idle();
        LinearLayout icons = screen.findViewById(R.id.icon_layout);
        // A sensor warning shows the warning type, a 15-second countdown, the cancel-warning
        // slider and one cause icon.
        assertScreen(screen, 0xFFFFDE00, R.string.alarm_type_warning, "00:15", R.string.cancel_warning);
        assertEquals(1, icons.getChildCount());

        // 65 seconds is shown as "01:05"; the update switches the screen to the alarm look with
        // three cause icons.
        screen.onAlertUpdate(2, 0x1011, 65);
        idle();
        assertScreen(screen, 0xFFFF1900, R.string.alarm_type_alarm, "01:05", R.string.cancel_alarm);
        assertEquals(3, icons.getChildCount());
    }

    private static void assertScreen(SlnkSafeAlertActivityUnlocked screen, int colour, int type, String timer, int slider) {
        // The background colour is read from the layout's ColorDrawable, and the slider is told
        // apart by its content description.
        assertEquals(colour, ((ColorDrawable) screen.findViewById(R.id.main_layout).getBackground()).getColor());
        assertEquals(string(type), ((TextView) screen.findViewById(R.id.alarm_type_text)).getText().toString());
        assertEquals(timer, ((TextView) screen.findViewById(R.id.alarm_timer)).getText().toString());
        assertEquals(string(slider), screen.findViewById(R.id.cancelAlarmSlider).getContentDescription().toString());
    }

    @Test
    public void stateTable() throws Exception {
        // Causes accumulate until a cancel; a snooze during a warning or alarm sends nothing and
        // leaves the causes in place; after a cancel a snooze suppresses sensor alarms but a panic
        // still raises an alarm carrying only PANIC; after that cancel a sensor warns again.
        start(SAFE_ON, true);
        // event, then the broadcast it leads to ("-" for none)
        String[][] steps = {
                {"ALARM_RUN", "SAFE_WARNING RUNNING"},
                {"ALARM_NO_MOVE", "SAFE_WARNING RUNNING NO_MOVEMENT"},
                {"SNOOZE_CLICK", "-"},
                {"PANIC_LONG_PRESSED", "SAFE_ALARM PANIC RUNNING NO_MOVEMENT"},
                {"ALARM_NOT_VERTICAL", "SAFE_ALARM PANIC RUNNING FALL NO_MOVEMENT"},
                {"SNOOZE_CLICK", "-"},
                {"cancel", "SAFE_NONE"},
                {"SNOOZE_CLICK", "-"},
                {"ALARM_RUN", "-"},
                {"PANIC_LONG_PRESSED", "SAFE_ALARM PANIC"},
                {"cancel", "SAFE_NONE"},
                {"ALARM_NOT_VERTICAL", "SAFE_WARNING FALL"},
                {"cancel", "SAFE_NONE"}};
        for (String[] step : steps) {
            // Clearing before each step lets "-" mean that this step sent no alarm broadcast.
            shadowOf(app()).clearBroadcastIntents();
            if (step[0].startsWith("ALARM_")) sensor(step[0]);
            else if (step[0].equals("cancel")) service.cancelAlarmFromUser();
            else send(step[0]);
            // The step's event is the failure message.
            assertEquals(step[0], step[1].equals("-") ? null : step[1], lastAlarm());
        }
    }

    @Test
    public void twoShortPressesRaiseTheAlarmOnlyWithinOneSecond() throws Exception {
        // In this mode two short presses raise the alarm, and no guide screen follows.
        start(SAFE_ON, true, "safe_panic_button", "two_short_press");
        send("PANIC_SHORT_PRESSED");
        send("PANIC_SHORT_PRESSED");
        assertEquals("SAFE_ALARM PANIC", lastAlarm());
        idleFor(1100);
        assertNull(guideText());
        service.cancelAlarmFromUser();

        send("PANIC_SHORT_PRESSED");
        // A single short press shows the guide for this mode once a second has passed.
        idleFor(1100);
        assertEquals(string(R.string.panic_doubleshortpress_text), guideText());
        // Real time passes here as well as looper time, so the second press comes over a second
        // later and raises nothing; the latest broadcast stays SAFE_NONE.
        Thread.sleep(1100);
        send("PANIC_SHORT_PRESSED");
        assertEquals("SAFE_NONE", lastAlarm());
    }
}
