/*
 * Builds a Robolectric setup in which the MDA client can find the identity app. When asked to, it
 * registers the app's package, service and action filter with the shadow package manager, and
 * routes the client's bind intent to an IdentityStandInService binder. It then points the
 * process-wide MdaClientManager at this test's application. Tests change that setup mid-test with
 * uninstall and killService, and call idle to run what the main looper has queued. Recorder turns
 * listener callbacks into strings so a test can compare the whole sequence at once.
 */
package app.mda;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import identitystub.IdentityStandInService;
import identitystub.IdentityStandInService.IdentityBinder;
import listeners.MdaClientListener;
import types.MdaErrorCode;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** The host's part: installs the identity app's package and the stand-in service in Robolectric. */
final class IdentityHost {
    static final String PACKAGE = IdentityStandInService.PACKAGE;
    final Application app = RuntimeEnvironment.getApplication();
    final ComponentName component = new ComponentName(PACKAGE, IdentityStandInService.class.getName());
    /**
     * One service is built and created per host, and tests read and steer its session and version
     * state through this binder.
     */
    final IdentityBinder service =
            Robolectric.buildService(IdentityStandInService.class).create().get().getBinder();
    final MdaClientManager manager;

    IdentityHost(boolean installed) throws Exception {
        if (installed) {
            ShadowPackageManager pm = shadowOf(app.getPackageManager());
            PackageInfo info = new PackageInfo();
            info.packageName = PACKAGE;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = PACKAGE;
            pm.installPackage(info);
            pm.addServiceIfNotPresent(component);
            // The filter on the service's action lets lookups by that action resolve to this
            // component, not just explicit binds.
            pm.addIntentFilterForService(component, new IntentFilter(IdentityStandInService.ACTION));
            // Only the client's bind intent reaches the stand-in; other binds keep the default.
            Intent bind = new Intent().setPackage(app.getPackageName()).setComponent(component);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, component, service);
        }
        // The manager is process-wide; give it this test's application and no client yet.
        manager = MdaClientManager.getInstance(app);
        // getInstance can hand back an instance created under an earlier test's application, so
        // its private fields are overwritten by reflection rather than trusted.
        setField("context", app);
        setField("client", null);
    }

    /**
     * Looks the field up by its declared name on MdaClientManager, so renaming that field makes
     * every host construction throw NoSuchFieldException.
     */
    private void setField(String name, Object value) throws Exception {
        Field field = MdaClientManager.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(manager, value);
    }

    /**
     * Removes only the package record; live connections stay bound until killService reports their
     * loss.
     */
    void uninstall() {
        shadowOf(app.getPackageManager()).removePackage(PACKAGE);
    }

    /** The identity app's process dies: every bound connection hears of it. */
    void killService() {
        // Iterates over a copy, because a disconnect callback may unbind or rebind and so change
        // the shadow's own list.
        for (ServiceConnection c : new ArrayList<>(shadowOf(app).getBoundServiceConnections())) {
            c.onServiceDisconnected(component);
        }
        // Runs any reconnect or listener work that the disconnect callbacks posted to the main
        // looper.
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Entries are "connected", "disconnected" and "failed:" followed by the error code's name,
     * e.g. "failed:noServiceProviderInstalled".
     */
    static final class Recorder implements MdaClientListener {
        final List<String> log = new ArrayList<>();

        @Override public void onConnected() { log.add("connected"); }
        @Override public void onDisconnected() { log.add("disconnected"); }
        @Override public void onConnectionFailed(MdaErrorCode code) { log.add("failed:" + code); }
    }
}
