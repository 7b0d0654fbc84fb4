/*
 * Holds the bound identity service and routes calls to it. Android calls onServiceConnected, which
 * stores the proxy, reads the API version (falling back to 2), subscribes the shared eventCallback
 * if listeners are already registered, and then posts onConnected. onServiceDisconnected undoes
 * that state. The session methods require version 4 or higher and turn the service's long status
 * into an MdaErrorCode, throwing MdaException for anything but success. Events arrive on a Binder
 * thread and are re-posted to the main thread before they reach listeners.
 */
package app.mda;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import app.ipc.MdaEventCallback;
import app.ipc.MdaIdentityService;
import listeners.MdaClientListener;
import listeners.MdaEventListener;
import types.MdaErrorCode;
import types.MdaEventType;
import exceptions.MdaException;
import remote.RemoteCallHelper;
import logging.MdaLogger;
import app.security.SecureStringsManager;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

class IdentityServiceConnection implements ServiceConnection {
    /**
     * True only between onServiceConnected and onServiceDisconnected; MdaClientImpl.isConnected
     * also checks its own bind flag.
     */
    private boolean bound = false;
    /**
     * Starts at 2 and is replaced on each connection. The critical alarm session calls need 4 or
     * more, so the default keeps them unavailable until a real version is read.
     */
    private long apiVersion = 2;
    private List<MdaEventListener> eventListeners = new ArrayList<>();
    /**
     * Listeners keyed by event type; a missing key means no listener for that type.
     */
    private Map<MdaEventType, List<MdaEventListener>> listenersByEvent = new EnumMap<>(MdaEventType.class);
    private MdaIdentityService service;
    private MdaClientListener listener;

