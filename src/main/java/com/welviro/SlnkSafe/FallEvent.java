/*
 * Enumerates four fall events: warning entry, alarm entry, update and exit.
 */
package com.welviro.SlnkSafe;

public enum FallEvent {
    FC_ENTER_WARNING,
    FC_ENTER_ALARM,
    FC_UPDATE,
    FC_EXIT
}
