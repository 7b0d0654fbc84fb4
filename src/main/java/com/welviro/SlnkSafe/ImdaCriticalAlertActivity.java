/*
 * Routes a critical alert to SlnkSafeAlertActivityLockTask, first opening an MDA critical alarm
 * session when ImaUtils reports MDA support. launch() builds an intent for this activity with
 * AlertIntentBuilder. When MDA is supported, only MdaSuccessCallback starts that intent, after
 * putting a session UUID in it; otherwise launch() starts it directly. In onStart the activity
 * copies its extras onto a new-task intent for the lock-task alert activity, opens a session the
 * same way, adds the session id, finishes itself and starts that activity. The AlertSessionHelper
 * exists only when MDA is supported, and it receives the start, finish and destroy callbacks.
 */
package com.welviro.SlnkSafe;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import activityutil.ActivityHelper;
import alertsession.AlertSessionHelper;
import utils.ImaUtils;
import logging.Logger;
import app.mda.MdaClient;
import app.mda.MdaClientManager;
import app.mda.MdaClientOperation;
import types.MdaErrorCode;
import exceptions.MdaException;

import java.lang.invoke.MethodHandles;
import java.util.Arrays;
import java.util.UUID;

public class ImdaCriticalAlertActivity extends Activity {

    /**
     * Resolved from the enclosing class at load time, so it reads ImdaCriticalAlertActivity; the
     * nested callbacks build their own tags from it through getTag().
     */
    private static final String TAG = MethodHandles.lookup().lookupClass().getSimpleName();

    /**
     * Null when MDA is unsupported; each lifecycle forward checks it before use.
     */
    private AlertSessionHelper session = null;

