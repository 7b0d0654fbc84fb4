/*
 * Wraps binder calls to the identity service in four patterns. Each catches RemoteException and
 * RuntimeException and logs through MdaLogger. callOrFail and runOrFail let a FailureHandler throw
 * its own MdaException; call turns a failure into failure and a null result into
 * inconsistentServiceResponse; runQuietly swallows the failure. The interfaces declare
 * RemoteException so lambdas around binder methods compile, which Supplier or Runnable would not
 * allow.
 */
package remote;

import android.os.RemoteException;

import exceptions.MdaException;
import logging.MdaLogger;
import types.MdaErrorCode;

/**
 * Runs calls on the identity service's binder. A call fails when it throws RemoteException (the
 * service died or the transaction failed) or a RuntimeException (for example the binder was
 * dropped by a disconnect and is null).
 */
public final class RemoteCallHelper {
    private RemoteCallHelper() {
    }

    /** A remote call returning a value. */
    public interface RemoteCall<T> {
        T run() throws RemoteException;
    }

    /** A remote call returning the service's result code. */
    public interface ResultCall<T> {
        T run() throws RemoteException;
    }

    /** A remote call without a result. */
    public interface RemoteAction {
        void run() throws RemoteException;
    }

    /** Called when a remote call fails; throws the MdaException that the caller reports. */
    public interface FailureHandler {
        void run() throws MdaException;
    }

    /**
     * Returns the call's value. On failure the handler throws its MdaException; should the
     * handler return instead, a {@link MdaErrorCode#failure} is thrown.
     */
    public static <T> T callOrFail(RemoteCall<T> call, FailureHandler onFailure) throws MdaException {
        try {
            return call.run();
        } catch (RemoteException | RuntimeException e) {
            MdaLogger.errorWithCause("Remote call to MdaIdentityService failed", e);
            // A handler that throws ends the method with its own MdaException. The throw below
            // runs only when the handler returns normally, so a failed call never yields a value.
            onFailure.run();
            throw new MdaException(MdaErrorCode.failure, "Remote call to MdaIdentityService failed: " + e);
        }
    }

    /**
     * Returns the service's result. A failed call throws MdaException with
     * {@link MdaErrorCode#failure}, so a result is never null.
     */
    public static <T> T call(ResultCall<T> call) throws MdaException {
        T result;
        try {
            result = call.run();
        } catch (RemoteException | RuntimeException e) {
            MdaLogger.errorWithCause("Remote call to MdaIdentityService failed", e);
            throw new MdaException(MdaErrorCode.failure, "Remote call to MdaIdentityService failed: " + e);
        }
        // A result that arrives as null counts as a malformed answer and is reported with a
        // different code from a failed transaction.
        if (result == null) {
            throw new MdaException(MdaErrorCode.inconsistentServiceResponse, "MdaIdentityService returned no result");
        }
        return result;
    }

    /** Like {@link #callOrFail} for a call without a result. */
    public static void runOrFail(RemoteAction action, FailureHandler onFailure) throws MdaException {
        try {
            action.run();
        } catch (RemoteException | RuntimeException e) {
            MdaLogger.errorWithCause("Remote call to MdaIdentityService failed", e);
            onFailure.run();
            throw new MdaException(MdaErrorCode.failure, "Remote call to MdaIdentityService failed: " + e);
        }
    }

    /** Runs the action; a failure is logged and swallowed. */
    public static void runQuietly(RemoteAction action) {
        try {
            action.run();
        } catch (RemoteException | RuntimeException e) {
            // Only these two exception kinds are caught; an Error still propagates.
            MdaLogger.errorWithCause("Remote call to MdaIdentityService failed (ignored)", e);
        }
    }
}
