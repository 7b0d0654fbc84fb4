/*
 * Runs a foreground service that keeps a safety state machine with five states: startup, monitor,
 * snooze, warning and alarm. Sensor and panic events from a local broadcast, panic short presses,
 * charger changes, snooze clicks, settings updates and remote cancels all become event ids and go
 * through handleEvent. The handler for the current safeState then changes state, turns monitoring
 * and the wake lock on or off, plays tones, schedules a delayed emergency call and sends the alarm
 * type, the bit-combined alarm id and a second count to the UI, the broadcaster and the
 * notification. A one-second tick counts a warning down to an alarm and counts an alarm's seconds
 * up.
 */
package com.welviro.SlnkSafe;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import common.EmergencyCallsContract;
import logging.Logger;

import com.cisco.emergency.R;

import java.lang.invoke.MethodHandles;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import utils.ImaUtils;

import app.mda.MdaClientManager;

import amie.events.AmieReporter;
import amie.events.JsonBundle;
import amie.events.MetricType;

import app.settings.core.DeviceUtils;
import app.settings.core.SafeSettings;

public class SlnkSafeService extends Service {

    /**
     * Simple name of this class, found at run time through the method-handle lookup. Every log
     * call in this class uses it as its tag.
     */
    private static final String className = MethodHandles.lookup().lookupClass().getSimpleName();

    /**
     * onCreate uses this id for the foreground notification, and onDestroy passes the same id to
     * cancelNotification.
     */
    static final int SLNK_SAFE_ALARM_NOTIFY_ID = 1474615;

    /**
     * update timer, used for updating the alert UI while in a warning or alarm
     */
    private Handler delayHandler;

    /**
     * panic short press timer
     */
    private Handler panicHandler;

    /**
     * Keep track of current state
     */
    private SafeState safeState = SafeState.STATE_STARTUP;

    /**
     * Keep track of alert countdown
     */
    private int countdownSeconds = 0;

    /**
     * Keep track of current alarm type
     */
    private int currentAlarmType = 0;
    /**
     * Keep track of panic short press count and timing
     */
    private static int panicPressCount = 0;
    /**
     * Both press fields are static, so the one-second press window is shared across service
     * instances in the process. After each completed pair of presses both are reset to 0.
     */
    private static long panicPressStartMs = 0;

    /**
     * Keep track of current alarm id
     */
    private int currentAlarmId = 0;

    /**
     * This field is public and static, so other code may read it. onCreate sets it to true and the
     * battery receiver rewrites it on each plug change. Every call to enableMonitoring is gated on
     * it or runs after a plug-out event.
     */
    public static boolean onBatteryPower = true;

    /**
     * Instance of the Native Code interface
     */
    private static NativeSafeSensors sensors = null;

    /**
     * Instance of the UI Alarm State change notifier
     */
    private static AlarmBroadcaster alertDisplay = null;

    private Context appContext;
    private PowerManager.WakeLock wakeLock;

    public static int snoozeSecondsLeft = 0;
    /**
     * updateToneSettings copies this from the silent panic alarm setting. When it is true, panic
     * alarms do not play the alarm tone and any emergency call is scheduled with no delay.
     */
    private static boolean alarmToneSuppressed = false;

    SafeSettings safeSettings;

    private NotificationHelper foregroundNotifier; // foreground notification