    @Override
    public void finish() {
        ActivityHelper.onFinish(this);
        if (session != null){
            session.onFinish();
        }
        super.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Support is checked once per creation, and onStart takes the MDA path or the direct path
        // depending on whether the session was set here.
        if(ImaUtils.isMdaSupported(getApplicationContext())) {
            session = new AlertSessionHelper(getApplicationContext());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (session != null){
            session.onDestroy();
        }
    }

    /** Starts the alert activity after launching a MDA session */
    @Override
    protected void onStart() {
        super.onStart();

        Intent intent = this.getIntent();
        Context context = getApplicationContext();
        // Targets the lock-task alert activity, not this one; this activity only relays the
        // extras.
        Intent clickIntent = new Intent(context, SlnkSafeAlertActivityLockTask.class);

        // Needed because the start below goes through the application context, which has no task
        // of its own.
        clickIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Every extra is carried over, including the type, id and countdown written by
        // AlertIntentBuilder; with no extras the relay intent is sent bare.
        Bundle extractedExtras = intent.getExtras();
        if (extractedExtras != null){
            clickIntent.putExtras(extractedExtras);
        }
        if (session != null) {
            // The helper receives the original incoming intent, not the relay intent.
            session.onStart(intent);
            try{
                // The failure callback only logs the error code, so on that path this activity
                // neither finishes nor starts the alert activity.
                MdaClientManager.getInstance(context)
                        .createOperation(mdaClient -> {
                            // The UUID is stored as a Serializable extra under the same key
                            // MdaSuccessCallback uses.
                            UUID sessionId = mdaClient.openSession();
                            clickIntent.putExtra("MDA_EXTRA_CRITICAL_ALARM_SESSION_ID", sessionId);
                            // Finishing before the start keeps this relay activity out of the back
                            // stack behind the alert.
                            finish();
                            context.startActivity(clickIntent);
                            Logger.debug("SlnkSafe", TAG, "onStart", "Critical alarm session opened: " + sessionId.toString());
                        })
                        .setTimeout(500L)
                        .setFailureCallback(ImdaCriticalAlertActivity::logSessionError)
                        .execute();
            } catch (Exception err) {
                // Exceptions from building or executing the operation are logged with the stack
                // trace flattened into the message.
                err.printStackTrace();
                Logger.error("SlnkSafe", TAG, "onStart", "Error launching critical alert! " +
                        err.toString() + " " + Arrays.toString(err.getStackTrace()));
            }
        } else {
            // Without MDA the relay is immediate: finish first, then start the alert with the
            // copied extras and no session id.
            finish();
            context.startActivity(clickIntent);
        }
    }


    /**
     * Passed as a method reference to serve as the FailureCallback for the onStart path, so it
     * logs under the onStart method name.
     */
    private static void logSessionError(MdaErrorCode mdaErrorCode) {
        Logger.error("SlnkSafe", TAG, "onStart", "Failed to open critical alarm session. Error: "
                + mdaErrorCode.name());
    }

    /** Opens an MDA session before starting the alert if MDA is supported. Otherwise, just
     * starts the alert. */
    static void launch(final Context context, AlertIntentBuilder intentBuilder) {
        Context appContext = context.getApplicationContext();
        // The intent targets this activity, which relays its extras to the lock-task alert
        // activity in onStart.
        Intent i = intentBuilder.buildIntent(context);
        // The application context is used for the support check and the client manager, while the
        // caller's context is kept for starting the activity.
        if (ImaUtils.isMdaSupported(appContext)) {
            MdaClientManager.getInstance(appContext)
                    .createOperation(new MdaSuccessCallback(context, i))
                    .setTimeout(500L)
                    .setFailureCallback(new MdaFailureCallback())
                    .execute();
        } else {
            // Without MDA the activity starts at once and no session id extra is added.
            context.startActivity(i);
        }
    }

    /**
     * Lets the nested static classes derive their log tags from the outer TAG.
     */
    static String getTag(){
        return TAG;
    }

    /**
     * Logs the error code only; a null code produces no log line.
     */
    static class MdaFailureCallback implements MdaClientOperation.FailureCallback {

        /**
         * The suffix identifies this callback within the outer activity's log tag.
         */
        private static final String TAG = ImdaCriticalAlertActivity.getTag() + ".MdaFailureRunnable";

        @Override
        public void onFailure(MdaErrorCode mdaErrorCode) {
            // Report that creation of an MDA session failed
            if (mdaErrorCode != null) {
                Logger.error("SlnkSafe", TAG, "run", "Failed to open Critical Alarm session. Error: " + mdaErrorCode.name());
            }
        }
    }

    /**
     * Holds the launch context and intent until the MDA operation hands over a client, then opens
     * the session, adds its id and starts the activity.
     */
    static class MdaSuccessCallback implements MdaClientOperation.OperationRunnable{

        private static final String TAG = ImdaCriticalAlertActivity.getTag() + ".MdaRunnable";
        final Context context;
        final Intent intent;

        MdaSuccessCallback(Context context, Intent intent) {
            this.context = context;
            this.intent = intent;
        }

        @Override
        public void run(MdaClient mdaClient)
                throws MdaException {
            // With a null client, nothing is started or logged on this path.
            if (mdaClient != null) {
                UUID sessionId = mdaClient.openSession();
                // Mutates the intent built by launch; the key matches the one onStart writes, so
                // both paths give the alert activity the same extra.
                this.intent.putExtra("MDA_EXTRA_CRITICAL_ALARM_SESSION_ID", sessionId);
                context.startActivity(intent);
                Logger.info("SlnkSafe", TAG, "run", "Critical Alarm session opened");
            }
        }
    }

    /**
     * Collects optional alarm fields; any field left unset is absent from the intent rather than
     * written as zero.
     */
    static class AlertIntentBuilder {

        /**
         * Boxed so that null marks a field as unset.
         */
        private Integer alarmType = null;
        private Integer alarmId = null;
        private Integer countdownSeconds = null;

        public AlertIntentBuilder setAlarmId(int alarmId) {
            this.alarmId = alarmId;
            return this;
        }

        public AlertIntentBuilder setCountdownSeconds(int countdownSeconds) {
            this.countdownSeconds = countdownSeconds;
            return this;
        }

        public AlertIntentBuilder setAlarmType(int alarmType) {
            this.alarmType = alarmType;
            return this;
        }

        public Intent buildIntent(Context context) {
            // Each call builds a fresh intent, so one builder can produce several intents carrying
            // the same extras.
            Intent result = new Intent(context, ImdaCriticalAlertActivity.class);
            // The new-task flag lets launch start it from a non-activity context.
            result.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);


            // Positional keys param1, param2 and param3 carry type, id and countdown as int
            // extras; for example setAlarmType(3).setCountdownSeconds(10) yields param1=3 and
            // param3=10 with no param2.
            if (alarmType != null) {
                result.putExtra("param1", alarmType);
            }
            if (alarmId != null) {
                result.putExtra("param2", alarmId);

            }
            if (countdownSeconds != null) {
                result.putExtra("param3", countdownSeconds);
            }

            return result;
        }
    }
}
