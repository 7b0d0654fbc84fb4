/*
 * Activates and closes one session in the client service for an alert screen, keyed by the UUID
 * its intent carries. onStart records the id and posts an activate operation. onFinish and
 * onDestroy both lead to close, which posts a close operation at most once for each recorded id.
 * Both operations run through MdaClientManager with the same timeout, and their failures are only
 * logged.
 */
package alertsession;

import android.content.Context;
import android.content.Intent;

import java.io.Serializable;
import java.util.UUID;

import app.mda.MdaClientManager;
import logging.MdaLogger;
import session.MdaSession;
import types.MdaErrorCode;

/**
 * Ties an alert screen to the identity service's Critical Alarm session named by its intent
 * ({@link #EXTRA_SESSION_ID}, a UUID): the session is activated when the screen gets the intent
 * and closed, once, when the screen finishes or is destroyed.
 */
public class AlertSessionHelper {
    public static final String EXTRA_SESSION_ID = "MDA_EXTRA_CRITICAL_ALARM_SESSION_ID";
    private static final long OPERATION_TIMEOUT_MS = 500L;

    private final Context context;
    /**
     * Id of the last activated session. It is kept after close, so a repeated onStart with the
     * same intent does not activate that session again.
     */
    private UUID sessionId;
    private boolean closed;

    public AlertSessionHelper(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context parameter is null");
        }
        // Holding the application context when there is one keeps the helper from holding on to an
        // activity.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * Activates the intent's session. An intent without one is ignored, and so is the same session
     * again (onStart runs on every start of the screen).
     */
    public void onStart(Intent intent) {
        Serializable extra = intent == null ? null : intent.getSerializableExtra(EXTRA_SESSION_ID);
        // A null intent, a missing extra or an extra of another type is ignored here, as is the id
        // already recorded.
        if (!(extra instanceof UUID) || extra.equals(sessionId)) {
            return;
        }
        final UUID id = (UUID) extra;
        sessionId = id;
        // Reset so that the new session can be closed even if the previous one already was.
        closed = false;
        MdaClientManager.getInstance(context)
                .createOperation(client -> {
                    MdaSession session = client.createSession(id);
                    MdaLogger.info("Critical Alarm session activated: " + session.getSessionId());
                })
                .setTimeout(OPERATION_TIMEOUT_MS)
                .setFailureCallback(code -> logFailure("activate", id, code))
                .execute();
    }

    public void onFinish() {
        close();
    }

    public void onDestroy() {
        close();
    }

    private void close() {
        if (sessionId == null || closed) {
            return;
        }
        // Set before the operation is posted, so onFinish followed by onDestroy posts only one
        // close, even when that close fails.
        closed = true;
        // Copied so the lambda captures this id even if onStart replaces sessionId before the
        // operation runs.
        final UUID id = sessionId;
        MdaClientManager.getInstance(context)
                .createOperation(client -> {
                    client.closeSession(id);
                    MdaLogger.info("Critical Alarm session closed: " + id);
                })
                .setTimeout(OPERATION_TIMEOUT_MS)
                .setFailureCallback(code -> logFailure("close", id, code))
                .execute();
    }

    private static void logFailure(String what, UUID id, MdaErrorCode code) {
        MdaLogger.error("Failed to " + what + " Critical Alarm session " + id + ". Error: " + code.name());
    }
}