    /**
     * The event id comes in as a serializable extra, and a missing extra gives null, which is
     * dropped. Non-panic ids go straight to handleEvent, while the three panic ids must first pass
     * shouldHandlePanic. That method always returns false for the guide id, so a broadcast guide
     * event only shows the guide screen.
     */
    private BroadcastReceiver mEventChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            SlnkSafeConstants.eventId eventId =
                    (SlnkSafeConstants.eventId) intent.getSerializableExtra("updatedEventId");
            Logger.debug("SlnkSafe", className, "mEventChangeReceiver.onReceive", "event: " + eventId);
            if (eventId != null) {
                /* Panic events are only handled when the panic key settings allow them */
                if (eventId != SlnkSafeConstants.eventId.EVENT_ALARM_PANIC_LONG_PRESSED
                        && eventId != SlnkSafeConstants.eventId.EVENT_ALARM_PANIC_DOUBLE_SHORT_PRESSED
                        && eventId != SlnkSafeConstants.eventId.EVENT_ALARM_PANIC_GUIDE) {
                    handleEvent(eventId);
                } else if (shouldHandlePanic(eventId)) {
                    handleEvent(eventId);
                }
            }
        }
    };

    /**
     * The battery-changed broadcast is sticky, so registering for it in onCreate also delivers the
     * current plug state once, which corrects onBatteryPower soon after startup. AC and USB both
     * count as charger power and raise the same event.
     */
    public BroadcastReceiver batteryChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // -1 is the default when the extra is absent. That value, and any plug type other than
            // AC, USB or 0 (wireless, for example), takes the warning branch and leaves
            // onBatteryPower and the state unchanged.
            int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            if (plugged == BatteryManager.BATTERY_PLUGGED_AC) {
                Logger.debug("SlnkSafe", className, "batteryChangedReceiver", "on AC power");
                onBatteryPower = false;
                handleEvent(SlnkSafeConstants.eventId.EVENT_IN_CHARGER);
            } else if (plugged == BatteryManager.BATTERY_PLUGGED_USB) {
                Logger.debug("SlnkSafe", className, "batteryChangedReceiver", "on USB power");
                onBatteryPower = false;
                handleEvent(SlnkSafeConstants.eventId.EVENT_IN_CHARGER);
            } else if (plugged == 0) {
                Logger.debug("SlnkSafe", className, "batteryChangedReceiver", "on battery power");
                onBatteryPower = true;
                handleEvent(SlnkSafeConstants.eventId.EVENT_OUT_CHARGER);
            } else {
                Logger.warning("SlnkSafe", className, "batteryChangedReceiver", "unknown battery power status");
            }
        }
    };

    /**
     * Takes remote commands. onCreate registers this receiver with a broadcast permission, so only
     * senders that hold that permission can reach it. Only the remote cancel event does anything,
     * and it follows the same path as a cancel from the alert screen.
     */
    protected class WebApiReceiver extends BroadcastReceiver {
        private final String tag = MethodHandles.lookup().lookupClass().getSimpleName();

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Logger.verbose("SlnkSafe", tag, "onReceive", "Entry with " + action);
            // Calling equalsIgnoreCase on the literal means a null action simply fails the test
            // instead of throwing.
            if ("com.cisco.intent.action.WEB_API_UPDATE".equalsIgnoreCase(action)) {
                final String event = intent.getStringExtra("com.cisco.intent.extra.EVENT");
                // An empty or missing event is rejected here because a switch on a null String
                // throws.
                if (TextUtils.isEmpty(event)) {
                    Logger.warning("SlnkSafe", tag, "onReceive", "Ignoring empty event!");
                    return;
                }
                switch (event) {
                    case "REMOTE_CANCEL_SAFE_ALERT":
                        cancelAlarmFromUser();
                        break;
                    default:
                        Logger.warning("SlnkSafe", tag, "onReceive", "Ignoring unhandled event!");
                        break;
                }
                return;
            }
            Logger.warning("SlnkSafe", tag, "onReceive", "Ignoring unhandled action");
        }
    }

    // Schedule an alert update while in an alert state
    private void scheduleStateTick() {
        //Post event with delay
        delayHandler.postDelayed(stateTickRunnable, 1000L);
    }

    // Remove any pending state ticks
    private void cancelStateTick() {
        //Remove event from queue
        delayHandler.removeCallbacks(stateTickRunnable);
    }

    /**
     * Counts the snooze period down. Each tick stores the remaining whole seconds and refreshes
     * the snoozing notification. When it finishes it raises EVENT_USER_SNOOZE_TIMEOUT, which
     * handleSnoozeState treats the same as a second snooze click.
     */
    private class SnoozeTimer extends CountDownTimer {
        private SnoozeTimer(long millis, long interval){
            super(millis, interval);
        }

        @Override
        public void onFinish() {
            Logger.debug("SlnkSafe", className, "onFinish", "SnoozeTimeout completed");
            handleEvent(SlnkSafeConstants.eventId.EVENT_USER_SNOOZE_TIMEOUT);
        }

        @Override
        public void onTick(long millis) {
            // Integer division truncates. With 299,600 ms left, the snoozing notification shows
            // 299 seconds.
            snoozeSecondsLeft = (int)(millis / 1000L);
            notifyUserState(NotificationType.NOTIFY_SNOOZING);
        }
    }

    private SnoozeTimer snoozeTimer;

    /**
     * The setting is in seconds, so a 300 s snooze becomes a 300,000 ms countdown that ticks every
     * 1,000 ms. handleMonitorState only calls this when the setting is above 0.
     */
    private void startSnoozeTimer() {
        int snoozeTimeout = safeSettings.getSnoozeTimeout();
        snoozeTimer = new SnoozeTimer(snoozeTimeout * 1000, 1000L);
        Logger.debug("SlnkSafe", className, "startSnoozeTimer", "Starting countdowntimer for snooze timeout: " + snoozeTimeout);
        snoozeTimer.start();
    }

    /**
     * Does nothing if no snooze timer was ever created. The field keeps the cancelled timer
     * afterwards.
     */
    private void stopSnoozeTimer() {
        if (snoozeTimer != null) {
            Logger.debug("SlnkSafe", className, "stopSnoozeTimer", "Canceling countdowntimer");
            snoozeTimer.cancel();
        }
    }

    /**
     * Turns the sensors on and holds the partial wake lock so the CPU keeps running with the
     * screen off. The isHeld check matters because platform wake locks are reference counted by
     * default, so a second acquire would need a second release.
     */
    private void enableMonitoring() {
        sensors.AccelEnable();
        if (wakeLock != null) {
            if (!wakeLock.isHeld()) wakeLock.acquire();
        }
    }

    /**
     * The isHeld check keeps a release without a matching acquire from throwing an under-locked
     * error. Without it, a settings update while on a charger would fail here.
     */
    private void disableMonitoring() {
        sensors.AccelDisable();
        if (wakeLock != null) {
            if (wakeLock.isHeld()) wakeLock.release();
        }
    }

    // True if the Safe alarm is enabled and at least one sensor is enabled
    private boolean hasActiveSensors() {
        // A sensitivity of 0 means that sensor is off. For example, running 0, no-move 3 and
        // not-vertical 0 gives true as long as Safe is enabled.
        return safeSettings.isSafeEnabled() &&
                (safeSettings.getRunningSensitivity() > 0 ||
                        safeSettings.getNoMoveSensitivity() > 0 ||
                        safeSettings.getNotVerticalSensitivity() > 0);
    }

    /**
     * Sends the stored sensor settings to the sensors and puts the machine in monitor state. The
     * result tells applySettingsAndNotify whether the service has any work to do. It returns false
     * only when no sensor is active and the panic key is disabled, and in that case safeState is
     * left unchanged.
     */
    private boolean applySafeSettings() {
        /*
         * Only set the alarm sensor settings if one or more sensors is enabled and the Safe alarm is not
         * disabled.
         */
        boolean sensorsActive = false;
        boolean running = false;

        sensorsActive = (safeSettings.isSafeEnabled() &&
                (safeSettings.getRunningSensitivity() > 0 ||
                        safeSettings.getNoMoveSensitivity() > 0 ||
                        safeSettings.getNotVerticalSensitivity() > 0));

        if (sensorsActive) {
            running = true;
            /*
             * If we are on battery power, then start the sensors, otherwise just save the settings.
             */
            if (onBatteryPower) {
                enableMonitoring();
            }

            safeState = SafeState.STATE_MONITOR;
            sensors.AccelSettings(
                    safeSettings.getRunningSensitivity(), safeSettings.getRunningTimeout(),
                    safeSettings.getNoMoveSensitivity(), safeSettings.getNoMoveTimeout(),
                    safeSettings.getNotVerticalSensitivity(), safeSettings.getNotVerticalTimeout());
        }

        /* Even if we have all sensors disabled, return true if the key press is enabled */
        if (isPanicEnabled()) {
            // With only the panic key enabled, the state becomes monitor but monitoring is never
            // enabled, so only panic events can start an alarm.
            running = true;
            safeState = SafeState.STATE_MONITOR;
        }

        return running;
    }

    /**
     * Turns short presses into a double-press panic. Two presses within one second of the first
     * raise EVENT_ALARM_PANIC_DOUBLE_SHORT_PRESSED. A lone press leaves the guide runnable to fire
     * one second later. Example: presses at 0 and 400 ms remove the guide and raise the panic.
     * Presses at 0 and 1500 ms let the guide fire at 1000 ms, and the second press opens a new
     * window of its own.
     */
    private void handlePanicShortPress() {
        Logger.debug("SlnkSafe", className, "panicAndroidShortPressHandlerButton",
                "PANIC SHORT KEY WAS PRESSED  cnt:" + panicPressCount + " mKeyPanicShortPressStartMs:" + panicPressStartMs);

        /* Check to see if this is the first press, or if too much time has passed */
        long now = System.currentTimeMillis();
        // A start time of 0 means the first press ever, or the first after a completed pair,
        // always opens a new window, because now minus 0 is far above 1000.
        if ((now - panicPressStartMs) > 1000L) {
            panicHandler.postDelayed(panicGuideRunnable, 1000L); // start a delay for the panic guide
            panicPressCount = 0;
            panicPressStartMs = now;
        }

        if (++panicPressCount == 2) {
            // This test is strict. If two presses are exactly 1000 ms apart, the window is not
            // reopened but this test fails, so the pair is dropped, the counts reset and the guide
            // runnable is left to fire.
            if ((now - panicPressStartMs) < 1000L) {
                panicHandler.removeCallbacks(panicGuideRunnable); // remove the panic guide delay
                SlnkSafeConstants.eventId eventId = SlnkSafeConstants.eventId.EVENT_ALARM_PANIC_DOUBLE_SHORT_PRESSED;
                if (shouldHandlePanic(eventId)) {
                    handleEvent(eventId);
                }
            }
            /* Reset the press count */
            panicPressCount = 0;
            panicPressStartMs = 0;
        }
    }

    /**
     * Every rejected panic event and every guide event in shouldHandlePanic calls this. The
     * message goes to SlnkSafePanicGuideActivity as EXTRA_TEXT.
     */
    private void showPanicGuide(String message) {
        Intent panicGuideIntent = new Intent(this, SlnkSafePanicGuideActivity.class);
        panicGuideIntent.putExtra(Intent.EXTRA_TEXT, message);
        // A service context has no task of its own, so starting an activity from it needs
        // FLAG_ACTIVITY_NEW_TASK.
        panicGuideIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(panicGuideIntent);
    }

    /**
     * The first short press posts this on panicHandler, and a timely second press removes it. It
     * calls shouldHandlePanic only to show the guide text and ignores the false result.
     */
    private class PanicGuideRunnable implements Runnable {
        @Override
        public void run() {
            shouldHandlePanic(SlnkSafeConstants.eventId.EVENT_ALARM_PANIC_GUIDE);
        }
    }

    /**
     * This registers through appContext, which onCreate sets to the service itself. That is why
     * onDestroy can unregister it directly on the service.
     */
    private void registerBatteryReceiver() {
        IntentFilter batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        appContext.registerReceiver(batteryChangedReceiver, batteryFilter);
    }

    /**
     * Accepts null because onDestroy passes both players whether or not a tone was ever
     * configured.
     */
    private void releasePlayer(AlarmTonePlayer alarmTonePlayer) {
        if (alarmTonePlayer != null) {
            alarmTonePlayer.stop();
            alarmTonePlayer.release();
        }
    }

    /**
     * Runs once a second on delayHandler while an alert is showing. Type 1 counts down and raises
     * EVENT_UI_WARNING_TIMEOUT at 0, and type 2 counts seconds up with no end. Any other type ends
     * the chain because nothing reschedules it. Example: a 30 s warning shows 29, 28 and so on,
     * and the timeout fires on the 30th tick.
     */
    private class StateTickRunnable implements Runnable{
        @Override
        public void run() {
            if (currentAlarmType == 1) {
                /* Decrement the delay timer */
                if (countdownSeconds > 0) countdownSeconds--;
                // A warning timeout of 0 is never decremented, so it fires on the first tick, one
                // second after the warning starts.
                if (countdownSeconds == 0) {
                    handleEvent(SlnkSafeConstants.eventId.EVENT_UI_WARNING_TIMEOUT);
                } else {
                    updateUi();
                    scheduleStateTick();
                }
            } else if (currentAlarmType == 2){
                // In alarm state the same field holds elapsed seconds. FC_ENTER_ALARM resets it to
                // 0, so the UI sees 1, 2, 3 and so on.
                countdownSeconds++;
                updateUi();
                scheduleStateTick();
            }
        }
    }

    /**
     * There is one instance of each runnable, so removeCallbacks in cancelStateTick and
     * handlePanicShortPress removes exactly the runnable that was posted.
     */
    private PanicGuideRunnable panicGuideRunnable = new PanicGuideRunnable();

    private StateTickRunnable stateTickRunnable = new StateTickRunnable();

    /**
     * The AlertActivity registers itself, and a reference is saved here.
     * uiCallback.onAlertUpdate() will be called to update the user interface
     * to reflect alerts.
     */
    public interface UiCallback {
        /**
         * called when alerts change
         */
        void onAlertUpdate(int  alertType, int alertId, int timeout);
    }

    /**
     * Set while an alert screen is registered. When it is null, updateUi launches an alert
     * activity instead of calling back.
     */
    private UiCallback uiCallback;

    /**
     * The parameter type is AlarmAlertActivity, so that class must implement UiCallback.
     * clearUiCallback undoes this, and later updates then launch an activity instead.
     */
    public void setUiCallback(AlarmAlertActivity notifier) {
        uiCallback = notifier;
    }

    public void finishService() {
        stopSelf();
    }

    public void clearUiCallback() {
        uiCallback = null;
    }

    /**
     * Only the warning and alarm handlers act on this event. The other states log it as
     * unsupported.
     */
    public void cancelAlarmFromUser() {
        handleEvent(SlnkSafeConstants.eventId.EVENT_UI_ALARM_USER_CANCEL);
    }

    /**
     * Binder that hands out this service instance to local clients.
     */
    public class LocalBinder extends Binder {
        /**
         * This method is package-private, so only classes in this package can get the live service
         * instance through the binder.
         */
        SlnkSafeService getService() {
            return SlnkSafeService.this;
        }
    }

    private final IBinder binder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) { return binder; }

    /**
     * Receivers registered below can deliver events straight into handleEvent. That is why
     * sensors, alertDisplay and both handlers are created before the first registration.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Logger.verbose("SlnkSafe", className, "onCreate", "");
        appContext = this;
        // Assumes battery power until the sticky battery broadcast says otherwise. On a charger,
        // monitoring therefore starts and is then turned off when EVENT_IN_CHARGER arrives.
        onBatteryPower = true;

        LocalBroadcastManager.getInstance(this).registerReceiver(mEventChangeReceiver,
                new IntentFilter("com.welviro.slnksafe.SlnkSafeService.ACTION_EVENT_CHANGE"));

        // The previous default handler is saved so handleUncaughtException can pass exceptions on
        // to it and onDestroy can put it back.
        previousExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(exceptionHandler);

        foregroundNotifier = new NotificationHelper(appContext);
        Notification notification = foregroundNotifier.buildNotification(getResources().getString(R.string.app_name), "slnk_sip_status_channel", R.drawable.ic_launcher).build();
        // Calling startForeground during onCreate makes the service a foreground service from its
        // first moments.
        startForeground(SLNK_SAFE_ALARM_NOTIFY_ID, notification);

        safeSettings = SafeSettings.getInstance();

        sensors = new NativeSafeSensors();
        sensors.SafeAccelAlarmNotify("");
        sensors.SafeAccelStatusNotify("");
        sensors.SafeKeyPanicNotify("");

        // sensors and alertDisplay are static, so each new service replaces the instances an
        // earlier one left behind.
        alertDisplay = new AlarmBroadcaster(new ServiceAlarmAdapter(this), appContext);

        /* Initialize the handler used for delayed UI update */
        delayHandler = new Handler();
        panicHandler = new Handler();

        // Register for the Battery Changed intent
        registerBatteryReceiver();

        panicReceiver = new PanicButtonReceiver();
        IntentFilter filter = new IntentFilter("com.apollo.intent.action.PANIC_BUTTON");
        // onDestroy unregisters this receiver and then sets the field to null.
        registerReceiver(panicReceiver, filter);

        webApiReceiver = new WebApiReceiver();
        IntentFilter webApiFilter = new IntentFilter("com.cisco.intent.action.WEB_API_UPDATE");
        // The Handler is created here on the main thread, so onReceive runs there, on the same
        // thread as every other caller of handleEvent.
        registerReceiver(webApiReceiver,
                webApiFilter,
                "cisco.permission.THIRD_PARTY_APP_UPDATE",
                new Handler());
        PowerManager powerMgr = (PowerManager)getSystemService(Context.POWER_SERVICE);
        // This partial wake lock is only acquired and released through enableMonitoring and
        // disableMonitoring.
        wakeLock = powerMgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SlnkSafe:SlnkSafeLock");
        // Applied once the wake lock, handlers and broadcaster exist, so monitoring starts with them.
        applySettingsAndNotify();
        Context context = getApplicationContext();
        // The MdaClientManager connection is opened only when ImaUtils.isImaInstalled returns
        // true. Otherwise startup continues without it.
        if (ImaUtils.isImaInstalled(context)) {
            Logger.info("SlnkSafe", className, "onCreate", "IMA is installed, initiating connection to MdaIdentityService");
            MdaClientManager mdaClientManager = MdaClientManager.getInstance(context);
            mdaClientManager.connect();
        } else {
            Logger.info("SlnkSafe", className, "onCreate", "IMA is not installed, skipping connection to MdaIdentityService");
        }
    }

    /**
     * Undoes onCreate in this order: receivers, monitoring and wake lock, notification, pending
     * ticks, the snooze and emergency-call timers, the players, then the local receiver and the
     * exception handler.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.debug("SlnkSafe", className, "onDestroy", "");
        unregisterReceiver(batteryChangedReceiver);
        // Releases the wake lock if monitoring was holding it.
        disableMonitoring();
        if (panicReceiver != null) {
            unregisterReceiver(panicReceiver);
            panicReceiver = null;
        }
        if (webApiReceiver != null) {
            unregisterReceiver(webApiReceiver);
            webApiReceiver = null;
        }
        Logger.debug("SlnkSafe", className, "onDestroy", "canceling Safe notification");
        foregroundNotifier.cancelNotification(SLNK_SAFE_ALARM_NOTIFY_ID);

        cancelStateTick();
        stopSnoozeTimer();
        cancelEmergencyCallTimer();
        releasePlayer(alarmTonePlayer);
        releasePlayer(warningTonePlayer);

        LocalBroadcastManager.getInstance(this).unregisterReceiver(mEventChangeReceiver);
        // The saved handler is restored only if ours is still installed, so a handler that other
        // code installed later is not overwritten.
        if (Thread.getDefaultUncaughtExceptionHandler() == exceptionHandler) {
            Thread.setDefaultUncaughtExceptionHandler(previousExceptionHandler);
        }
        Logger.debug("SlnkSafe", className, "onDestroy", "onDestroy finished");
    }

    /**
     * START_STICKY lets the system recreate the service after it is killed. The restart arrives
     * with a null intent, which is treated as startup.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startid) {
        super.onStartCommand(intent, flags, startid);
        if (intent == null) {
            Logger.debug("SlnkSafe", className, "onStartCommand", "intent is null");
            handleEvent(SlnkSafeConstants.eventId.EVENT_STARTUP);
            return START_STICKY;
        }

        String action = intent.getAction();
        // An intent without an action is logged and ignored, with no event raised.
        if (action == null) {
            Logger.error("SlnkSafe", className, "onStartCommand", "action is null");
            return START_STICKY;
        }

        Logger.debug("SlnkSafe", className, "onStartCommand", "got action:" + action);
        if (action.equals("com.welviro.slnksafe.SlnkSafeService.START_SAFE_SERVICE")){
            handleEvent(SlnkSafeConstants.eventId.EVENT_STARTUP);
        } else if (action.equals("com.welviro.slnksafe.SlnkSafeService.UPDATE_SETTINGS")){
            handleEvent(SlnkSafeConstants.eventId.EVENT_UPDATE_SETTINGS);
        } else if (action.equals("com.welviro.slnksafe.SlnkSafeService.SNOOZE_CLICK")){
            handleEvent(SlnkSafeConstants.eventId.EVENT_SNOOZE_ACTIVATED);
        } else if (action.equals("com.welviro.slnksafe.SlnkSafeService.PANIC_LONG_PRESSED")) {
            SlnkSafeConstants.eventId eventId = SlnkSafeConstants.eventId.EVENT_ALARM_PANIC_LONG_PRESSED;
            if (shouldHandlePanic(eventId)) {
                handleEvent(eventId);
            }
        } else if (action.equals("com.welviro.slnksafe.SlnkSafeService.PANIC_SHORT_PRESSED")) {
            handlePanicShortPress();
        } else if (!action.equals("com.welviro.slnksafe.SlnkSafeService")) {
            Logger.warning("SlnkSafe", className, "onStartCommand", "Unsupported action:" + action);
        }
        return START_STICKY;
    }

    /**
     * Runs on whichever thread threw. It logs the throwable with its full stack and stops the
     * service before passing the exception on.
     */
    private void handleUncaughtException(Thread thread, Throwable e) {
        Logger.warning("SlnkSafe", className, "uncaughtException", e.toString() + " "
                + Arrays.toString(e.getStackTrace()));
        finishService();
        // The handler that was in place before handles the crash as it would have without this one.
        if (previousExceptionHandler != null) {
            previousExceptionHandler.uncaughtException(thread, e);
        }
    }

    private Thread.UncaughtExceptionHandler previousExceptionHandler = null;
    private final Thread.UncaughtExceptionHandler exceptionHandler =
            (thread, ex) -> SlnkSafeService.this.handleUncaughtException(thread, ex);

    private AlarmTonePlayer alarmTonePlayer = null;
    private AlarmTonePlayer warningTonePlayer = null;
    /**
     * Holds the pending emergency call, if any. Each Timer runs its task on its own background
     * thread, not the main thread.
     */
    private Timer emergencyCallTimer = null;
    /**
     * The last applied tone strings. updateToneSettings compares the new settings with these to
     * decide whether a player must be rebuilt.
     */
    private String warningTone = null;
    private String alarmTone = null;

    /**
     * Brings the silent-alarm flag and both tone players in line with the settings. A player is
     * rebuilt only when its tone string has changed, and torn down when the new tone is empty.
     * Example: if the warning tone is unchanged and the alarm tone goes from A to B, the warning
     * player is kept, and the alarm player is released and recreated for B.
     */
    private void updateToneSettings() {
        Logger.verbose("SlnkSafe", className, "getUpdatedSafeSettings", "Entry ");

        alarmToneSuppressed = safeSettings.isPanicSilentAlarm();

        String currentWarningTone = warningTone;
        String newWarningTone = safeSettings.getWarningTone();

        boolean alarmToneChanged = false;
        boolean warningToneChanged = false;

        // Set new warning tone
        if (!safeSettings.isToneEmpty(newWarningTone)) {
            // A previous null tone counts as a change, so the first non-empty tone after startup
            // or after clearing always builds a player.
            warningToneChanged = !newWarningTone.equals(currentWarningTone);
            Logger.verbose("SlnkSafe", className, "getUpdatedSafeSettings",
                    "Current warning tone = " + currentWarningTone +
                            ", new warning tone = " + newWarningTone +
                            ", warning tone changed = " + warningToneChanged);
            warningTone = warningToneChanged ? newWarningTone: currentWarningTone;
        } else {
            // Set current warning tone and warning tone player to null
            warningTone = null;
            releasePlayer(warningTonePlayer);
            warningTonePlayer = null;
            Logger.verbose("SlnkSafe", className,"getUpdatedSafeSettings", "mWarningTonePlayer cleared");
        }

        String currentAlarmTone = alarmTone;
        String newAlarmTone = safeSettings.getAlarmTone();

        if (!safeSettings.isToneEmpty(newAlarmTone)) {
            alarmToneChanged = !newAlarmTone.equals(currentAlarmTone);
            Logger.verbose("SlnkSafe", className, "getUpdatedSafeSettings",
                    "Current alarm tone = " + currentAlarmTone +
                            ", new alarm tone = " + newAlarmTone +
                            ", alarm tone changed = " + alarmToneChanged);
            alarmTone = alarmToneChanged ? newAlarmTone: currentAlarmTone;
        } else {
            // Set current alarm tone and alarm player to null
            alarmTone = null;
            releasePlayer(alarmTonePlayer);
            alarmTonePlayer = null;
            Logger.verbose("SlnkSafe", className, "getUpdatedSafeSettings", "mAlarmTonePlayer cleared");
        }

        // If there is a new alarm tone URI
        if (alarmToneChanged) {
            // If there is no existing tone, but there is a new tone
            if (alarmTonePlayer == null) {
                // A new tone is being set, could be taken from clear state
                Logger.verbose("SlnkSafe", className, "getUpdatedSafeSettings",
                        "mAlarmTonePlayer is null, mAlarmToneUri is non-null, creating new mAlarmTonePlayer");
            } else {
                releasePlayer(alarmTonePlayer);
                Logger.verbose("SlnkSafe", className,"getUpdatedSafeSettings",
                        "mAlarmTonePlayer is non-null, mAlarmToneUri is non-null, alarm tone changed, releasing old mAlarmTonePlayer, creating new mAlarmTonePlayer");
            }
            // The tone string is parsed as a URI, and the platform default alarm URI is passed
            // along with it.
            alarmTonePlayer = new AlarmTonePlayer(appContext,
                    Uri.parse(alarmTone), RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM),
                    true, true);
        }
        Logger.verbose("SlnkSafe", className, "getUpdatedSafeSettings", "mAlarmTonePlayer is " + ((alarmTonePlayer == null) ? "" : "non-") + "null");
        if (warningToneChanged) {
            if (warningTonePlayer == null) {
                // A new tone is being set, could be taken from clear state
                Logger.verbose("SlnkSafe", className, "getUpdatedSafeSettings",
                        "mWarningTonePlayer is null, mWarningToneUri is non-null, creating new mWarningTonePlayer");
            } else {
                releasePlayer(warningTonePlayer);
                Logger.verbose("SlnkSafe", className,"getUpdatedSafeSettings",
                        "mWarningTonePlayer is non-null, mWarningToneUri is non-null, warning tone changed, releasing old mWarningTonePlayer, creating new mWarningTonePlayer");
            }
            // The warning player gets the default notification URI instead, and its last flag
            // differs from the alarm player's.
            warningTonePlayer = new AlarmTonePlayer(appContext,
                    Uri.parse(warningTone), RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                    true, false);
        }
        Logger.verbose("SlnkSafe", className,"getUpdatedSafeSettings", "mWarningTonePlayer is " + ((warningTonePlayer == null) ? "" : "non-") + "null");
    }

    /**
     * Decides whether a panic event may start an alarm under the panic-key setting, and shows the
     * guide screen whenever it refuses. Disabled rejects every panic event, and both-keys mode
     * accepts long and double presses. Long or double mode accepts only its own press. Example: in
     * double mode a long press shows the double-short-press text and returns false. The guide
     * event always returns false.
     */
    private boolean shouldHandlePanic(SlnkSafeConstants.eventId eventId) {
        Resources res = appContext.getResources();
        if (safeSettings.getPanicButton() ==
                PanicState.PANIC_DISABLED) {

            /* Show a panic key disabled warning message */
            showPanicGuide(res.getString(R.string.panic_disabled_text));
            return false;
        }
        if ( eventId == SlnkSafeConstants.eventId.EVENT_ALARM_PANIC_LONG_PRESSED ||
                eventId == SlnkSafeConstants.eventId.EVENT_ALARM_PANIC_DOUBLE_SHORT_PRESSED) {

            /* "Press both" allows either long press or short press */
            if (safeSettings.getPanicButton() ==
                    PanicState.PANIC_KEY_BOTH) {

                return true;
            } else if ((eventId == SlnkSafeConstants.eventId.EVENT_ALARM_PANIC_LONG_PRESSED &&
                    safeSettings.getPanicButton() ==
                                    PanicState.PANIC_KEY_LONG) ||
                    (eventId == SlnkSafeConstants.eventId.EVENT_ALARM_PANIC_DOUBLE_SHORT_PRESSED &&
                            safeSettings.getPanicButton() ==
                                    PanicState.PANIC_KEY_DOUBLE)) {
                return true;
            } else {
                /* Show a panic long press warning message */
                showPanicGuide(
                        eventId == SlnkSafeConstants.eventId.EVENT_ALARM_PANIC_LONG_PRESSED
                                ? res.getString(R.string.panic_doubleshortpress_text)
                                : res.getString(R.string.panic_longpress_text)
                );
                return false;
            }
        } else if (eventId == SlnkSafeConstants.eventId.EVENT_ALARM_PANIC_GUIDE) {

            /* Show a panic guide warning message from short press timeout */
            if (safeSettings.getPanicButton() ==
                    PanicState.PANIC_KEY_BOTH) {
                showPanicGuide(res.getString(R.string.panic_both_text));
            } else if (safeSettings.getPanicButton() ==
                    PanicState.PANIC_KEY_LONG) {
                showPanicGuide(res.getString(R.string.panic_longpress_text));
            } else if (safeSettings.getPanicButton() ==
                    PanicState.PANIC_KEY_DOUBLE) {
                showPanicGuide(res.getString(R.string.panic_doubleshortpress_text));
            }
            return false;
        }
        // Any other event also gets false. The callers in this class only send panic ids here.
        return false;
    }

    // Updates the current alarm type, id and countdown, broadcasts the alarm state and refreshes the UI
    private void updateAlarmState(FallEvent event, int type, int id) {
        // The caller's type is stored here, but FC_ENTER_WARNING, FC_ENTER_ALARM and FC_EXIT
        // overwrite it. Only FC_UPDATE keeps the type argument.
        currentAlarmType = type;
        switch (event) {

            case FC_ENTER_WARNING:
                /* Update and start count down timer from when entering a warning state */
                currentAlarmType = 1;
                // The countdown is reset before scheduleStateTick, so the first tick decrements
                // the new value.
                countdownSeconds = safeSettings.getWarningStateTimeout();
                // A warning assigns the id instead of OR-ing it, which drops the bits of any
                // earlier alert.
                currentAlarmId = id;
                scheduleStateTick();
                alertDisplay.sendAlarm(currentAlarmType, currentAlarmId);
                break;
            case FC_ENTER_ALARM:
                /* Entering an alarm state, set the current alarm type to alarm */
                currentAlarmType = 2;
                countdownSeconds = 0;
                // OR keeps the bits gathered during the warning. A no-move warning (1) that times
                // out enters the alarm with id 1, and a panic press during it gives 1 | 4096 =
                // 4097.
                currentAlarmId |= id;
                scheduleStateTick();
                alertDisplay.sendAlarm(currentAlarmType, currentAlarmId);
                break;
            // Later triggers add bits without restarting the countdown. For example, a running
            // event (16) during a not-vertical warning (256) makes the id 272.
            case FC_UPDATE:
                /* Still in an alarm state, just update UI with current alarm info */
                currentAlarmId |= id;
                if ((currentAlarmType == 2) ||
                        (currentAlarmType == 1)) {
                    alertDisplay.sendAlarm(currentAlarmType, currentAlarmId);
                }
                break;
            // Zeroing the id here lets the next warning or alarm start from an empty bit set.
            case FC_EXIT:
                /* Leaving alarm state, reset the current alarm type to 0 */
                currentAlarmType = 0;
                currentAlarmId = 0;
                cancelStateTick();
                alertDisplay.sendAlarm(currentAlarmType, currentAlarmId);
                break;
            default:
                Logger.warning("SlnkSafe", className, "updateUIAndSlnkXMLServer", "unsupported FC Event Id: " + event);
                break;
        }
        // This runs for every event, FC_EXIT included, so the UI also learns when an alert has
        // ended.
        updateUi();
    }

    private void updateUi() {
        /**
         * Update UI
         * - If the application is attached, it will register for notification of changes
         * - If the UI is not attached, we will need to update it
         */
        if (uiCallback == null) {
            Logger.debug("SlnkSafe", className, "UINotifyAlarms", "updateUI: callback:NULL  mCurrentAlarmType:" +
                    currentAlarmType + "  mCurrentAlarmId:" + currentAlarmId + "  numSeconds:" + countdownSeconds);
            // While no callback is registered, every update launches the alert activity again,
            // including each one-second tick.
            launchAlertActivity();
        } else {
            notifyUiCallback();
        }
    }

    /**
     * Picks the activity by lock-task state. If ImaUtils.isImaInstalled is true and the device is
     * locked into a task, ImdaCriticalAlertActivity is launched through its builder. Otherwise
     * SlnkSafeAlertActivityUnlocked receives the type, id and seconds as param1, param2 and
     * param3.
     */
    private void launchAlertActivity() {
        Context ctx = getApplicationContext();
        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        // create and attach to the dialog if the app is in lock task mode
        if (ImaUtils.isImaInstalled(ctx) && am != null && am.getLockTaskModeState() == ActivityManager.LOCK_TASK_MODE_LOCKED) {
            // A failed launch is logged and swallowed, so the state machine and the tick chain
            // keep running.
            try {
                ImdaCriticalAlertActivity.AlertIntentBuilder builder = new ImdaCriticalAlertActivity.AlertIntentBuilder()
                        .setAlarmId(currentAlarmId)
                        .setAlarmType(currentAlarmType)
                        .setCountdownSeconds(countdownSeconds);
                ImdaCriticalAlertActivity.launch(this, builder);
            } catch (Exception e) {
                e.printStackTrace();
                Logger.warning("SlnkSafe", className, "UINotifyAlarmsIntent",
                        "Error launching alertUiActivity for updateUI! " + e.toString()
                                + " " + Arrays.toString(e.getStackTrace()));
            }
        } else {
            startActivity(new Intent(ctx, SlnkSafeAlertActivityUnlocked.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra("param1",currentAlarmType)
                    .putExtra("param2",currentAlarmId)
                    .putExtra("param3",countdownSeconds)
            );
        }
    }

    /**
     * Arms a call only when emergency dialing is on and DeviceUtils accepts the number. The delay
     * is the panic timeout in seconds, or zero when the silent panic alarm is set, so a 15 s
     * timeout schedules the task 15,000 ms out. When it fires, it checks the emergency-calls
     * provider, dials unless an emergency call is already active, and stops the alarm tone.
     */
    private void scheduleEmergencyCall() {
        if (safeSettings.isEmergencyDialEnabled() &&
                !DeviceUtils.isInvalidNumber(safeSettings.getEmergencyDialNumber())) {
            /*
             * Make an emergency phone call (after the configured delay has passed)
             */
            emergencyCallTimer = new Timer();
            TimerTask emergencyCallTask = new TimerTask() {
                @Override
                public void run() {
                    // Clearing the field first tells cancelEmergencyCallTimer that this timer has
                    // already fired.
                    emergencyCallTimer = null;

                    Cursor cursor = appContext.getContentResolver().query(
                            EmergencyCallsContract.CONTENT_URI, new String[]{}, EmergencyCallsContract.SELECTION,
                            null, null);
                    boolean isEmulatedCallEmergency = false;
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            while (!cursor.isAfterLast()) {
                                // The scan stops at the first row whose isEmergency column is
                                // non-zero. If that column is missing, getColumnIndexOrThrow
                                // throws.
                                int i = cursor.getColumnIndexOrThrow("isEmergency");
                                boolean isCallEmergency = cursor.getInt(i) != 0;
                                if (isCallEmergency) {
                                    isEmulatedCallEmergency = true;
                                    break;
                                }
                                cursor.moveToNext();
                            }
                        }
                        cursor.close();
                    }
                    if (isEmulatedCallEmergency) {
                        Logger.debug("SlnkSafe", className, "makeEmergencyCall", "Emergency call already present");
                        return;
                    }
                    // EmergencyCaller gets an empty callback, so no call result comes back into
                    // the state machine.
                    EmergencyCaller eCaller = new EmergencyCaller(new EmergencyCaller.CallCallback() {
                    }, safeSettings.getEmergencyDialNumber());
                    eCaller.makeCall(appContext, safeSettings.getEmergencyDialNumber(), safeSettings.isForceSpeakerEnabled());
                    // The alarm tone is stopped here on the Timer thread, not the main thread,
                    // once the call has been placed.
                    if (alarmTonePlayer != null) {
                        alarmTonePlayer.stop();
                    }
                }
            };
            int timeout = SafeSettings.getInstance().getPanicTimeout();
            if (alarmToneSuppressed) {
                timeout = 0;
            }
            Logger.debug("SlnkSafe", className, "SlnkSafeEmergencyCall", "Timeout:" + timeout);
            // Timer delays are in milliseconds, which is why the seconds value is multiplied by
            // 1000.
            emergencyCallTimer.schedule(emergencyCallTask, timeout * 1000);
        }
    }

    private void cancelEmergencyCallTimer() {
        // Read once: the timer's own task clears the field from the timer thread.
        Timer timer = emergencyCallTimer;
        if (timer != null) {
            Logger.debug("SlnkSafe", className, "SlnkSafeEmergencyCall", "emergencyCallTimer cancle");
            timer.cancel();
            emergencyCallTimer = null;
        }
    }

    /**
     * The null check lets callers reach this after clearUiCallback without checking first.
     */
    private void notifyUiCallback() {
        if (uiCallback == null) return;
        /* Pass the current alarm state back to the callback so it can be displayed on the alert screen */
        uiCallback.onAlertUpdate(currentAlarmType, currentAlarmId, countdownSeconds);
    }

    /**
     * Updates the status notification through the SafeNotification singleton, always passing the
     * current alarm id along with the type.
     */
    private void notifyUserState(NotificationType type) {
        SafeNotification notification = SafeNotification.getInstance();
        notification.updateNotification(type, currentAlarmId);
    }

    /**
     * Alarm state. Only a cancel from the user or remotely returns to monitor, and a settings
     * update ends the alert and reapplies settings. Sensor and panic events only add their bits to
     * the id through FC_UPDATE, without restarting the tone or the call. Plugging into a charger
     * only turns monitoring off.
     */
    private void handleAlarmState(SlnkSafeConstants.eventId eventId) {
        switch (eventId) {
            case EVENT_UI_ALARM_USER_CANCEL:
                Logger.verbose("SlnkSafe", className, "doStateAlarm", "Alarm canceled");
                safeState = SafeState.STATE_MONITOR;
                if (alarmTonePlayer != null) {
                    alarmTonePlayer.stop();
                }
                cancelEmergencyCallTimer();
                updateAlarmState(FallEvent.FC_EXIT, 0, 0);
                // AccelRestart runs only when monitoring would be on, meaning at least one sensor
                // is active and the device is on battery power.
                if (hasActiveSensors() && onBatteryPower) {
                    sensors.AccelRestart();
                }
                notifyUserState(NotificationType.NOTIFY_NORMAL);
                break;
            case EVENT_UPDATE_SETTINGS:
                // The alert is ended before settings are reapplied. applySettingsAndNotify then
                // either sets monitor state or stops the service.
                updateAlarmState(FallEvent.FC_EXIT, 0, 0);
                disableMonitoring();
                if (alarmTonePlayer != null) {
                    alarmTonePlayer.stop();
                }
                cancelEmergencyCallTimer();
                applySettingsAndNotify();
                break;
            case EVENT_IN_CHARGER:
                disableMonitoring();
                break;
            case EVENT_OUT_CHARGER:
                break;
            case EVENT_ALARM_PANIC_LONG_PRESSED:
            case EVENT_ALARM_PANIC_DOUBLE_SHORT_PRESSED:
                updateAlarmState(FallEvent.FC_UPDATE, 2, 4096);
                break;
            case EVENT_ALARM_RUNNING:
                updateAlarmState(FallEvent.FC_UPDATE, 2, 16);
                break;
            case EVENT_ALARM_NO_MOVE:
                updateAlarmState(FallEvent.FC_UPDATE, 2, 1);
                break;
            case EVENT_ALARM_NOT_VERTICAL:
                updateAlarmState(FallEvent.FC_UPDATE, 2, 256);
                break;
            default:
                Logger.warning("SlnkSafe", className, "doStateAlarm", "unsupported event:" + eventId);
                break;
        }
    }

    /**
     * Snooze state. The snooze ends on timeout or a second snooze click and goes back to monitor.
     * A settings update reapplies settings, and a panic press starts a full alarm at once. Sensor
     * events fall to the default branch because monitoring is off while snoozing.
     */
    private void handleSnoozeState(SlnkSafeConstants.eventId eventId) {
        switch (eventId) {
            case EVENT_USER_SNOOZE_TIMEOUT:
            case EVENT_SNOOZE_ACTIVATED:
                stopSnoozeTimer();
                // Monitoring restarts only with active sensors on battery power, the same rule
                // applySafeSettings follows.
                if (hasActiveSensors() && onBatteryPower) enableMonitoring();
                notifyUserState(NotificationType.NOTIFY_NORMAL);
                safeState = SafeState.STATE_MONITOR;
                break;
            case EVENT_UPDATE_SETTINGS:
                stopSnoozeTimer();
                disableMonitoring();
                applySettingsAndNotify();
                break;
            case EVENT_ALARM_PANIC_LONG_PRESSED:
            case EVENT_ALARM_PANIC_DOUBLE_SHORT_PRESSED:
                stopSnoozeTimer();
                updateAlarmState(FallEvent.FC_ENTER_ALARM, 2, 4096);
                notifyUserState(NotificationType.NOTIFY_ALARM);
                scheduleEmergencyCall();
                if (alarmTonePlayer != null && !alarmToneSuppressed) {
                    alarmTonePlayer.play();
                }
                safeState = SafeState.STATE_ALARM;
                break;
            default:
                Logger.warning("SlnkSafe", className, "doStateSnooze", "unsupported event:" + eventId);
                break;
        }
    }

    /**
     * Warning state. A cancel returns to monitor, and the countdown timing out or a panic press
     * escalates to alarm. Further sensor triggers add their bits to the id, and charger changes
     * turn monitoring off or back on.
     */
    private void handleWarningState(SlnkSafeConstants.eventId eventId) {
        switch (eventId) {
            case EVENT_UI_ALARM_USER_CANCEL:
                Logger.verbose("SlnkSafe", className, "doStateWarning", "Warning canceled");
                safeState = SafeState.STATE_MONITOR;

                if (warningTonePlayer != null) {
                    warningTonePlayer.stop();
                }

                updateAlarmState(FallEvent.FC_EXIT, 0, 0);

                /*
                 * Only start the sensors if at least 1 sensor is enabled and
                 * we are on battery power.
                 */
                if (hasActiveSensors() && onBatteryPower) {
                    sensors.AccelRestart();
                }

                notifyUserState(NotificationType.NOTIFY_NORMAL);
                break;
            case EVENT_UI_WARNING_TIMEOUT:
                // Passing 0 keeps the id of the sensors that caused the warning. The emergency
                // call is scheduled before the tone decision below.
                updateAlarmState(FallEvent.FC_ENTER_ALARM, 2, 0);
                notifyUserState(NotificationType.NOTIFY_ALARM);
                scheduleEmergencyCall();
                if (warningTonePlayer != null) {
                    warningTonePlayer.stop();
                }
                // Here the alarm tone plays only when no emergency call was armed, that is, when
                // dialing is off or the number is invalid. This path does not check the
                // silent-alarm flag.
                if (alarmTonePlayer != null &&
                        ( !safeSettings.isEmergencyDialEnabled() ||
                                ( DeviceUtils.isInvalidNumber(safeSettings.getEmergencyDialNumber())))) {
                    alarmTonePlayer.play();
                }
                safeState = SafeState.STATE_ALARM;
                break;
            case EVENT_ALARM_PANIC_LONG_PRESSED:
            case EVENT_ALARM_PANIC_DOUBLE_SHORT_PRESSED:
                // The pending tick is removed first because updateAlarmState posts a new one.
                // Without this, two tick chains would run during the alarm.
                cancelStateTick();
                if (warningTonePlayer != null) {
                    warningTonePlayer.stop();
                }

                updateAlarmState(FallEvent.FC_ENTER_ALARM, 2, 4096);
                notifyUserState(NotificationType.NOTIFY_ALARM);
                scheduleEmergencyCall();
                if (alarmTonePlayer != null && !alarmToneSuppressed) {
                    alarmTonePlayer.play();
                }
                safeState = SafeState.STATE_ALARM;
                break;
            case EVENT_IN_CHARGER:
                disableMonitoring();
                break;
            case EVENT_UPDATE_SETTINGS:
                updateAlarmState(FallEvent.FC_EXIT, 0, 0);
                disableMonitoring();
                if (warningTonePlayer != null) {
                    warningTonePlayer.stop();
                }

                applySettingsAndNotify();
                break;
            case EVENT_ALARM_NO_MOVE:
                updateAlarmState(FallEvent.FC_UPDATE, 1, 1);
                notifyUserState(NotificationType.NOTIFY_WARNING);
                break;
            case EVENT_ALARM_NOT_VERTICAL:
                updateAlarmState(FallEvent.FC_UPDATE, 1, 256);
                notifyUserState(NotificationType.NOTIFY_WARNING);
                break;
            case EVENT_OUT_CHARGER:
                if (hasActiveSensors()) enableMonitoring();
                break;
            case EVENT_ALARM_RUNNING:
                updateAlarmState(FallEvent.FC_UPDATE, 1, 16);
                notifyUserState(NotificationType.NOTIFY_WARNING);
                break;
            default:
                Logger.warning("SlnkSafe", className, "doStateWarning", " unsupported event:" + eventId);
                break;
        }
    }

    /**
     * Refreshes the tones first, then applies the sensor settings. When nothing is enabled, the
     * service stops itself instead of showing the normal notification.
     */
    private void applySettingsAndNotify() {
        updateToneSettings();
        if (applySafeSettings()) {
            notifyUserState(NotificationType.NOTIFY_NORMAL);
        } else {
            finishService();
        }
    }

    /**
     * Monitor state. A panic press starts a full alarm and reports a device metric. A sensor
     * trigger starts a warning with its own id bit and the warning tone. A snooze click pauses
     * monitoring only when a snooze timeout is set. Charger changes switch monitoring and the
     * notification between charging and normal.
     */
    private void handleMonitorState(SlnkSafeConstants.eventId eventId) {

        switch (eventId) {
            case EVENT_ALARM_PANIC_LONG_PRESSED:
            case EVENT_ALARM_PANIC_DOUBLE_SHORT_PRESSED:
                updateAlarmState(FallEvent.FC_ENTER_ALARM, 2, 4096);
                notifyUserState(NotificationType.NOTIFY_ALARM);
                scheduleEmergencyCall();
                if (alarmTonePlayer != null && !alarmToneSuppressed) {
                    alarmTonePlayer.play();
                }
                safeState = SafeState.STATE_ALARM;
                // The metric is reported only for panic alarms raised from monitor state, not for
                // panics in snooze or warning.
                JsonBundle metricsBundle = new JsonBundle();
                metricsBundle.addString("button_pressed", "ALARM");
                AmieReporter.INSTANCE.report(MetricType.DEVICE_METRICS, metricsBundle, appContext);
                break;
            case EVENT_UPDATE_SETTINGS:
                disableMonitoring();
                applySettingsAndNotify();
                break;
            case EVENT_SNOOZE_ACTIVATED:
                // With a snooze timeout of 0 the click does nothing and monitoring continues.
                if(safeSettings.getSnoozeTimeout() > 0) {
                    disableMonitoring();
                    startSnoozeTimer();
                    safeState = SafeState.STATE_SNOOZE;
                }
                break;
            case EVENT_IN_CHARGER:
                disableMonitoring();
                notifyUserState(NotificationType.NOTIFY_CHARGING);
                break;
            case EVENT_OUT_CHARGER:
                if (hasActiveSensors()) enableMonitoring();
                notifyUserState(NotificationType.NOTIFY_NORMAL);
                break;
            case EVENT_ALARM_NOT_VERTICAL:
                updateAlarmState(FallEvent.FC_ENTER_WARNING, 1, 256);
                notifyUserState(NotificationType.NOTIFY_WARNING);
                if (warningTonePlayer != null) {
                    warningTonePlayer.play();
                }
                safeState = SafeState.STATE_WARNING;
                break;
            case EVENT_ALARM_NO_MOVE:
                updateAlarmState(FallEvent.FC_ENTER_WARNING, 1, 1);
                notifyUserState(NotificationType.NOTIFY_WARNING);
                if (warningTonePlayer != null) {
                    warningTonePlayer.play();
                }
                safeState = SafeState.STATE_WARNING;
                break;
            case EVENT_ALARM_RUNNING:
                updateAlarmState(FallEvent.FC_ENTER_WARNING, 1, 16);
                notifyUserState(NotificationType.NOTIFY_WARNING);
                if (warningTonePlayer != null) {
                    warningTonePlayer.play();
                }
                safeState = SafeState.STATE_WARNING;
                break;
            default:
                Logger.warning("SlnkSafe", className, "doStateMonitor", "unsupported event:" + eventId);
                break;
        }
    }

    /**
     * Startup state reacts only to startup and settings events. It broadcasts the current type
     * with id 0, then applies settings, which either moves to monitor or stops the service.
     * Charger events are ignored here because onBatteryPower is already updated by the receiver
     * before this runs.
     */
    private void handleStartupState(SlnkSafeConstants.eventId eventId) {

        switch (eventId) {

            case EVENT_UPDATE_SETTINGS:
            case EVENT_STARTUP:
                alertDisplay.sendAlarm(currentAlarmType, 0);
                applySettingsAndNotify();
                break;
            case EVENT_OUT_CHARGER:
            case EVENT_IN_CHARGER:
                break;
            default:
                Logger.warning("SlnkSafe", className, "doStateStartup", "doStateIdle unsupported event:" + eventId);
                break;
        }
    }

    /**
     * The single entry point of the state machine: every receiver, tick, snooze callback and start
     * command comes through here. All of those callers run on the main thread, so the handlers
     * change state without locking. Only the emergency-call task touches fields from another
     * thread.
     */
    private void handleEvent(SlnkSafeConstants.eventId eventId) {

        Logger.info("SlnkSafe", className, "SAFESM", "SAFE Event:" + eventId +  " State:" + safeState);

        switch (safeState) {
            case STATE_STARTUP:
                handleStartupState(eventId);
                break;
            case STATE_SNOOZE:
                handleSnoozeState(eventId);
                break;
            case STATE_MONITOR:
                handleMonitorState(eventId);
                break;
            case STATE_WARNING:
                handleWarningState(eventId);
                break;
            case STATE_ALARM:
                handleAlarmState(eventId);
                break;
            default:
                Logger.warning("SlnkSafe", className, "SAFESM", "Unknown mSafeState:" + safeState);
                break;
        }
        Logger.info("SlnkSafe", className, "SAFESM", "Entered state: " + safeState);
    }

    private PanicButtonReceiver panicReceiver;
    private WebApiReceiver webApiReceiver;
    /**
     * Any panic-key mode except disabled counts. Panic alone is enough to keep the service running
     * with every sensor off.
     */
    private boolean isPanicEnabled() {
        return  safeSettings.getPanicButton() != PanicState.PANIC_DISABLED;
    }
}
