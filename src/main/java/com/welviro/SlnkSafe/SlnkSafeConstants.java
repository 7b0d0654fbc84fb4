/*
 * Event ids grouped as start-up and settings, panic key, motion alarm, charger, user interface and
 * snooze events.
 */
package com.welviro.SlnkSafe;

public final class SlnkSafeConstants {
    /**
     * Events sent to SlnkSafeService; NativeSafeSensors maps native alarm and key strings onto them.
     */
    public enum eventId {
        EVENT_STARTUP,
        EVENT_UPDATE_SETTINGS,

        EVENT_ALARM_PANIC_LONG_PRESSED,
        EVENT_ALARM_PANIC_DOUBLE_SHORT_PRESSED,
        EVENT_ALARM_PANIC_GUIDE,

        /**
         * Alarms raised from motion: running, no movement and not upright.
         */
        EVENT_ALARM_RUNNING,
        EVENT_ALARM_NO_MOVE,
        EVENT_ALARM_NOT_VERTICAL,

        EVENT_IN_CHARGER,
        EVENT_OUT_CHARGER,

        EVENT_UI_ALARM_USER_CANCEL,
        EVENT_UI_WARNING_TIMEOUT,

        EVENT_SNOOZE_ACTIVATED,
        EVENT_USER_SNOOZE_TIMEOUT
    }
}
