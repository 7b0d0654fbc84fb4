/*
 * Uses the shared no-op lifecycle, so this screen neither activates nor closes any session.
 */
package com.welviro.SlnkSafe;

/**
 * The alert screen outside lock task mode: it needs none of the lifecycle hooks.
 */
public class SlnkSafeAlertActivityUnlocked extends AlarmAlertActivity {

    @Override
    protected AlertLifecycle createLifecycle() {
        return AlertLifecycle.NO_OP;
    }
}
