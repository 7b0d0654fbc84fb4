/*
 * Callbacks for an MdaClient's connection; a failure arrives with its MdaErrorCode.
 */
package listeners;

import types.MdaErrorCode;

/** Connection state of an MdaClient; called on the main thread. */
public interface MdaClientListener {
    void onConnected();

    void onDisconnected();

    void onConnectionFailed(MdaErrorCode errorCode);
}
