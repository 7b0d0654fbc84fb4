/*
 * Drives PanicButtonActivity through Robolectric. Each test first applies settings through
 * SafeTestSupport.settings, then builds the activity, sends synthetic touches and reads the
 * intents it starts. The gesture helpers hold or space touches with idleFor, so the long-press and
 * double-tap timeouts expire under Robolectric's clock rather than in real time. The tests cover
 * the activation-cause rows, every panic mode against each gesture, the notification permission
 * dialog, the menu, the panic guide activity and the About screen.
 */
package com.welviro.SlnkSafe;

import static com.welviro.SlnkSafe.SafeTestSupport.app;
import static com.welviro.SlnkSafe.SafeTestSupport.idle;
import static com.welviro.SlnkSafe.SafeTestSupport.idleFor;
import static com.welviro.SlnkSafe.SafeTestSupport.settings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.KeyguardManager;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;

import com.cisco.emergency.R;
import com.welviro.SlnkSafe.settings.SettingsActivity;
import com.welviro.preferenceui.SlnkExposeSecretPrefsImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import permissions.PermissionHelper;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class MainScreenTest {

    /**
     * Arguments alternate key and value; they are applied before the activity is set up, so the
     * screen is built from them.
     */
    private static PanicButtonActivity open(Object... keyValues) throws Exception {
        settings(keyValues);
        return Robolectric.buildActivity(PanicButtonActivity.class).setup().get();
    }

    /**
     * Sends a single-pointer event at (20, 20); a down and an up passed the same downTime belong
     * to one gesture.
     */
    private static void touch(View view, int action, long downTime) {
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, 20, 20, 0));
    }

    private static void longPress(View button) {
        long down = SystemClock.uptimeMillis();
        touch(button, MotionEvent.ACTION_DOWN, down);
        // Holding 100 ms past the long-press timeout lets the long press fire while the finger is
        // still down.
        idleFor(ViewConfiguration.getLongPressTimeout() + 100);
        touch(button, MotionEvent.ACTION_UP, down);
        idle();
    }

    private static void tap(View button) {
        long down = SystemClock.uptimeMillis();
        touch(button, MotionEvent.ACTION_DOWN, down);
        touch(button, MotionEvent.ACTION_UP, down);
        // Waiting past the double-tap timeout makes a lone tap count as single, so it is not
        // paired with the next gesture.
        idleFor(ViewConfiguration.getDoubleTapTimeout() + 100);
    }

    private static void doubleTap(View button) {
        long down = SystemClock.uptimeMillis();
        touch(button, MotionEvent.ACTION_DOWN, down);
        touch(button, MotionEvent.ACTION_UP, down);
        // The second tap comes 100 ms after the first, and tap then waits out the double-tap
        // window so the pair is settled.
        idleFor(100);
        tap(button);
    }

    private static String rowText(PanicButtonActivity activity, int row) {
        ViewGroup rows = activity.findViewById(R.id.activationCauseRootLayout);
        View view = rows.getChildAt(row);
        TextView text = view.findViewById(R.id.activationCauseTextView);
        // A row that is not VISIBLE yields null, so a null in the assertions means the row is
        // hidden.
        return view.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    /**
     * Compares drawables by the resource id they were created from, since states are told apart by
     * resource.
     */
    private static int backgroundRes(View view) {
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    @Test
    public void mainScreenShowsModeCausesAndButtonStates() throws Exception {
        PanicButtonActivity activity = open();
        ActionBar bar = activity.getSupportActionBar();
        assertTrue(bar.isShowing());
        // The main screen shows the action bar without an up arrow.
        assertEquals(0, bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        assertEquals(app().getString(R.string.panic_longpress_text),
                ((TextView) activity.findViewById(R.id.activation_method_textview)).getText().toString());
        // Defaults: the alarm sounds, no emergency call is placed and the speaker row is hidden.
        assertEquals(app().getString(R.string.alarm_will_sound), rowText(activity, 0));
        assertEquals(app().getString(R.string.emergency_call_will_not_be_placed), rowText(activity, 1));
        assertNull(rowText(activity, 2));

        PanicSoftButton button = activity.findViewById(R.id.panic_button);
        assertEquals(app().getString(R.string.panic_button_text), button.getText().toString());
        assertEquals(R.drawable.panic_button_bg, backgroundRes(button));
        long down = SystemClock.uptimeMillis();
        touch(button, MotionEvent.ACTION_DOWN, down);
        // Pressing switches to the pressed background and releasing switches to the normal one,
        // not back to the first background.
        assertEquals(R.drawable.panic_button_bg_pressed, backgroundRes(button));
        touch(button, MotionEvent.ACTION_UP, down);
        assertEquals(R.drawable.panic_button_bg_normal, backgroundRes(button));
    }

    @Test
    public void causeRowsFollowToneDialAndSpeaker() throws Exception {
        PanicButtonActivity activity = open("safe_panic_silent_alarm", true,
                "safe_emergency_dial_enabled", true, "safe_emergency_dial_number", "5551234");
        assertEquals(app().getString(R.string.alarm_will_not_sound), rowText(activity, 0));
        // The dial number follows the row text after one space.
        assertEquals(app().getString(R.string.emergency_call_will_be_placed_to) + " 5551234", rowText(activity, 1));
        assertNull(rowText(activity, 2));

        activity = open("safe_emergency_dial_enabled", true, "safe_emergency_dial_force_speaker_enabled", true);
        assertEquals(app().getString(R.string.call_activates_speakerphone), rowText(activity, 2));

        // The speaker row shows only while emergency dialling is enabled as well.
        activity = open("safe_emergency_dial_enabled", false, "safe_emergency_dial_force_speaker_enabled", true);
        assertNull(rowText(activity, 2));
    }

    @Test
    public void eachPanicModeAgainstLongPressAndTap() throws Exception {
        // mode, then the outcome of a long press, of a tap and of each half of a double tap: a
        // service action or the guide text
        String guideLong = app().getString(R.string.panic_longpress_text);
        String guideDouble = app().getString(R.string.panic_doubleshortpress_text);
        // Columns, in order: mode, long press, tap, and each of the two intents from a double tap.
        // For example, in two_short_press a long press shows the double-press guide, while in
        // long_press a double tap starts nothing.
        String[][] table = {
                {"disabled", null, null, null},
                {"long_press", "PANIC_LONG_PRESSED", guideLong, null},
                {"two_short_press", guideDouble, "PANIC_SHORT_PRESSED", "PANIC_SHORT_PRESSED"},
                {"two_short_or_long_press", "PANIC_LONG_PRESSED", "PANIC_SHORT_PRESSED", "PANIC_SHORT_PRESSED"}};
        for (String[] row : table) {
            PanicButtonActivity activity = open("safe_panic_button", row[0]);
            View button = activity.findViewById(R.id.panic_button);
            // The button is enabled exactly when a long press has an outcome, which is false only
            // for disabled.
            assertEquals(row[0], row[1] != null, button.isEnabled());
            longPress(button);
            assertOutcome(row[0] + " long", row[1]);
            tap(button);
            assertOutcome(row[0] + " tap", row[2]);
            doubleTap(button);
            // A double tap can queue two services, and each assertOutcome call takes one from the
            // queue, so the check runs twice.
            assertOutcome(row[0] + " double tap", row[3]);
            assertOutcome(row[0] + " double tap", row[3]);
        }
    }

    /**
     * Takes the next started service and activity. Null expects neither; a "PANIC_" value expects
     * the service with SafeTestSupport.ACTION plus that name and no activity; any other text
     * expects the guide activity carrying that text as EXTRA_TEXT.
     */
    private static void assertOutcome(String what, String expected) {
        Intent service = shadowOf(app()).getNextStartedService();
        Intent guide = shadowOf(app()).getNextStartedActivity();
        if (expected == null) {
            assertNull(what, service);
            assertNull(what, guide);
        } else if (expected.startsWith("PANIC_")) {
            assertEquals(what, SafeTestSupport.ACTION + expected, service.getAction());
            assertEquals(what, SlnkSafeService.class.getName(), service.getComponent().getClassName());
            assertNull(what, guide);
        } else {
            assertNull(what, service);
            assertEquals(what, SlnkSafePanicGuideActivity.class.getName(), guide.getComponent().getClassName());
            assertEquals(what, expected, guide.getStringExtra(Intent.EXTRA_TEXT));
        }
    }

    @Test
    public void permissionDialogStaysUntilGranted() throws Exception {
        PanicButtonActivity activity = open();
        // The dialog on screen is read from PermissionHelper's static field.
        AlertDialog dialog = PermissionHelper.dialog;
        assertTrue(dialog.isShowing());
        assertEquals(app().getString(R.string.permission_msg_for_android_t),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        // Robolectric answers the request at once with the permissions as they are held.
        for (boolean granted : new boolean[]{false, true}) {
            // In the first round the permission is still missing and the dialog stays; after the
            // grant, the same click dismisses it.
            if (granted) {
                shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
            }
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
            assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                    shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
            assertEquals(!granted, dialog.isShowing());
        }
    }

    @Test
    public void menuOpensSettingsAndAbout() throws Exception {
        PanicButtonActivity activity = open();
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_settings));
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_about));
        assertEquals(About.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void panicGuideToastsItsTextAndFinishes() {
        // With the keyguard locked, the guide activity finishes without a toast when it has no
        // text. Given text, it shows the text in a toast with a custom view and then finishes.
        shadowOf(app().getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        ActivityController<SlnkSafePanicGuideActivity> empty =
                Robolectric.buildActivity(SlnkSafePanicGuideActivity.class).create();
        assertTrue(empty.get().isFinishing());
        assertEquals(0, ShadowToast.shownToastCount());

        Intent intent = new Intent(app(), SlnkSafePanicGuideActivity.class).putExtra(Intent.EXTRA_TEXT, "Hold it");
        SlnkSafePanicGuideActivity guide = Robolectric.buildActivity(SlnkSafePanicGuideActivity.class, intent).create().get();
        assertTrue(guide.isFinishing());
        TextView text = ShadowToast.getLatestToast().getView().findViewById(R.id.textToShow);
        assertEquals("Hold it", text.getText().toString());
    }

    @Test
    public void aboutShowsLogoAndName() throws Exception {
        settings();
        About about = Robolectric.buildActivity(About.class).setup().get();
        ImageView logo = about.findViewById(R.id.about_logo);
        assertTrue(logo instanceof SlnkExposeSecretPrefsImageView);
        assertEquals(R.drawable.safe_logo, shadowOf(logo.getDrawable()).getCreatedFromResId());
        assertEquals(app().getString(R.string.app_name),
                ((TextView) about.findViewById(R.id.about_app_name)).getText().toString());
        // The hidden-settings countdown is armed only for the packages the view lists.
        assertNull(shadowOf(logo).getOnTouchListener());
        // Unlike the guide activity, About stays open after setup.
        assertFalse(about.isFinishing());
    }
}
