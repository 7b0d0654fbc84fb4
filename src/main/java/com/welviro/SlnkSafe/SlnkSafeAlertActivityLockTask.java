/*
 * Connects the alert screen's lifecycle to a new AlertSessionHelper each time a lifecycle is
 * created. Each delivered intent activates its session, and finishing or destroying the screen
 * closes it; the helper makes a second close do nothing.
 */
package com.welviro.SlnkSafe;

import android.content.Intent;

import alertsession.AlertSessionHelper;

/**
 * Alert screen shown in lock-task mode, started by ImdaCriticalAlertActivity with the identity
 * service's Critical Alarm session id (MDA_EXTRA_CRITICAL_ALARM_SESSION_ID). The session is
 * activated when the screen gets its intent and closed when it finishes or is destroyed.
 */
public class SlnkSafeAlertActivityLockTask extends AlarmAlertActivity {

    @Override
    protected AlertLifecycle createLifecycle() {
        // The application context keeps the helper from holding on to this activity.
        final AlertSessionHelper session = new AlertSessionHelper(getApplicationContext());
        return new AlertLifecycle() {
            @Override
            public void onFinish() {
                session.onFinish();
            }

            @Override
            public void onIntent(Intent intent) {
                session.onStart(intent);
            }

            @Override
            public void onDestroy() {
                session.onDestroy();
            }
        };
    }
}
