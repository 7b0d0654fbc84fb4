/*
 * Enumerates five notification kinds: normal, warning, alarm, snoozing and charging.
 */
package com.welviro.SlnkSafe;

public enum NotificationType {
    NOTIFY_NORMAL,
    NOTIFY_WARNING,
    NOTIFY_ALARM,
    NOTIFY_SNOOZING,
    NOTIFY_CHARGING,
}
