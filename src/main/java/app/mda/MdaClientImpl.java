/*
 * MdaClient that binds to the identity service and forwards session calls to an
 * IdentityServiceConnection. Being connected takes two flags: bound says bindService accepted the
 * request, and the connection's own flag says onServiceConnected has run. isConnected requires
 * both, and every session method checks it first. Connection-result callbacks to the listener are
 * posted to the main thread rather than called inline.
 */
package app.mda;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import utils.ImaUtils;
import utils.ServiceLocator;
import listeners.MdaClientListener;
import types.MdaErrorCode;
import exceptions.MdaException;
import session.MdaSession;
import session.MdaSessionFactory;
import logging.MdaLogger;
import app.security.SecureStringsManager;

import java.security.InvalidParameterException;
import java.util.UUID;

class MdaClientImpl implements MdaClient {
    private boolean bound = false;
    private Context context;
    private MdaClientListener listener;
    private IdentityServiceConnection identityConnection;

    MdaClientImpl(Context context) {
        if (context == null) {
            throw new InvalidParameterException("context parameter is null");
        }
        this.context = context;
        this.identityConnection = new IdentityServiceConnection();
        MdaLogger.info("MdaClient instantiated, client SDK version: " + ImaUtils.getSdkVersion());
    }

    /**
     * Throws noConnectionToService when either flag is false, for example when bindService was
     * accepted but onServiceConnected has not yet been called.
     */
    private void ensureConnected() throws MdaException {
        if (!isConnected()) {
            throw new MdaException(MdaErrorCode.noConnectionToService, "Client not connected to MDA");
        }
    }

    @Override
    public boolean isConnected() {
        return bound && identityConnection.isBound();
    }

    @Override
    public MdaSession createSession(UUID activeSessionUuid) throws MdaException {
        if (activeSessionUuid == null) {
            throw new InvalidParameterException("sessionUuid parameter is null");
        }

        ensureConnected();
        // Activation happens remotely before the session object exists, so a rejected UUID throws
        // and no MdaSession is created.
        identityConnection.activateSession(activeSessionUuid);
        return MdaSessionFactory.create(activeSessionUuid, context);
    }

    @Override
    public void connect(final MdaClientListener mdaClientListener) {
        if (mdaClientListener == null) {
            throw new InvalidParameterException("listener parameter is null");
        }

        MdaLogger.info("Connecting to IdentityService provider, SDK version: " + ImaUtils.getSdkVersion());
        listener = mdaClientListener;
        // The connection keeps its own reference, used for onConnected and onDisconnected; a later
        // connect replaces both references.
        identityConnection.setListener(mdaClientListener);

        if (isConnected()) {
            // repeated attempt to connect no need to change state.
            MdaLogger.info("Already bound to MDA service");
            // When already connected, the new listener still gets onConnected, posted so that it
            // never runs inside this call.
            MainThreadExecutor.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onConnected();
                    }
                }
            });
            return;
        }

        try {
            MdaLogger.info("Initiating connection to MdaIdentityService");
            ComponentName serviceComponent = ServiceLocator.findServiceComponent(this.context);
            if (serviceComponent == null) {
                notifyConnectionFailure(MdaErrorCode.noServiceProviderInstalled);
                return;
            }
            Intent serviceIntent = new Intent();
            serviceIntent.setPackage(this.context.getPackageName());
            serviceIntent.setComponent(serviceComponent);
            // The service is started before binding and then bound with BIND_AUTO_CREATE. bound
            // reflects only whether the bind request was accepted, not whether onServiceConnected
            // has run.
            this.context.startService(serviceIntent);

            bound = context.bindService(serviceIntent, identityConnection, Context.BIND_AUTO_CREATE);
            MdaLogger.info("MdaIdentityService binding result: " + bound);

            if (!bound) {
                notifyConnectionFailure(MdaErrorCode.serviceBindingFailed);
            }
        } catch (Exception e) {
            // Any exception from locating, starting or binding lands here and is reported as
            // exceptionConnectingToService, whatever its type.
            MdaLogger.errorWithCause("SecurityException: can't bind to  AIDL MDA Service, check permission in Manifest", e);
            notifyConnectionFailure(MdaErrorCode.exceptionConnectingToService);
        }
    }

    @Override
    public void closeSession(UUID sessionUUID) throws MdaException {
        if (sessionUUID == null) {
            throw new InvalidParameterException("sessionUuid parameter is null");
        }

        ensureConnected();
        identityConnection.closeSession(sessionUUID);
    }

    @Override
    public UUID openSession() throws MdaException {
        ensureConnected();
        return identityConnection.openSession();
    }

    @Override
    public void disconnect() {
        // When not connected, this still drops the listener, unbinds an accepted bind request and
        // schedules the free-up, but skips unsubscribe.
        if (!isConnected()) {
            MdaLogger.info("MDA client is not connected to MDA");
            if (bound) {
                // Cleared before unbinding, so isConnected is already false when unbindService is
                // called.
                bound = false;
                context.unbindService(identityConnection);
            }
            listener = null;
            identityConnection.setListener(null);
            SecureStringsManager.getInstance().scheduleFreeUp();
            return;
        }
        bound = false;
        // Unsubscribing happens while the service is still bound, before unbindService.
        identityConnection.unsubscribeFromEvents();
        // The listener is cleared in both places, so callbacks that were posted but have not yet
        // run find null and deliver nothing.
        listener = null;
        identityConnection.setListener(null);
        context.unbindService(identityConnection);
        SecureStringsManager.getInstance().scheduleFreeUp();
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // Runs when the client is garbage collected, as one more point where the free-up is
        // scheduled.
        SecureStringsManager.getInstance().scheduleFreeUp();
    }

    private void notifyConnectionFailure(final MdaErrorCode errorCode) {
        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                // The listener is read when the Runnable runs, not when it is posted, so a
                // disconnect in between suppresses the failure callback.
                if (listener != null) {
                    listener.onConnectionFailed(errorCode);
                }
            }
        });
    }
}
