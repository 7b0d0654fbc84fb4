/*
 * Full-screen alert that shows a pending warning or alarm, its countdown and one icon per active
 * alarm bit, and lets the user cancel it with a slider. In onCreate it draws the state carried by
 * the launching intent. onStart binds to SlnkSafeService, which then pushes later states through
 * onAlertUpdate, and both paths end in showAlarm. Subclasses supply an AlertLifecycle that hears
 * of starts, finishes and destruction. Pressing home, an alarm value of 0 or an uncaught exception
 * closes the task. onDestroy unbinds, unregisters the home watcher and puts back the earlier crash
 * handler.
 */
package com.welviro.SlnkSafe;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.cisco.emergency.R;
import com.welviro.SlnkSafe.widget.SliderButton;

import logging.Logger;
import app.settings.core.SafeSettings;

import java.lang.invoke.MethodHandles;
import java.util.Arrays;

public abstract class AlarmAlertActivity extends AppCompatActivity implements SlnkSafeService.UiCallback {
    private static final String logTag = MethodHandles.lookup().lookupClass().getSimpleName();
    private LinearLayout mainLayout;
    private LinearLayout iconLayout;
    private TextView timerText;
    private TextView alarmTypeText;
    private SliderButton cancelSlider;
    /**
     * bound means the service object may be used; bindRequested means bindService accepted a
     * request that onDestroy must undo with unbindService.
     */
    private boolean bound = false;
    private boolean bindRequested = false;
    private SlnkSafeService service;
    /**
     * The handler that was the process default before onCreate; crashes are passed on to it, and
     * onDestroy puts it back.
     */
    private Thread.UncaughtExceptionHandler previousExceptionHandler = null;
    /**
     * Held in one final field so onDestroy can check by identity whether the default handler is
     * still this one.
     */
    private final Thread.UncaughtExceptionHandler exceptionHandler = this::onUncaughtException;
    private HomeKeyListener homeButtonWatcher;
    /**
     * Starts as the no-op implementation, so finish calls made before createLifecycle runs in
     * onCreate do nothing extra.
     */
    AlertLifecycle lifecycle = AlertLifecycle.NO_OP;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder boundService) {
            // A null binder leaves bound false, so the slider and onDestroy treat the service as
            // absent.
            if (boundService == null)
                return;
            SlnkSafeService.LocalBinder binder = (SlnkSafeService.LocalBinder) boundService;
            service = binder.getService();
            // From here on the service reports each new alert state through onAlertUpdate.
            service.setUiCallback(AlarmAlertActivity.this);
            bound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the service reference stays, but the slider and onDestroy
            // check bound before using it.
            bound = false;
        }
    };

    /**
     * Builds one vertical cell, an image over an uppercase caption, for a single alarm bit (0x1,
     * 0x10, 0x100 or 0x1000). Any other value yields a cell with no image and no text.
     */
    private LinearLayout createAlarmIcon(int alarmBit)
    {
        LinearLayout alarmLayout = new LinearLayout(this);
        alarmLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        // The first icon in the row sits flush, and each later one gets a 20 px left margin.
        int defaultMargin = (iconLayout.getChildCount() > 0) ? 20 : 0;
        layoutParams.setMargins(defaultMargin, 0, 0,0);
        alarmLayout.setLayoutParams(layoutParams);
        ImageView imageView = new ImageView(this);
        LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        imageParams.gravity = Gravity.CENTER_HORIZONTAL;
        imageView.setLayoutParams(imageParams);
        TextView typeTextView = new TextView(this);
        LinearLayout.LayoutParams textViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        textViewParams.gravity=Gravity.CENTER_HORIZONTAL;
        typeTextView.setLayoutParams(textViewParams);
        typeTextView.setTextColor(Color.BLACK);
        typeTextView.setTextSize(14);
        typeTextView.setGravity(Gravity.CENTER_HORIZONTAL);
        switch (alarmBit) {
            case 0x1:
                imageView.setImageResource(R.drawable.no_movement_icon);
                typeTextView.setText(getString(R.string.alarm_no_movement).toUpperCase());
                typeTextView.setContentDescription(getString(R.string.content_alarm_type));
                break;
            case 0x10:
                imageView.setImageResource(R.drawable.running_icon);
                typeTextView.setText(getString(R.string.alarm_running).toUpperCase());
                typeTextView.setContentDescription(getString(R.string.content_alarm_type));
                break;
            case 0x100:
                imageView.setImageResource(R.drawable.man_down_icon);
                typeTextView.setText(getString(R.string.alarm_tilt).toUpperCase());
                typeTextView.setContentDescription(getString(R.string.content_alarm_type));
                break;
            case 0x1000:
                imageView.setImageResource(R.drawable.panic_icon);
                typeTextView.setText(getString(R.string.alarm_panic).toUpperCase());
                typeTextView.setContentDescription(getString(R.string.content_alarm_type));
                break;
            default:
                break;
        }
        alarmLayout.addView(imageView);
        alarmLayout.addView(typeTextView);
        return alarmLayout;
    }

    /**
     * Installed as the process-wide default handler; logs the error, closes the alert task and
     * hands the crash on to the handler that was in place before.
     */
    private void onUncaughtException(Thread thread, Throwable throwable) {
        Logger.error("SlnkSafe", logTag, "uncaughtException ",throwable + Arrays.toString(throwable.getStackTrace()));
        finishAndRemoveTask();
        if (previousExceptionHandler != null) {
            previousExceptionHandler.uncaughtException(thread, throwable);
        }
    }

    /**
     * A completed slide cancels through the service; a slide made before the service connects does
     * nothing.
     */
    private void onCancelSlide(SliderButton button) {
        if (bound)
            service.cancelAlarmFromUser();
    }

    /**
     * Home closes the whole alert task, and the override below also calls lifecycle.onFinish.
     */
    private void onHomePressed() {
        finishAndRemoveTask();
        Logger.verbose("SlnkSafe", logTag, "registerHomeButtonWatcher", "onHomePressed");
    }

    private void registerHomeButtonWatcher() {
        homeButtonWatcher = new HomeKeyListener();
        homeButtonWatcher.setCallback(() -> AlarmAlertActivity.this.onHomePressed());
        homeButtonWatcher.register();
    }

    private void unregisterHomeButtonWatcher() {
        if (homeButtonWatcher != null) {
            homeButtonWatcher.unregister();
        }
    }

    /**
     * Both finishing paths tell the lifecycle before the activity closes. showAlarm and
     * onHomePressed reach it through finishAndRemoveTask.
     */
    @Override
    public void finish() {
        lifecycle.onFinish();
        super.finish();
    }

    @Override
    public void finishAndRemoveTask() {
        lifecycle.onFinish();
        super.finishAndRemoveTask();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger.info("SlnkSafe", logTag, "onCreate", null);

        // This replaces the default handler for every thread in the process each time an alert is
        // created, until it is destroyed.
        previousExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(exceptionHandler);

        setContentView(R.layout.alert_ui);

        // The window fills the screen whatever size the layout asks for.
        getWindow().setLayout(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT);

        cancelSlider = findViewById(R.id.cancelAlarmSlider);
        cancelSlider.setOnSlideCompleteListener(this::onCancelSlide);

        mainLayout = findViewById(R.id.main_layout);
        timerText = findViewById(R.id.alarm_timer);
        alarmTypeText = findViewById(R.id.alarm_type_text);
        iconLayout = findViewById(R.id.icon_layout);

        // Created after the views are found and before showAlarm, which may call
        // finishAndRemoveTask and so lifecycle.onFinish.
        lifecycle = createLifecycle();

        // Lets the alert wake the display, appear over the lock screen and keep the screen on
        // while it shows.
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        // Missing extras default to 0, so an intent without param1 makes showAlarm close the alert
        // at once.
        Intent intent = getIntent();
        showAlarm(
                intent.getIntExtra("param1", 0),
                intent.getIntExtra("param2", 0x0),
                intent.getIntExtra("param3", 0)
        );

        registerHomeButtonWatcher();
    }

    @Override
    protected void onDestroy() {
        Logger.info("SlnkSafe", logTag, "onDestroy", null);
        super.onDestroy();
        // The callback is cleared only after onServiceConnected has set bound; the unbind follows
        // any accepted bind request.
        if (bound) {
            service.clearUiCallback();
            bound = false;
        }
        if (bindRequested) {
            unbindService(serviceConnection);
            bindRequested = false;
        }
        unregisterHomeButtonWatcher();
        lifecycle.onDestroy();
        // Restores the earlier handler only if nothing has replaced this one since onCreate, so a
        // handler set later is not overwritten.
        if (Thread.getDefaultUncaughtExceptionHandler() == exceptionHandler) {
            Thread.setDefaultUncaughtExceptionHandler(previousExceptionHandler);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Intent intent = new Intent(this, SlnkSafeService.class);
        // The |= keeps the flag true once any bind is accepted, so a failed bind on a later start
        // cannot hide an earlier one from onDestroy.
        bindRequested |= bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        // Each start hands the lifecycle the launching intent. onNewIntent does not call
        // setIntent, so getIntent still returns that first intent.
        lifecycle.onIntent(getIntent());
    }

    @Override
    public void onAlertUpdate(int alarm, int alarmBits, int remainingTime) {
        showAlarm(alarm, alarmBits, remainingTime);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    private static void addChildView(LinearLayout layout, LinearLayout childView) {layout.addView(childView); }
    private static void setLayoutBackground(LinearLayout layout, int color) { layout.setBackgroundColor(color); }
    private static void setTextRes(TextView view, int resourceId) { view.setText(resourceId); }
    private static void setTextValue(TextView view, String text) { view.setText(text); }

    /**
     * Draws one alert state. alarm 0 closes the task, 1 shows the yellow warning and any other
     * value the red alarm. remainingTime is in seconds and alarmBits selects the icons.
     */
    public void showAlarm(int alarm, int alarmBits, int remainingTime) {
        // Updates that arrive after a finish request are dropped, so a closing screen is not drawn
        // again.
        if (isFinishing()) {
            Logger.info("SlnkSafe", logTag, "SlnkSafeUIServiceCallback", "Activity is finishing. Ignore callback");
            return;
        }

        if (alarm == 0)
        {
            Logger.info("SlnkSafe", logTag, "SlnkSafeUIServiceCallback", "No alarms pending");
            finishAndRemoveTask();
            return;
        }

        int alarmBitsOld = 0;
        // The seconds are split into minutes and seconds: 125 gives 2 and 5, shown below as 02:05.
        int alarmMinutes = remainingTime / 60;
        int alarmSeconds = remainingTime % 60;

        if (alarm == 1) {
            applyBackgroundColor(mainLayout, Color.argb(0xff, 0xff, 0xde, 0x00));
            applyTextRes(alarmTypeText,R.string.alarm_type_warning);
            runOnUiThread(this::showCancelWarningLabel);
            AudioManager audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
            int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
            int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
            // The current alarm volume as a percentage of its maximum: 5 of 7 gives 71.43, stored
            // as 71 under the warning-volume key, both asynchronously and directly.
            double volumePct = (100.00 * currentVolume) / maxVolume;
            SafeSettings.getInstance().putSettingAsync(getString(R.string.safe_warning_volume),(int)volumePct);
            SafeSettings.getInstance().putIntSetting(getString(R.string.safe_warning_volume),(int)volumePct);
        } else {
            applyBackgroundColor(mainLayout, Color.argb(0xff, 0xff, 0x19, 0x00));
            applyTextRes(alarmTypeText, R.string.alarm_type_alarm);
            runOnUiThread(this::showCancelAlarmLabel);
            // A full alarm always stores 100 under the alarm-volume key.
            SafeSettings.getInstance().putSettingAsync(getString(R.string.safe_alarm_volume), 100);
            SafeSettings.getInstance().putIntSetting(getString(R.string.safe_alarm_volume),100);
        }

        String remainingTimeText = String.format("%02d:%02d", alarmMinutes, alarmSeconds);
        applyText(timerText, remainingTimeText);
        // The tag holds the bits already drawn. It is unset on the first call, so every active bit
        // counts as new.
        if (iconLayout.getTag() != null)
            alarmBitsOld = (Integer) iconLayout.getTag();
        // Only bits newly set since the last call add icons, in the fixed order 0x10, 0x100, 0x1,
        // 0x1000. Icons for bits that have cleared stay in the layout. Example: old 0x10 and new
        // 0x1010 adds only the 0x1000 icon.
        if (alarmBitsOld != alarmBits)
        {
            if (((alarmBits & 0x10) != 0) &&
                    ((alarmBitsOld & 0x10) == 0))
            {
                addIconView(iconLayout, createAlarmIcon(0x10));
            }

            if (((alarmBits & 0x100) != 0) &&
                    ((alarmBitsOld & 0x100) == 0))
            {
                addIconView(iconLayout, createAlarmIcon(0x100));
            }

            if (((alarmBits & 0x1) != 0) &&
                    ((alarmBitsOld & 0x1) == 0))
            {
                addIconView(iconLayout, createAlarmIcon(0x1));
            }

            if (((alarmBits & 0x1000) != 0) &&
                    ((alarmBitsOld & 0x1000) == 0))
            {
                addIconView(iconLayout, createAlarmIcon(0x1000));
            }

            // The tag is written on the UI thread, after the icon adds posted above.
            runOnUiThread(() -> setIconTag(alarmBits));
        }
    }

    /**
     * Hooks a subclass uses to follow the alert: onIntent on every start, onFinish on each finish
     * call and onDestroy at teardown.
     */
    protected interface AlertLifecycle {
        AlertLifecycle NO_OP = new AlertLifecycle() {
            @Override public void onFinish() {}
            @Override public void onIntent(Intent intent) {}
            @Override public void onDestroy() {}
        };

        void onFinish();
        void onIntent(Intent intent);
        void onDestroy();
    }

    /**
     * Called once in onCreate; the result replaces the no-op lifecycle.
     */
    protected abstract AlertLifecycle createLifecycle();

    private void showCancelWarningLabel() {
        cancelSlider.setText(getString(R.string.cancel_warning));
    }

    private void showCancelAlarmLabel() {
        cancelSlider.setText(getString(R.string.cancel_alarm));
    }

    private void setIconTag(int alarmBits) { iconLayout.setTag(alarmBits); }

    /**
     * Each helper sends its change to the UI thread, through runOnUiThread or the view's own
     * message queue, so showAlarm never changes these views directly.
     */
    void addIconView(LinearLayout iconLayout, LinearLayout alarmLayout) { runOnUiThread(() -> AlarmAlertActivity.addChildView(iconLayout, alarmLayout)); }
    void applyBackgroundColor(LinearLayout layout, int color) { runOnUiThread(() -> AlarmAlertActivity.setLayoutBackground(layout, color)); }
    void applyTextRes(TextView textView, int resourceId) { textView.post(() -> AlarmAlertActivity.setTextRes(textView, resourceId)); }
    void applyText(TextView textView, String text) { textView.post(() -> setTextValue(textView, text)); }
}
