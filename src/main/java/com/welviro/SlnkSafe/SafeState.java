/*
 * Names five states. The declared order fixes each ordinal, counting from zero.
 */
package com.welviro.SlnkSafe;

public enum SafeState
{
    STATE_STARTUP,
    STATE_MONITOR,
    STATE_WARNING,
    STATE_ALARM,
    STATE_SNOOZE
}
