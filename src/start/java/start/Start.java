/*
 * Robolectric launcher run as a plain Java program: main stores the target activity in a system
 * property, runs the single test through JUnitCore and exits with 0 or 1. The test registers the
 * phone app's providers under their authorities, builds the intent and drives the activity to
 * resumed. It then drains the main looper, prints every visible non-empty TextView in tree order
 * and draws the decor view into a PNG.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import phonestub.PhoneCallsProvider;
import phonestub.PhonePreferenceProvider;

/**
 * Starts the app under Robolectric, its host here: the application is created from the manifest,
 * the phone app's providers (stubs/phone) are registered, the launcher activity (or the activity
 * named by the first argument) is started and resumed, the texts on screen are printed and the
 * screen is saved as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    public static void main(String[] args) {
        // The name goes through a system property because JUnitCore creates the test class itself
        // and passes it no arguments; an empty value means the launcher activity.
        System.setProperty("start.activity", args.length > 0 ? args[0] : "");
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void open() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The phone app's providers, as a device with the phone app installed has them.
        Robolectric.buildContentProvider(PhonePreferenceProvider.class).create("com.cisco.phone");
        // The providers are created before the activity starts so that its first queries find
        // them; each is registered under the authority passed to create.
        Robolectric.buildContentProvider(PhoneCallsProvider.class).create("com.cisco.phone.calls");
        String name = System.getProperty("start.activity", "");
        Intent intent;
        if (name.isEmpty()) {
            intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        } else {
            // A name starting with "com." is taken as fully qualified; any other name is resolved
            // in the app's package, so "MainActivity" becomes "com.welviro.SlnkSafe.MainActivity".
            String className = name.startsWith("com.") ? name : "com.welviro.SlnkSafe." + name;
            intent = new Intent().setComponent(new ComponentName(app, className));
        }
        Class<? extends Activity> activityClass =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start, resume and visible. Idling the main
        // looper afterwards runs posted work, so the screen shows its settled state.
        Activity activity = Robolectric.buildActivity(activityClass, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        View root = activity.getWindow().getDecorView();
        System.out.println("== " + activityClass.getSimpleName());
        printTexts(root);

        // Relies on setup having laid out the decor view; a width or height of zero would make
        // createBitmap throw. NATIVE graphics mode makes the draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative, so the file goes under the working directory's target folder,
        // which must already exist or the stream fails to open.
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screen saved to " + png.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // Invisible and gone subtrees are skipped whole, so text hidden from the user is never
        // printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
