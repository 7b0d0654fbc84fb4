/*
 * Bridges the native safesensors library to SlnkSafeService. The public notify methods take
 * accelerometer alarm and panic-key strings, map them to eventId values and send each one as a
 * local broadcast. The native methods enable, disable, restart and configure accelerometer
 * detection. Unrecognised strings are logged and produce no broadcast.
 */
package com.welviro.SlnkSafe;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import logging.Logger;

import java.lang.invoke.MethodHandles;

public class NativeSafeSensors {
    private static final String TAG = "SlnkSafe";
    private static final String CLASS = MethodHandles.lookup().lookupClass().getSimpleName();

    /**
     * A null event, which is what unrecognised strings leave behind, stops here, so no broadcast
     * is sent.
     */
    private void notifySafeService(SlnkSafeConstants.eventId event) {
        if (event == null) {
            return;
        }
        Intent updateIntent = new Intent("com.welviro.slnksafe.SlnkSafeService.ACTION_EVENT_CHANGE");
        // The enum travels as a Serializable extra under updatedEventId.
        updateIntent.putExtra("updatedEventId", event);
        // Relies on the static context set in SAFE.onCreate, so this must run after the
        // application has been created.
        LocalBroadcastManager.getInstance(SAFE.getAppContext()).sendBroadcast(updateIntent);
    }

    public void SafeAccelAlarmNotify(String alarm) {
        SlnkSafeConstants.eventId event = null;
        Logger.debug(TAG, CLASS, "SafeAccelAlarmNotify: ", " alarm = " + alarm);

        // Matching is exact and case sensitive: ALARM_RUN maps to EVENT_ALARM_RUNNING, while
        // alarm_run falls through to the error log.
        if (alarm.equals("ALARM_NO_MOVE")) {
            event = SlnkSafeConstants.eventId.EVENT_ALARM_NO_MOVE;
        } else if (alarm.equals("ALARM_RUN")) {
            event = SlnkSafeConstants.eventId.EVENT_ALARM_RUNNING;
        } else if (alarm.equals("ALARM_NOT_VERTICAL")) {
            event = SlnkSafeConstants.eventId.EVENT_ALARM_NOT_VERTICAL;
        } else {
            Logger.error(TAG, CLASS, "SafeAccelAlarmNotify: ","Unsupported alarm event:" + alarm);
        }

        notifySafeService(event);
    }

    public void SafeAccelStatusNotify(String status) {
        // Status strings are only logged; no event is raised.
        Logger.debug(TAG, CLASS, "SafeAccelStatusNotify", "status: " + status);
    }

    public void SafeKeyPanicNotify(String keyPanic) {
        SlnkSafeConstants.eventId event = null;
        Logger.debug(TAG, CLASS, "SafeKeyPanicNotify", "keyPanic:" + keyPanic);

        // longpress, doubleshortpress and panicguide map to the three panic events; any other
        // value is logged as unsupported.
        if (keyPanic.equals("longpress")) {
            event = SlnkSafeConstants.eventId.EVENT_ALARM_PANIC_LONG_PRESSED;
        } else if (keyPanic.equals("doubleshortpress")) {
            event = SlnkSafeConstants.eventId.EVENT_ALARM_PANIC_DOUBLE_SHORT_PRESSED;
        } else if (keyPanic.equals("panicguide")) {
            event = SlnkSafeConstants.eventId.EVENT_ALARM_PANIC_GUIDE;
        } else {
            Logger.error(TAG, CLASS, "SafeKeyPanicNotify", "Unsupported KeyPanic event:" + keyPanic);
        }

        notifySafeService(event);
    }

    native void AccelDisable();

    native void AccelEnable();

    native void AccelRestart();

    /**
     * Six values forming three sensitivity and timeout pairs, passed in the order running,
     * no-move, not-vertical.
     */
    native void AccelSettings(
            int runningSensitivity,
            int runningTimeout,
            int noMoveSensitivity,
            int noMoveTimeout,
            int notVerticalSensitivity,
            int notVerticalTimeout
    );

    static {
        // Loads the native library when the class is first initialised, before any native method
        // can be called.
        System.loadLibrary("safesensors");
    }
}
