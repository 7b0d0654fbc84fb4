/*
 * Turns a numeric alarm state and a bit set of alarm flags into one broadcast intent for the web
 * API package, and logs what was sent. The constructor stores the context that sends it. sendAlarm
 * maps the state through toAlertType, splits the flags into four booleans and broadcasts as the
 * current user, with a permission required.
 */
package com.welviro.SlnkSafe;

import android.content.Context;
import android.content.Intent;
import android.os.Process;

import logging.AlarmType;
import logging.Logger;

import java.lang.invoke.MethodHandles;

/**
 * Responsible for forwarding alarms as a broadcast to the web API.
 */
public class AlarmBroadcaster {

    private static final String logTag = MethodHandles.lookup().lookupClass().getSimpleName();

    Context context;
    public interface AlarmSender {
    }

    private AlarmSender sender;

    public AlarmBroadcaster( AlarmSender alarmSender, Context context) {
        this.context = context;
        sender = alarmSender;
    }

    /**
     * State 1 maps to the warning name and 2 to the alarm name. Any other value, including 0 or a
     * negative number, falls to the "none" type.
     */
    private String toAlertType(int alarmState) {
        String alertType;
        switch (alarmState) {
            case 0x1:
                alertType = AlarmType.SAFE_WARNING.getName();
                break;
            case 0x2:
                alertType = AlarmType.SAFE_ALARM.getName();
                break;
            default:
                alertType = AlarmType.SAFE_NONE.getName();
                break;


        }
        return alertType;
    }

    public void sendAlarm(int alarmState, int alarmFlags) {
        Intent in = new Intent("cisco.intent.action.SAFE_ALARM");
        String alertType = toAlertType(alarmState);
        in.putExtra("cisco.intent.extra.SAFE_ALERT_TYPE", alertType);

        // Each extra comes from a single bit test. For example, flags 0x1010 set panic and running
        // to true and leave fall and no movement false.
        boolean duressDetected = (alarmFlags & 0x1000) != 0;
        in.putExtra("cisco.intent.extra.TYPE_PANIC", duressDetected);
        boolean runningDetected = (alarmFlags & 0x10) != 0;
        in.putExtra("cisco.intent.extra.TYPE_RUNNING", runningDetected);
        boolean tiltDetected = (alarmFlags & 0x100) != 0;
        in.putExtra("cisco.intent.extra.TYPE_FALL", tiltDetected);
        boolean stillDetected = (alarmFlags & 0x1) != 0;
        in.putExtra("cisco.intent.extra.TYPE_NO_MOVEMENT", stillDetected);

        // Setting the package limits delivery to that one app, and the permission argument limits
        // it further to receivers that hold the named permission.
        in.setPackage("com.cisco.webapi");
        context.sendBroadcastAsUser(in, Process.myUserHandle(), "cisco.permission.SAFE_ALARM");
        Logger.debug("SlnkSafe", logTag, "sendXML", "alarmType: " + alertType + ". Duress: " + duressDetected + ". Running: " + runningDetected + ". Tilt: " + tiltDetected + ". Still: " + stillDetected);

    }
}
