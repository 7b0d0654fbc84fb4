/*
 * Resets process-wide singletons and statics by reflection, seeds preferences, and drives
 * Robolectric's main looper for the main screen and service tests. Call settings() first in each
 * test, before any activity or service is built, so those objects are recreated from the newly
 * written preferences rather than reusing a previous test's instances.
 */
package com.welviro.SlnkSafe;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welviro.preferenceui.PreferenceHelper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import app.settings.core.SafeSettings;
import permissions.PermissionHelper;

/** Settings and process singletons for the main screen and service tests. */
final class SafeTestSupport {
    /**
     * A prefix: command("UPDATE_SETTINGS") gives the action
     * com.welviro.slnksafe.SlnkSafeService.UPDATE_SETTINGS.
     */
    static final String ACTION = "com.welviro.slnksafe.SlnkSafeService.";

    private SafeTestSupport() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Drops the process singletons that outlive a test's application, then stores the settings
     * (key, value, ...) that the fresh SafeSettings will load.
     */
    static void settings(Object... keyValues) throws Exception {
        // PreferenceHelper is cleared before getInstance below, so the helper is rebuilt for this
        // test's application.
        setStatic(PreferenceHelper.class, "instance", null);
        setStatic(SafeSettings.class, "instance", null);
        setStatic(SafeNotification.class, "instance", null);
        setStatic(LocalBroadcastManager.class, "mInstance", null);
        setStatic(SlnkSafeService.class, "panicPressCount", 0);
        setStatic(SlnkSafeService.class, "panicPressStartMs", 0L);
        SlnkSafeService.onBatteryPower = true;
        PermissionHelper.dialog = null;
        PreferenceHelper prefs = PreferenceHelper.getInstance(app());
        // Arguments come in key, value pairs. An odd count throws ArrayIndexOutOfBoundsException,
        // and a value that is neither Boolean nor String throws ClassCastException.
        for (int i = 0; i < keyValues.length; i += 2) {
            String key = (String) keyValues[i];
            if (keyValues[i + 1] instanceof Boolean) {
                prefs.putBoolean(key, (Boolean) keyValues[i + 1]);
            } else {
                prefs.putString(key, (String) keyValues[i + 1]);
            }
        }
        // Runs work posted by the writes, then discards services and activities started so far, so
        // assertions see only what the test triggers. The empty loop pops queued activity intents
        // until none remain.
        idle();
        shadowOf(app()).clearStartedServices();
        while (shadowOf(app()).getNextStartedActivity() != null) { }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    static Intent command(String action) {
        return new Intent(app(), SlnkSafeService.class).setAction(ACTION + action);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
