/*
 * Suppresses the close animation of an activity that finishes itself, using whichever platform
 * call fits the device's API level.
 */
package activityutil;

import android.app.Activity;
import android.os.Build;

/** Helpers for activities that finish themselves. */
public final class ActivityHelper {
    private ActivityHelper() {
    }

    /**
     * Called from a trampoline activity's finish(), before super.finish(): the trampoline shows
     * nothing, so it closes without an exit animation while the activity it started comes up.
     */
    @SuppressWarnings("deprecation")
    public static void onFinish(Activity activity) {
        // A null activity, or one already finishing, is left alone, so a second finish() does not
        // set the transition again.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            activity.overrideActivityTransition(Activity.OVERRIDE_TRANSITION_CLOSE, 0, 0);
        } else {
            activity.overridePendingTransition(0, 0);
        }
    }
}
