/*
 * STAND-IN for an outside service: the identity (sign-in) app's MdaIdentityService, package
 * com.imprivata.imda, binder interface com.imprivata.imda.sdk.aidl.IMdaIdentityService. That app
 * is not part of this project and cannot be had here, so tests bind this plain Service instead.
 * It is compiled with the tests only, never shipped, and shares no code with the app: it reads and
 * writes the parcels byte for byte as the app's MdaIdentityService.Stub.Proxy writes and reads them.
 */
package identitystub;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class IdentityStandInService extends Service {
    public static final String PACKAGE = "com.imprivata.imda";
    public static final String ACTION = "com.imprivata.imda.sdk.aidl.IMdaIdentityService";
    public static final String DESCRIPTOR = "com.imprivata.imda.sdk.aidl.IMdaIdentityService";
    public static final String BUNDLE_SESSION_UUID = "MDA_BUNDLE_PARAM_SESSION_UUID";

    /** Transaction codes of the service's interface. */
    public static final int TX_API_VERSION = 1, TX_SUBSCRIBE = 5, TX_UNSUBSCRIBE = 6,
            TX_OPEN = 11, TX_ACTIVATE = 12, TX_CLOSE = 13;
    /** Result codes the service answers with. */
    public static final long SUCCESS = 0, FAILURE = 1, API_NOT_AVAILABLE = 3;

    private final IdentityBinder binder = new IdentityBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public IdentityBinder getBinder() {
        return binder;
    }

    /** The service's binder and its state: open and active sessions, event subscribers. */
    public static final class IdentityBinder extends Binder {
        private long apiVersion = 4;
        private final Set<UUID> open = new LinkedHashSet<>();
        private final Set<UUID> active = new HashSet<>();
        private final List<IBinder> subscribers = new ArrayList<>();
        private boolean replaceNextSessionId;
        private String nextSessionId;

        public IdentityBinder() {
            // No local owner: callers in this process get the marshalling proxy, as across processes.
            attachInterface(null, DESCRIPTOR);
        }

        public synchronized void setApiVersion(long version) {
            apiVersion = version;
        }

        /** Makes the next open write this text (null too) as the session id, as a faulty service. */
        public synchronized void replaceNextSessionId(String sessionId) {
            replaceNextSessionId = true;
            nextSessionId = sessionId;
        }

        public synchronized boolean isOpen(UUID id) {
            return open.contains(id);
        }

        public synchronized boolean isActive(UUID id) {
            return active.contains(id);
        }

        public synchronized Set<UUID> openSessions() {
            return new LinkedHashSet<>(open);
        }

        @Override
        protected synchronized boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                case TX_API_VERSION:
                    data.enforceInterface(DESCRIPTOR);
                    reply.writeNoException();
                    reply.writeLong(apiVersion);
                    return true;
                case TX_SUBSCRIBE:
                case TX_UNSUBSCRIBE: {
                    data.enforceInterface(DESCRIPTOR);
                    IBinder callback = data.readStrongBinder();
                    long result = callback == null ? FAILURE : SUCCESS;
                    if (callback != null && code == TX_SUBSCRIBE) {
                        if (!subscribers.contains(callback)) {
                            subscribers.add(callback);
                        }
                    } else if (callback != null) {
                        result = subscribers.remove(callback) ? SUCCESS : FAILURE;
                    }
                    reply.writeNoException();
                    reply.writeLong(result);
                    return true;
                }
                case TX_OPEN: {
                    data.enforceInterface(DESCRIPTOR);
                    Bundle bundle = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : new Bundle();
                    reply.writeNoException();
                    if (apiVersion < 4) {
                        reply.writeLong(API_NOT_AVAILABLE);
                        reply.writeInt(0);
                        return true;
                    }
                    String written;
                    if (replaceNextSessionId) {
                        replaceNextSessionId = false;
                        written = nextSessionId;
                    } else {
                        UUID id = UUID.randomUUID();
                        open.add(id);
                        written = id.toString();
                    }
                    bundle.putString(BUNDLE_SESSION_UUID, written);
                    reply.writeLong(SUCCESS);
                    reply.writeInt(1);
                    bundle.writeToParcel(reply, 0);
                    return true;
                }
                case TX_ACTIVATE:
                case TX_CLOSE: {
                    data.enforceInterface(DESCRIPTOR);
                    UUID id = parse(data.readString());
                    long result;
                    if (apiVersion < 4) {
                        result = API_NOT_AVAILABLE;
                    } else if (id == null || !open.contains(id)) {
                        result = FAILURE;
                    } else {
                        if (code == TX_ACTIVATE) {
                            active.add(id);
                        } else {
                            active.remove(id);
                            open.remove(id);
                        }
                        result = SUCCESS;
                    }
                    reply.writeNoException();
                    reply.writeLong(result);
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static UUID parse(String text) {
            try {
                return text == null ? null : UUID.fromString(text);
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
    }
}
