/*
 * Runs a caller's OperationRunnable against the manager's client, connecting first when needed.
 * execute runs it at once if the client is already connected. Otherwise it arms a timeout on the
 * main thread and connects with its own listener, running the operation on onConnected or
 * reporting the error on failure. Every failure path, including an MdaException thrown by the
 * runnable, ends in fail, which logs and calls the optional FailureCallback.
 */
package app.mda;

import utils.ImaUtils;
import listeners.MdaClientListener;
import types.MdaErrorCode;
import exceptions.MdaException;
import logging.MdaLogger;

import java.security.InvalidParameterException;

/**
 * Class that handles MDA client connection and runing operations
 */
public class MdaClientOperation {
    /**
     * Defaults to 3000 ms. setTimeout must be called before execute, because the delay is read
     * when the timeout is posted.
     */
    private long timeoutMs = 3000;
    private boolean timedOut = false;
    private final OperationRunnable runnable;
    private final MdaClientManager manager;
    private FailureCallback failureCallback;
    private final Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // Set before disconnecting, so this operation's onDisconnected does not start a
            // reconnect.
            timedOut = true;
            manager.getClient().disconnect();
            fail(MdaErrorCode.timeout);
        }
    };

    public MdaClientOperation(MdaClientManager mdaClientManager, OperationRunnable mdaOperationRunnable) {
        if (mdaClientManager == null) {
            throw new InvalidParameterException("mdaClientManager parameter is null");
        }
        if (mdaOperationRunnable == null) {
            throw new InvalidParameterException("mdaOperationRunnable parameter is null");
        }
        manager = mdaClientManager;
        runnable = mdaOperationRunnable;
    }

    private void fail(MdaErrorCode errorCode) {
        MdaLogger.error("MdaClientOperation failed. Error: " + errorCode.name());
        if (failureCallback != null) {
            failureCallback.onFailure(errorCode);
        }
    }

    private void runWithClient() {
        try {
            runnable.run(manager.getClient());
        } catch (MdaException e) {
            // Only MdaException is mapped to a failure code; other exceptions propagate to the
            // caller or to the main thread.
            fail(e.getErrorCode());
        }
    }

    public MdaClientOperation setFailureCallback(FailureCallback failureCallback) {
        if (failureCallback == null) {
            throw new InvalidParameterException("failureRunnable parameter is null");
        }
        this.failureCallback = failureCallback;
        return this;
    }

    public void execute() {
        if (manager.getClient().isConnected()) {
            runWithClient();
            return;
        }

        // A missing install fails synchronously, before any timeout is posted.
        if (!ImaUtils.isMdaInstalled(manager.getContext())) {
            fail(MdaErrorCode.mdaIsNotInstalled);
            return;
        }

        // With the default of 3000 ms, if onConnected arrives first the timeout is removed and the
        // runnable runs; otherwise the client is disconnected and fail receives timeout.
        MainThreadExecutor.getInstance().postDelayed(timeoutRunnable, timeoutMs);

        manager.getClient().connect(new MdaClientListener() {
            @Override
            public void onConnectionFailed(MdaErrorCode errorCode) {
                MainThreadExecutor.getInstance().removeCallbacks(timeoutRunnable);
                fail(errorCode);
            }

            @Override
            public void onDisconnected() {
                if (!timedOut) {
                    MdaLogger.warning("MdaClient is disconnected from MdaIdentityService");
                    // When reconnect does call connect, it installs the manager's listener in
                    // place of this one.
                    manager.reconnect();
                }
            }

            @Override
            public void onConnected() {
                MainThreadExecutor.getInstance().removeCallbacks(timeoutRunnable);
                MdaLogger.info("MdaClient connection established, handling MdaOperationRunnable");
                runWithClient();
            }
        });
    }

    public MdaClientOperation setTimeout(long timeoutMs) {
        // Zero is accepted and posts the timeout with no delay.
        if (timeoutMs < 0) {
            throw new InvalidParameterException("Parameter timeoutMS is negative");
        }
        this.timeoutMs = timeoutMs;
        return this;
    }

    public interface OperationRunnable {
        void run(MdaClient mdaClient) throws MdaException;
    }

    public interface FailureCallback {
        void onFailure(MdaErrorCode errorCode);
    }
}
