/*
 * Process-wide singleton that owns one lazily created MdaClient and keeps it connected. Its own
 * listener logs connection changes and, on disconnect, reconnects if IMA is installed.
 * MdaClientOperation instances created here share this client and context.
 */
package app.mda;

import android.content.Context;

import utils.ImaUtils;
import listeners.MdaClientListener;
import types.MdaErrorCode;
import logging.MdaLogger;

import java.security.InvalidParameterException;

/**
 * Class managing MdaClient
 */
public class MdaClientManager {
    private Context context;
    private MdaClient client;
    /**
     * Reaches the client only through connect; an operation's connect installs its own listener in
     * place of this one.
     */
    private MdaClientListener listener = new MdaClientListener() {
        @Override
        public void onDisconnected() {
            MdaLogger.warning("MdaClientManager: Disconnected from  MdaIdentityService");
            reconnect();
        }

        @Override
        public void onConnectionFailed(MdaErrorCode errorCode) {
            MdaLogger.error("MdaClientManager: Failed to connected to MdaIdentityService. Error: " + errorCode.toString());
        }

        @Override
        public void onConnected() {
            MdaLogger.info("MdaClientManager: Connected to MdaIdentityService");
        }
    };

    public static MdaClientManager getInstance(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context parameter is null");
        }
        // Only the first context is kept; later calls with a different context return the same
        // instance unchanged.
        if (Holder.INSTANCE.context == null) {
            Holder.INSTANCE.context = context;
        }
        return Holder.INSTANCE;
    }

    public MdaClientOperation createOperation(MdaClientOperation.OperationRunnable mdaOperationRunnable) {
        if (mdaOperationRunnable == null) {
            throw new InvalidParameterException("mdaOperationRunnable parameter is null");
        }
        return new MdaClientOperation(this, mdaOperationRunnable);
    }

    public void connect() {
        // Skips when already connected, so a repeated connect does not replace the client's
        // current listener.
        if (getClient().isConnected()) {
            MdaLogger.info("MdaClientManager.connect() skipped IMdaClient is already connected");
            return;
        }

        getClient().connect(listener);
    }

    MdaClient getClient() {
        if (client == null) {
            // Created on first use from the context stored by getInstance.
            client = ImaUtils.createClient(context);
        }
        return client;
    }

    void reconnect() {
        // Check if IMA is installed on the device
        if (ImaUtils.isImaInstalled(context)) {
            MdaLogger.info("MdaClientManager: Reconnecting to MdaIdentityService");
            // Reconnecting goes through connect, so it re-attaches this manager's listener.
            this.connect();
        } else {
            MdaLogger.info("MdaClientManager: Skipped reconnecting to MdaIdentityService as IMA is not installed");
        }
    }

    Context getContext() {
        return context;
    }


    private static class Holder {
        private final static MdaClientManager INSTANCE = new MdaClientManager();
    }
}
