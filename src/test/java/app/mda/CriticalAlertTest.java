/*
 * Robolectric tests of the Critical Alarm flow against IdentityHost's service. They check that the
 * trampoline activity opens a session and passes its extras to the lock-task alert screen, and
 * that the screen activates the session on start and closes it on destroy. They also check that a
 * panic long press in lock-task mode starts the trampoline with an open session, and that nothing
 * starts when the service reports API version 3.
 */
package app.mda;

import static app.mda.IdentityHost.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Intent;

import com.welviro.SlnkSafe.ImdaCriticalAlertActivity;
import com.welviro.SlnkSafe.SlnkSafeAlertActivityLockTask;
import com.welviro.SlnkSafe.SlnkSafeService;
import com.welviro.preferenceui.PreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.UUID;

import app.prefs.SettingsTestSupport;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class CriticalAlertTest {

    /**
     * Connects the client and idles so queued work runs before the trampoline is launched with
     * three extras. Returns whatever the trampoline starts next, or null when it starts nothing.
     */
    private Intent startTrampoline(IdentityHost host) {
        host.manager.connect();
        idle();
        Intent launch = new Intent(host.app, ImdaCriticalAlertActivity.class)
                .putExtra("param1", 2).putExtra("param2", 0x1000).putExtra("param3", 30);
        Robolectric.buildActivity(ImdaCriticalAlertActivity.class, launch).setup();
        idle();
        return shadowOf(host.app).getNextStartedActivity();
    }

    @Test
    public void alertActivatesTheOpenedSessionAndClosesItOnFinish() throws Exception {
        IdentityHost host = new IdentityHost(true);
        Intent alert = startTrampoline(host);
        assertEquals(SlnkSafeAlertActivityLockTask.class.getName(), alert.getComponent().getClassName());
        assertEquals(2, alert.getIntExtra("param1", 0));
        UUID id = (UUID) alert.getSerializableExtra("MDA_EXTRA_CRITICAL_ALARM_SESSION_ID");
        // Just after the trampoline, the session is open but not yet active; activation comes from
        // the alert screen.
        assertTrue(host.service.isOpen(id));
        assertFalse(host.service.isActive(id));

        ActivityController<SlnkSafeAlertActivityLockTask> screen =
                Robolectric.buildActivity(SlnkSafeAlertActivityLockTask.class, alert).setup();
        idle();
        assertTrue(host.service.isActive(id));
        // Finishing and then destroying the screen must close the session and leave the service
        // with no open sessions at all.
        screen.get().finish();
        screen.destroy();
        idle();
        assertFalse(host.service.isOpen(id));
        assertTrue(host.service.openSessions().isEmpty());
    }

    @Test
    public void panicInLockTaskModeGoesThroughTheTrampolineWithAnOpenSession() throws Exception {
        // A silent panic alarm: no tone needs playing here.
        PreferenceHelper.getInstance(SettingsTestSupport.freshStart()).putBoolean("safe_panic_silent_alarm", true);
        SettingsTestSupport.awaitWriters();
        IdentityHost host = new IdentityHost(true);
        // Lock-task mode is set to LOCKED so the panic path goes through the trampoline, which the
        // assertions below check.
        shadowOf(host.app.getSystemService(ActivityManager.class))
                .setLockTaskModeState(ActivityManager.LOCK_TASK_MODE_LOCKED);
        Robolectric.buildService(SlnkSafeService.class, new Intent(host.app, SlnkSafeService.class)
                .setAction("com.welviro.slnksafe.SlnkSafeService.PANIC_LONG_PRESSED")).create().startCommand(0, 1);
        idle();
        Intent trampoline = shadowOf(host.app).getNextStartedActivity();
        assertEquals(ImdaCriticalAlertActivity.class.getName(), trampoline.getComponent().getClassName());
        assertEquals(2, trampoline.getIntExtra("param1", 0));
        assertEquals(0x1000, trampoline.getIntExtra("param2", 0));
        // The trampoline started by the service carries 0 as param3, unlike the 30 that
        // startTrampoline passes by hand.
        assertEquals(0, trampoline.getIntExtra("param3", -1));
        assertTrue(host.service.isOpen(
                (UUID) trampoline.getSerializableExtra("MDA_EXTRA_CRITICAL_ALARM_SESSION_ID")));
    }

    @Test
    public void noAlertWhenOpeningFails() throws Exception {
        IdentityHost host = new IdentityHost(true);
        // With API version 3 the trampoline starts nothing, so startTrampoline returns null.
        host.service.setApiVersion(3);
        assertNull(startTrampoline(host));
    }
}
