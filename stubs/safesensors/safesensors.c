/*
 * Stand-in for the device's motion-sensor library (libsafesensors.so) behind
 * com.welviro.SlnkSafe.NativeSafeSensors. The real library drives the accelerometer and reports
 * alarms back through SafeAccelAlarmNotify; this one has no sensor, so it only records the calls
 * it gets (enabled state, restarts, the last six settings), logs them to stderr, and never raises
 * an alarm.
 */
#include <jni.h>
#include <stdio.h>

static int enabled;
static int restarts;
static int settings[6];

JNIEXPORT void JNICALL
Java_com_welviro_SlnkSafe_NativeSafeSensors_AccelEnable(JNIEnv *env, jobject self)
{
    enabled = 1;
    fprintf(stderr, "safesensors: enable\n");
}

JNIEXPORT void JNICALL
Java_com_welviro_SlnkSafe_NativeSafeSensors_AccelDisable(JNIEnv *env, jobject self)
{
    enabled = 0;
    fprintf(stderr, "safesensors: disable\n");
}

JNIEXPORT void JNICALL
Java_com_welviro_SlnkSafe_NativeSafeSensors_AccelRestart(JNIEnv *env, jobject self)
{
    restarts++;
    fprintf(stderr, "safesensors: restart %d (enabled %d)\n", restarts, enabled);
}

JNIEXPORT void JNICALL
Java_com_welviro_SlnkSafe_NativeSafeSensors_AccelSettings(JNIEnv *env, jobject self,
        jint runSensitivity, jint runTimeout, jint noMoveSensitivity, jint noMoveTimeout,
        jint notVerticalSensitivity, jint notVerticalTimeout)
{
    settings[0] = runSensitivity;
    settings[1] = runTimeout;
    settings[2] = noMoveSensitivity;
    settings[3] = noMoveTimeout;
    settings[4] = notVerticalSensitivity;
    settings[5] = notVerticalTimeout;
    fprintf(stderr, "safesensors: settings running %d/%ds, no move %d/%ds, not vertical %d/%ds\n",
            settings[0], settings[1], settings[2], settings[3], settings[4], settings[5]);
}
