/*
 * Enumerates four panic states: disabled, key long, key double and key both.
 */
package com.welviro.SlnkSafe;

public enum PanicState {
    PANIC_DISABLED,
    PANIC_KEY_LONG,
    PANIC_KEY_DOUBLE,
    PANIC_KEY_BOTH
}
