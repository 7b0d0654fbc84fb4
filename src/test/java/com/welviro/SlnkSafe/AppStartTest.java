/*
 * Checks the start-up paths: Application.onCreate, the boot receiver, the monitor service's
 * onStartCommand and the tone re-read on unlock. Each test begins from freshStart, so settings
 * singletons are new and panic is at its default. panicOff disables panic through
 * PreferenceHelper, waits for the writers and clears the queue of started services, so later
 * assertions see only what follows.
 */
package com.welviro.SlnkSafe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.welviro.preferenceui.PreferenceHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.prefs.SettingsTestSupport;
import app.settings.core.SafeSettings;

/** The app's start, the boot receiver, the sticky monitor and the tone re-read on unlock. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private static final String START = "com.welviro.slnksafe.SlnkSafeService.START_SAFE_SERVICE";

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = SettingsTestSupport.freshStart();
    }

    private void panicOff() throws Exception {
        PreferenceHelper.getInstance(app).putString("safe_panic_button", "disabled");
        SettingsTestSupport.awaitWriters();
        shadowOf(app).clearStartedServices();
    }

    private void assertStartsSafeService() {
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SlnkSafeService.class.getName(), started.getComponent().getClassName());
        assertEquals(START, started.getAction());
    }

    @Test
    public void startRunsTheServiceAndMonitorWhenPanicIsOn() throws Exception {
        // freshStart has already run onCreate once, so its started services are cleared before
        // running it again.
        shadowOf(app).clearStartedServices();
        app.onCreate();
        // The safe service is started with the START action before the monitor service.
        assertStartsSafeService();
        assertEquals(SafeMonitorService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        // The tone receiver must be registered for ACTION_USER_UNLOCKED at start.
        assertTrue(shadowOf(app).getRegisteredReceivers().stream().anyMatch(w ->
                w.broadcastReceiver instanceof ToneUriReceiver
                        && w.intentFilter.hasAction(Intent.ACTION_USER_UNLOCKED)));

        panicOff();
        // With panic off, start still launches the monitor but not the safe service, so the queue
        // holds exactly one intent.
        app.onCreate();
        assertEquals(SafeMonitorService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void bootAndMonitorRestartTheServiceOnlyWhenEnabled() throws Exception {
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertStartsSafeService();
        // The monitor asks to be sticky and itself starts the safe service when panic is on.
        assertEquals(Service.START_STICKY,
                Robolectric.buildService(SafeMonitorService.class).create().get().onStartCommand(null, 0, 1));
        assertStartsSafeService();

        // Screen-on is not a start trigger for this receiver.
        new SlnkSafeReceiver().onReceive(app, new Intent(Intent.ACTION_SCREEN_ON));
        assertNull(shadowOf(app).getNextStartedService());

        panicOff();
        // With panic disabled and safe at its default off, neither a locked boot nor a monitor
        // start launches the service.
        new SlnkSafeReceiver().onReceive(app, new Intent(Intent.ACTION_LOCKED_BOOT_COMPLETED));
        Robolectric.buildService(SafeMonitorService.class).create().get().onStartCommand(null, 0, 1);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void unlockReReadsBothTonesResolvingTitles() throws Exception {
        // The helper write sets the cached alarm tone to a URI before the device-protected file is
        // changed directly.
        PreferenceHelper.getInstance(app).putString("safe_alarm_tone", "content://media/internal/audio/media/7");
        SettingsTestSupport.awaitWriters();
        // Stored behind the cache's back, as a tone saved before the user unlocked the device.
        app.createDeviceProtectedStorageContext().getSharedPreferences("slnk_settings", 0).edit()
                .putString("safe_alarm_tone", "Some Title").putString("safe_warning_tone", "none").commit();

        // The unlock broadcast makes the receiver read both tones again from the file; a title is
        // looked up as a ringtone, and "none" is kept as it is.
        app.sendBroadcast(new Intent(Intent.ACTION_USER_UNLOCKED));
        shadowOf(Looper.getMainLooper()).idle();

        // No ringtone has that title here, so the lookup gives the alarm type's default.
        assertEquals("content://settings/system/alarm_alert", SafeSettings.getInstance().getAlarmTone());
        assertEquals("none", SafeSettings.getInstance().getWarningTone());
    }
}
