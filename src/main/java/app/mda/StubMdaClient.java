/*
 * MdaClient that stands in when no working service provider is available. It never reports a
 * connection, and its session-opening and session-creating calls throw MdaException with code
 * failure and a message holding the stored reason. connect reports the stored reason through
 * onConnectionFailed on the main thread, while closeSession and disconnect do nothing.
 */
package app.mda;

import listeners.MdaClientListener;
import types.MdaErrorCode;
import exceptions.MdaException;
import session.MdaSession;
import logging.MdaLogger;

import java.util.UUID;

class StubMdaClient implements MdaClient {
    private MdaErrorCode errorCode;

    StubMdaClient(MdaErrorCode reason) {
        MdaLogger.warning("Created stub MdaClient instance. Reason: " + reason);
        this.errorCode = reason;
    }

    private String describeError() {
        return "MdaClient error: " + errorCode;
    }

    @Override
    public boolean isConnected() {
        return false;
    }

    @Override
    public MdaSession createSession(UUID activeSessionUuid) throws MdaException {
        throw new MdaException(MdaErrorCode.failure, describeError());
    }

    @Override
    public void connect(final MdaClientListener mdaClientListener) {
        // Posted rather than called inline, matching the asynchronous failure reporting of
        // MdaClientImpl.
        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                mdaClientListener.onConnectionFailed(errorCode);
            }
        });
    }

    @Override
    public void closeSession(UUID sessionUUID) {

    }

    @Override
    public UUID openSession() throws MdaException {
        throw new MdaException(MdaErrorCode.failure, describeError());
    }

    @Override
    public void disconnect() {

    }
}
