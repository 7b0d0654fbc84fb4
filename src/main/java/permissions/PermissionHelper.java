/*
 * Puts runtime permission requests behind a dialog that cannot be cancelled and is held in one
 * static field. requestPermissions returns at once when everything is granted; otherwise it
 * replaces any showing dialog with a new one whose button calls the launcher. onPermissionResult
 * shows the dialog again only if it is no longer showing, then runs the caller's onResume.
 */
package permissions;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import kotlin.Triple;

/**
 * Asks for runtime permissions behind an explanation dialog. The dialog (title, message and button
 * text from the Triple) stays up until every permission is held; its button launches the request.
 */
public final class PermissionHelper {

    /**
     * The dialog currently offered, shared so the activity can dismiss it once the permissions
     * are granted.
     */
    public static AlertDialog dialog;

    private PermissionHelper() {
    }

    public static boolean hasPermissions(Context context, String[] permissions) {
        for (String permission : permissions) {
            // Returns on the first missing permission; an empty array counts as all granted.
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Shows the dialog when a permission is missing. The button does not close the dialog: a
     * refusal leaves it up, and the caller dismisses it once the permissions are held.
     */
    public static void requestPermissions(Activity activity, String[] permissions,
                                          ActivityResultLauncher<String[]> launcher,
                                          Triple<String, String, String> dialogText) {
        if (hasPermissions(activity, permissions)) {
            return;
        }
        // Dismissing the old dialog first keeps a single dialog on screen when a request is
        // repeated.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = new AlertDialog.Builder(activity)
                .setTitle(dialogText.getFirst())
                .setMessage(dialogText.getSecond())
                .setPositiveButton(dialogText.getThird(), null)
                .setCancelable(false)
                .create();
        dialog.show();
        // The click listener is set after show() because getButton returns the button only once
        // the dialog is shown. A listener given to the builder would close the dialog on every
        // click; this one only launches the request, so the dialog stays up.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> launcher.launch(permissions));
    }

    /**
     * Called with the request's result. The dialog is still up, so only a lost dialog is offered
     * again; then onResume runs, which dismisses the dialog once every permission is held.
     */
    public static void onPermissionResult(Activity activity, String[] permissions,
                                          ActivityResultLauncher<String[]> launcher,
                                          Triple<String, String, String> dialogText, Runnable onResume) {
        if (dialog == null || !dialog.isShowing()) {
            requestPermissions(activity, permissions, launcher, dialogText);
        }
        onResume.run();
    }
}
