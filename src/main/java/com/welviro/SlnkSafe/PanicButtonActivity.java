/*
 * Main panic screen: a PanicSoftButton whose gestures become panic actions sent to
 * SlnkSafeService, plus three rows describing what an activation will do. onCreate installs a
 * default uncaught-exception handler, requests one runtime permission chosen by SDK level, and
 * inflates the rows. onResume rereads the panic mode from SafeSettings, enables or disables the
 * button, refreshes the rows, and closes the permission dialog once permission is held. The cached
 * mode decides, per gesture, whether a panic action is sent, the guide is opened, or nothing
 * happens. The permission result callback re-runs onResume through PermissionHelper.
 */
package com.welviro.SlnkSafe;

import android.Manifest;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import base.BaseActivity;
import logging.Logger;
import permissions.PermissionHelper;
import app.settings.core.SafeSettings;
import com.cisco.emergency.R;
import com.welviro.SlnkSafe.settings.SettingsActivity;

import kotlin.Triple;

import java.lang.invoke.MethodHandles;
import java.util.Arrays;
import java.util.Map;

public class PanicButtonActivity extends BaseActivity {
    private static final String TAG = MethodHandles.lookup().lookupClass().getSimpleName();

    /**
     * Chosen in onCreate by SDK level and read again by onResume and the permission callback.
     */
    private String[] permissions = null;
    /**
     * Title, message and button text for the dialog PermissionHelper shows.
     */
    private Triple<String, String, String> permissionDialog = null;

    private Resources resources;
    private PanicSoftButton panicButton;
    private TextView activationMethodText;
    private LinearLayout activationCauseLayout;
    private SafeSettings settings;
    /**
     * Refreshed from settings in each onResume; the tap listeners read this cached value, so a
     * settings change applies from the next resume.
     */
    private PanicState panicMode;
    /**
     * The handler in place before onCreate; onUncaughtException chains to it and onDestroy
     * restores it.
     */
    private Thread.UncaughtExceptionHandler previousExceptionHandler = null;
    /**
     * Kept so onDestroy can tell whether its own handler is still the installed one.
     */
    private Thread.UncaughtExceptionHandler exceptionHandler = null;

