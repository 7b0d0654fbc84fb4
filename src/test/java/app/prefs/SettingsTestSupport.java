/*
 * freshStart is called before a settings test and awaitWriters after each asynchronous write; both
 * end by idling the main looper so that posted work has run before the test asserts.
 */
package app.prefs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.ContentObserver;
import android.os.Looper;

import app.settings.core.SafeSettings;
import com.welviro.preferenceui.PreferenceHelper;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/**
 * Test support: the settings singletons outlive Robolectric's per-test Application, so a test
 * drops them and starts its application again; and waits for SafeSettings' writer threads.
 */
public final class SettingsTestSupport {
  private SettingsTestSupport() {
  }

  /** Drops the singletons left by earlier tests and runs the app's start on them afresh. */
  public static Application freshStart() throws ReflectiveOperationException {
    Application app = RuntimeEnvironment.getApplication();
    Field observer = SafeSettings.class.getDeclaredField("observer");
    observer.setAccessible(true);
    Field instance = SafeSettings.class.getDeclaredField("instance");
    instance.setAccessible(true);
    // The old instance's content observer is unregistered before the instance is dropped;
    // otherwise it would stay on the resolver and keep reacting alongside the new one.
    if (instance.get(null) != null) {
      app.getContentResolver().unregisterContentObserver(
          (ContentObserver) observer.get(instance.get(null)));
    }
    // Each static field is set to null, which the helper does by passing a null receiver to
    // Field.set.
    for (String name : new String[] {"instance", "settings", "localStore"}) {
      set(SafeSettings.class, name);
    }
    set(PreferenceHelper.class, "instance");
    // onCreate builds the singletons again from the cleared state, and idle runs whatever the
    // start posted.
    app.onCreate();
    shadowOf(Looper.getMainLooper()).idle();
    return app;
  }

  private static void set(Class<?> owner, String name) throws ReflectiveOperationException {
    Field field = owner.getDeclaredField(name);
    field.setAccessible(true);
    field.set(null, null);
  }

  /** Waits for SafeSettings' writer threads, then runs what they posted to the main looper. */
  public static void awaitWriters() throws InterruptedException {
    // Writer threads are found by the class-name suffix of their nested class. Each join is capped
    // at 2000 ms so a stuck writer cannot hang the test, and a thread that has already ended
    // returns at once.
    for (Thread thread : Thread.getAllStackTraces().keySet()) {
      if (thread.getClass().getName().endsWith("SafeSettings$PrefWriter")) {
        thread.join(2000);
      }
    }
    shadowOf(Looper.getMainLooper()).idle();
  }
}