    /**
     * A single callback instance is passed to both subscribe and unsubscribe, so the service
     * receives the same binder in both calls.
     */
    private MdaEventCallback eventCallback = new MdaEventCallback.Stub() {
        @Override
        public void onEvent(int eventTypeId) {
            final MdaEventType eventType = MdaEventType.fromId(eventTypeId);
            // Ids that fromId maps to unknown are dropped before anything is posted.
            if (eventType == MdaEventType.unknown) {
                return;
            }

            // Hops to the main thread, so listeners are invoked there and the listener collections
            // are read on the main thread rather than the Binder thread.
            MainThreadExecutor.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    // Listeners in eventListeners receive every event. Those in listenersByEvent
                    // receive only the type they are keyed under.
                    for (MdaEventListener listener : eventListeners) {
                        listener.onEvent(eventType);
                    }
                    List<MdaEventListener> typeListeners = listenersByEvent.get(eventType);
                    if (typeListeners != null) {
                        for (MdaEventListener listener : typeListeners) {
                            listener.onEvent(eventType);
                        }
                    }
                    SecureStringsManager.getInstance().scheduleFreeUp();
                }
            });
        }
    };

    void activateSession(final UUID uuid) throws MdaException {
        // The version check comes first: with the default of 2 left by a failed version read, this
        // throws apiNotAvailable before any remote call.
        if (this.apiVersion < 4L) {
            throw new MdaException(MdaErrorCode.apiNotAvailable, "IMA version doesn't support Critical Alarm notification API: activateCriticalAlarmSession()");
        }

        Long result = RemoteCallHelper.callOrFail(new RemoteCallHelper.RemoteCall<Long>() {
            @Override
            public Long run() throws RemoteException {
                return service.activateCriticalAlarmSession(uuid.toString());
            }
        }, new RemoteCallHelper.FailureHandler() {
            @Override
            public void run() throws MdaException {
                throw new MdaException(MdaErrorCode.inconsistentServiceResponse, "Failed to activate Critical Alarm Session.");
            }
        });

        // The long returned by the service is mapped to an MdaErrorCode: a value mapping to
        // success returns normally, and any other mapped code becomes the error code of the thrown
        // MdaException.
        MdaErrorCode operationResult = MdaErrorCode.fromCode(result);
        if(operationResult != MdaErrorCode.success) {
            throw  new MdaException(operationResult, "Failed to activate Critical Alarm Session. Error: " + operationResult.name());
        }
    }

    void closeSession(final UUID uuid) {
        if (this.apiVersion < 4L) {
            MdaLogger.error("IMA version doesn't support Critical Alarm notification API. closeCriticalAlarmSession()");
        }

        RemoteCallHelper.runQuietly(new RemoteCallHelper.RemoteAction() {
            @Override
            public void run() throws RemoteException {
                long result = service.closeCriticalAlarmSession(uuid.toString());
                MdaLogger.info("Critical Alarm Session closing result: " + MdaErrorCode.fromCode(result).name());
            }
        });
    }

    UUID openSession() throws MdaException {
        if (this.apiVersion < 4L) {
            throw new MdaException(MdaErrorCode.apiNotAvailable, "IMA version doesn't support Critical Alarm notification API: openCriticalAlarmSession()");
        }

        // An empty bundle that the proxy fills from the reply; the session UUID is then read from
        // it under MDA_BUNDLE_PARAM_SESSION_UUID.
        final Bundle bundle = new Bundle();

        Long operationResult = RemoteCallHelper.call(new RemoteCallHelper.ResultCall<Long>() {
            @Override
            public Long run() throws RemoteException {
                return service.openCriticalAlarmSession(bundle);
            }
        });

        MdaErrorCode errorCode = MdaErrorCode.fromCode(operationResult);
        if (errorCode != MdaErrorCode.success) {
            throw new MdaException(errorCode, "Failed to open critical alarm session. Error: " + errorCode.name());
        }

        // Null, empty and unparsable values each get their own message, but all three map to
        // inconsistentServiceResponse.
        String sessionUuid = bundle.getString("MDA_BUNDLE_PARAM_SESSION_UUID", null);
        if(sessionUuid == null){
            throw new MdaException(MdaErrorCode.inconsistentServiceResponse, "IMA returned null for UUID of created Critical Alarm Session");
        }
        if(sessionUuid.isEmpty()){
            throw new MdaException(MdaErrorCode.inconsistentServiceResponse, "IMA returned empty value for UUID of created Critical Alarm Session");
        }
        try {
            return UUID.fromString(sessionUuid);
        }catch (IllegalArgumentException e){
           throw  new MdaException(MdaErrorCode.inconsistentServiceResponse, "IMA returned invalid Critical Alarm Session UUID");
        }
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        // Stored before fetchApiVersion and subscribeToEvents run, because both call through
        // service.
        service = MdaIdentityService.Stub.asInterface(iBinder);
        // Registers this connection as the executor's active one; onServiceDisconnected clears it
        // only if it is still this instance.
        MainThreadExecutor.getInstance().setConnection(this);
        try {
            apiVersion = fetchApiVersion();
            MdaLogger.info("Got MdaIdentityService version: " + apiVersion);
        } catch (MdaException e) {
            // fall back to API version 2
            MdaLogger.errorWithCause("Failed to get service API version, defaulting to 2", e);
            apiVersion = 2;
        }

        // Set before subscribing and before onConnected is posted, so a listener reacting to
        // onConnected sees isBound as true.
        bound = true;
        // subscribed while not connected, subscribe now
        if (hasListeners()) {
            try {
                subscribeToEvents();
            } catch (MdaException e) {
                // A failed subscribe is only logged, and the connection is still reported as
                // connected.
                MdaLogger.errorWithCause(e.getMessage(), e);
            }
        }

        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onConnected();
                }
            }
        });
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        // State is cleared in the reverse order of onServiceConnected, and the listener is
        // notified afterwards on the main thread.
        service = null;
        MainThreadExecutor.getInstance().clearConnection(this);
        bound = false;

        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onDisconnected();
                }
                SecureStringsManager.getInstance().scheduleFreeUp();
            }
        });
    }

    private boolean hasListeners() {
        // True when either collection has any entry, including a type key whose list is empty.
        return !eventListeners.isEmpty() || !listenersByEvent.isEmpty();
    }

    private void subscribeToEvents() throws MdaException {
        RemoteCallHelper.runOrFail(
                new RemoteCallHelper.RemoteAction() {
                    @Override
                    public void run() throws RemoteException {
                        service.subscribe(eventCallback);
                    }
                }, new RemoteCallHelper.FailureHandler() {
                    @Override
                    public void run() throws MdaException {
                        throw new MdaException(MdaErrorCode.failure, "Failed to subscribe to MDA SDK");
                    }
                });
    }

    long fetchApiVersion() throws MdaException {
        // Any failure reported by RemoteCallHelper becomes inconsistentServiceResponse;
        // onServiceConnected catches it and falls back to version 2.
        return RemoteCallHelper.callOrFail(new RemoteCallHelper.RemoteCall<Long>() {
            @Override
            public Long run() throws RemoteException {
                return service.getApiVersion();
            }
        }, new RemoteCallHelper.FailureHandler() {
            @Override
            public void run() throws MdaException {
                throw new MdaException(MdaErrorCode.inconsistentServiceResponse, "Failed to get MDA SDK version");
            }
        });
    }

    boolean isBound() {
        return bound;
    }

    void setListener(MdaClientListener mdaClientListener) {
        listener = mdaClientListener;
    }

    void unsubscribeFromEvents() {
        RemoteCallHelper.runQuietly(
                new RemoteCallHelper.RemoteAction() {
                    @Override
                    public void run() throws RemoteException {
                        // The listener collections are cleared only after unsubscribe returns; if
                        // unsubscribe throws, the two clear calls in this action are not reached.
                        service.unsubscribe(eventCallback);
                        eventListeners.clear();
                        listenersByEvent.clear();
                    }
                });
    }
}