    /**
     * Registered during construction, as registerForActivityResult must be called before the
     * activity is started.
     */
    ActivityResultLauncher<String[]> permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), new ActivityResultCallback<Map<String, Boolean>>() {
        @Override
        public void onActivityResult(Map<String, Boolean> result) {
            // Permissions are null until onCreate sets them, in which case the result is ignored.
            if (getPermissions(PanicButtonActivity.this) != null) {
                // The result map itself is not examined; PermissionHelper receives the
                // permissions, launcher and dialog text, and the resume callback refreshes the
                // screen.
                PermissionHelper.onPermissionResult(PanicButtonActivity.this, getPermissions(PanicButtonActivity.this), permissionLauncher, getPermissionDialog(PanicButtonActivity.this), () -> resume());
            }
        }
        private void resume() {
            // Calls the lifecycle method directly to refresh the mode, the button state and the
            // dialog dismissal.
            PanicButtonActivity.this.onResume();
        }
    });

    @Override
    protected boolean isHomeAsUpEnabled() {
        return false;
    }

    /**
     * Installed as the process-wide default handler in front of the one in place before. The
     * exception is logged, this task is removed, and the earlier handler then gets the crash.
     */
    private void onUncaughtException(Thread thread, Throwable throwable) {
        // The stack is flattened into one string, so the whole trace lands in a single log entry.
        Logger.error("SlnkSafe", TAG, "uncaughtException", throwable + " " + Arrays.toString(throwable.getStackTrace()));
        // Removes the task from recents as well as finishing the activity.
        finishAndRemoveTask();
        // If no handler was installed before, the exception ends here once the task is removed.
        if (previousExceptionHandler != null) {
            previousExceptionHandler.uncaughtException(thread, throwable);
        }
    }

    // UI Listeners
    private void performPanicEvent(String panicAction) {
        Logger.debug("SlnkSafe", TAG, "performPanicEvent", "In a PANIC situation with action : !!!" + panicAction);

        // Each action is delivered as a startService intent, and the service interprets the action
        // string.
        Intent panicIntent = new Intent(this, SlnkSafeService.class);
        panicIntent.setAction(panicAction);
        startService(panicIntent);
    }

    private void updateActivationCauses() {
        // Row 0 says whether the alarm sounds; its content description is the row title, so
        // accessibility services read the title instead of the text.
        String alarmSoundText = settings.isPanicSilentAlarm() ? resources.getString(R.string.alarm_will_not_sound)
                : resources.getString(R.string.alarm_will_sound);
        setCauseText(activationCauseLayout.getChildAt(0), alarmSoundText);
        setCauseDescription(activationCauseLayout.getChildAt(0), getString(R.string.activation_cause_row1_title));

        // Row 1 names the dial number when emergency dial is on: the will-be-placed text, a space,
        // then the configured number.
        String pstnString = settings.isEmergencyDialEnabled() ? resources.getString(R.string.emergency_call_will_be_placed_to) + " " + settings.getEmergencyDialNumber()
                : resources.getString(R.string.emergency_call_will_not_be_placed);
        setCauseText(activationCauseLayout.getChildAt(1), pstnString);
        setCauseDescription(activationCauseLayout.getChildAt(1), getString(R.string.activation_cause_row2_title));

        // Row 2 applies only when dialling is on and speakerphone is forced; otherwise it is GONE
        // and takes no space.
        View speakerPhoneView = activationCauseLayout.getChildAt(2);
        if (settings.isEmergencyDialEnabled() && settings.isForceSpeakerEnabled()) {
            setCauseText(speakerPhoneView, resources.getString(R.string.call_activates_speakerphone));
            setCauseDescription(speakerPhoneView, getString(R.string.activation_cause_row3_title));
            speakerPhoneView.setVisibility(View.VISIBLE);
        } else {
            speakerPhoneView.setVisibility(View.GONE);
        }
    }

    private void openPanicGuide() {
        Intent guideIntent = new Intent(this, SlnkSafePanicGuideActivity.class);
        // The guide shows the same activation text as the main screen for the current mode.
        guideIntent.putExtra(Intent.EXTRA_TEXT, settings.getPanicButtonText(panicMode));
        startActivity(guideIntent);
    }

    /**
     * Must run after setContentView, since it looks views up by id, and only once, since each call
     * appends three more rows.
     */
    void setupViews(){
        // Panic Button just handles and forwards to service the intents
        panicButton = findViewById(R.id.panic_button);
        panicButton.setOnPanicSoftButtonTapListener(new PanicSoftButton.OnPanicSoftButtonTapListener() {
            @Override
            public void onLongPress() {
                // Long press sends the long-press action in LONG or BOTH mode; in any other mode
                // it opens the panic guide instead.
                if(panicMode.equals(PanicState.PANIC_KEY_LONG)||panicMode.equals(PanicState.PANIC_KEY_BOTH))
                    performPanicEvent("com.welviro.slnksafe.SlnkSafeService.PANIC_LONG_PRESSED");
                else
                    openPanicGuide();
            }

            @Override
            public void onDoubleTap() {
                // The service counts short presses, so a double tap is sent as two of them.
                if (panicMode.equals(PanicState.PANIC_KEY_DOUBLE)||panicMode.equals(PanicState.PANIC_KEY_BOTH)) {
                    performPanicEvent("com.welviro.slnksafe.SlnkSafeService.PANIC_SHORT_PRESSED");
                    performPanicEvent("com.welviro.slnksafe.SlnkSafeService.PANIC_SHORT_PRESSED");
                }
            }

            @Override
            public void onSingleTap() {
                // Single tap sends one short press in DOUBLE or BOTH mode and otherwise opens the
                // guide; double taps never arrive here, because GestureDetector confirms a single
                // tap only when no second tap follows.
                if (panicMode.equals(PanicState.PANIC_KEY_DOUBLE)||panicMode.equals(PanicState.PANIC_KEY_BOTH))
                    performPanicEvent("com.welviro.slnksafe.SlnkSafeService.PANIC_SHORT_PRESSED");
                else
                    openPanicGuide();
            }
        });

        activationMethodText = findViewById(R.id.activation_method_textview);

        activationCauseLayout = findViewById(R.id.activationCauseRootLayout);

        // Three rows match the indices 0 to 2 that updateActivationCauses fills.
        for (int i = 0; i < 3; i++) {
            // Inflated with a null root, so the row's root layout attributes are dropped and the
            // parent's default params apply on addView.
            activationCauseLayout.addView(getLayoutInflater().inflate(R.layout.activation_cause_row, null));
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Captured before replacement, so both the chaining and the restore in onDestroy have the
        // earlier handler.
        previousExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        // Stored in a field because every method reference evaluation creates a new object, and
        // onDestroy compares by identity.
        exceptionHandler = this::onUncaughtException;
        Thread.setDefaultUncaughtExceptionHandler(exceptionHandler);

        settings = SafeSettings.getInstance();
        setContentView(R.layout.panic_button_activity);

        resources = this.getResources();

        String permMessage = null;

        // Android 13 and later request POST_NOTIFICATIONS; older versions request CALL_PHONE, so
        // exactly one permission is requested either way.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions = new String[]{Manifest.permission.POST_NOTIFICATIONS};
            permMessage = getString(R.string.permission_msg_for_android_t);
        } else {
            permissions = new String[]{Manifest.permission.CALL_PHONE};
            permMessage = getString(R.string.permission_msg_for_android_q);
        }

        permissionDialog = new Triple<>(
                getString(R.string.permission_title),
                permMessage,
                getString(R.string.permission_button_text));

        // Requested before the views are set up; the result arrives through permissionLauncher.
        PermissionHelper.requestPermissions(this, permissions, permissionLauncher, permissionDialog);

        setupViews();
    }

    /**
     * Initializing the options to be shown in the app bar menu
     *
     * @param menu - input menu
     * @return true
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        // The superclass decides the return value after the main menu is inflated.
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * When option under Options menu is selected, the corresponding flow
     * is called
     *
     * @param item - selected menu item
     * @return boolean true is successfully used, false in other cases
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Settings and About each open their own screen; other ids go to the superclass.
        if (itemId == R.id.action_settings) {
            Intent i = new Intent(this, SettingsActivity.class);
            startActivity(i);
            return true;
        }
        if (itemId == R.id.menu_about) {
            Intent i = new Intent(this, About.class);
            startActivity(i);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Re-read on every resume, so settings changes take effect whenever this screen returns to
        // the foreground.
        panicMode = settings.getPanicButton();
        // Resets to the state drawable, since PanicSoftButton swaps in fixed pressed and normal
        // drawables during touches.
        panicButton.setBackgroundResource(R.drawable.panic_button_bg);
        // A disabled button swallows touches in PanicSoftButton, so in DISABLED mode no gesture
        // reaches the listeners.
        panicButton.setEnabled(!panicMode.equals(PanicState.PANIC_DISABLED));

        activationMethodText.setText(settings.getPanicButtonText(panicMode));

        updateActivationCauses();

        // Dismisses the shared dialog only when it is showing and PermissionHelper reports the
        // requested permissions as held.
        if (permissions != null && PermissionHelper.dialog != null && PermissionHelper.dialog.isShowing() && PermissionHelper.hasPermissions(this, permissions)) {
            PermissionHelper.dialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Restores only when no other code has replaced the handler since, so a handler installed
        // later is not overwritten.
        if (Thread.getDefaultUncaughtExceptionHandler() == exceptionHandler) {
            Thread.setDefaultUncaughtExceptionHandler(previousExceptionHandler);
        }
    }

    /**
     * These static accessors give the anonymous callbacks and other classes access to private
     * state and methods.
     */
    static Triple getPermissionDialog(PanicButtonActivity activity) {
        return activity.permissionDialog;
    }

    static PanicState getPanicMode(PanicButtonActivity activity) {
        return activity.panicMode;
    }

    static String[] getPermissions(PanicButtonActivity activity) {
        return activity.permissions;
    }

    static void sendPanicAction(PanicButtonActivity activity, String panicAction) {
    	activity.performPanicEvent(panicAction);
    }
    
    static void launchPanicGuide(PanicButtonActivity activity) {
    	activity.openPanicGuide();
    }

    private void setCauseDescription(View layout, String text){
        // Both helpers expect a row inflated from activation_cause_row, which contains
        // activationCauseTextView.
        TextView textView = layout.findViewById(R.id.activationCauseTextView);
        textView.setContentDescription(text);
    }
    
    private void setCauseText(View layout, String text) {
    	TextView tv = layout.findViewById(R.id.activationCauseTextView);
        tv.setText(text);
    }
}
