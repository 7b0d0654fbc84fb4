/*
 * Client side of the identity service's Binder interface. Stub.asInterface turns the IBinder from
 * a service connection into a MdaIdentityService: it returns the in-process object when the binder
 * has one for the descriptor, and otherwise a Proxy. Each Proxy method writes the interface token
 * and its arguments, then sends a fixed transaction code (1, 5, 6, 11, 12 or 13) synchronously. It
 * then rethrows any exception the service wrote and reads back a long result. If transact returns
 * false and a default implementation is set, the call is redirected to that implementation
 * instead.
 */
package app.ipc;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface MdaIdentityService extends IInterface {
    /**
     * The session methods return status codes, which IdentityServiceConnection converts with
     * MdaErrorCode.fromCode.
     */
    long activateCriticalAlarmSession(String sessionUuid) throws RemoteException;

    long closeCriticalAlarmSession(String sessionUuid) throws RemoteException;

    long getApiVersion() throws RemoteException;

    /**
     * The bundle is passed both ways: the proxy sends it and, when the reply flags one, reads the
     * service's version back into the same object.
     */
    long openCriticalAlarmSession(Bundle bundle) throws RemoteException;

    long subscribe(MdaEventCallback mdaEventCallback) throws RemoteException;

    long unsubscribe(MdaEventCallback mdaEventCallback) throws RemoteException;

    abstract class Stub extends Binder implements MdaIdentityService {

        public Stub() {
        }

        /**
         * Returns the fallback that every Proxy method uses when transact reports the code was not
         * handled; it is null unless defaultImpl is assigned.
         */
        public static MdaIdentityService getDefaultImpl() {
            return Proxy.defaultImpl;
        }

        public static MdaIdentityService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // A non-null local interface means the service object lives in this process, so it is
            // used directly with no parceling.
            IInterface localInterface = binder.queryLocalInterface("com.imprivata.imda.sdk.aidl.IMdaIdentityService");
            if (localInterface == null || !(localInterface instanceof MdaIdentityService)) {
                return new Proxy(binder);
            }
            return (MdaIdentityService) localInterface;
        }

        private static class Proxy implements MdaIdentityService {
            public static MdaIdentityService defaultImpl;
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            // Implementation should return MDA SDK API Level
            public long getApiVersion() throws RemoteException {
                long result;
                // Parcels come from a shared pool and must be returned with recycle. The finally
                // block does this on both the normal path and the early-return path.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    // write the interface token so the receiver can check it
                    data.writeInterfaceToken("com.imprivata.imda.sdk.aidl.IMdaIdentityService");

                    // to get API version service has no arguments in the parcel, we don't need to write anything
                    if (!this.remote.transact(1, data, reply, 0) && MdaIdentityService.Stub.getDefaultImpl() != null) {
                        // Reached only when the binder did not handle code 1 and a default
                        // implementation exists; its answer replaces the remote one.
                        return MdaIdentityService.Stub.getDefaultImpl().getApiVersion();
                    }
                    // check for exception
                    reply.readException();

                    // get result from the parcel
                    result = reply.readLong();
                } finally {
                    // always recycle parcels
                    reply.recycle();
                    data.recycle();
                }
                // return result
                return result;
            }

            @Override
            public long subscribe(MdaEventCallback mdaEventCallback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                long result;
                try {
                    data.writeInterfaceToken("com.imprivata.imda.sdk.aidl.IMdaIdentityService");
                    // A null callback is sent as a null binder. Otherwise the callback's own
                    // Binder goes across, which lets the service call onEvent back into this
                    // process.
                    data.writeStrongBinder(mdaEventCallback != null ? mdaEventCallback.asBinder() : null);
                    if (!this.remote.transact(5, data, reply, 0) && MdaIdentityService.Stub.getDefaultImpl() != null) {
                        return MdaIdentityService.Stub.getDefaultImpl().subscribe(mdaEventCallback);
                    }
                    reply.readException();
                    result = reply.readLong();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public IBinder asBinder() {
                // Returns the remote binder, so a Proxy is identified by the connection it wraps.
                return remote;
            }

            @Override
            public long unsubscribe(MdaEventCallback mdaEventCallback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                long result;
                try {
                    data.writeInterfaceToken("com.imprivata.imda.sdk.aidl.IMdaIdentityService");
                    data.writeStrongBinder(mdaEventCallback != null ? mdaEventCallback.asBinder() : null);
                    if (!this.remote.transact(6, data, reply, 0) && MdaIdentityService.Stub.getDefaultImpl() != null) {
                        return MdaIdentityService.Stub.getDefaultImpl().unsubscribe(mdaEventCallback);
                    }
                    reply.readException();
                    result = reply.readLong();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public long activateCriticalAlarmSession(String sessionUuid) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                long result;
                try {
                    data.writeInterfaceToken("com.imprivata.imda.sdk.aidl.IMdaIdentityService");
                    // The UUID travels as its string form, and code 12 must match the service's
                    // numbering for activation.
                    data.writeString(sessionUuid);
                    if (!this.remote.transact(12, data, reply, 0) && MdaIdentityService.Stub.getDefaultImpl() != null) {
                        return MdaIdentityService.Stub.getDefaultImpl().activateCriticalAlarmSession(sessionUuid);
                    }
                    reply.readException();
                    result = reply.readLong();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public long openCriticalAlarmSession(Bundle bundle) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                long result;
                try {
                    data.writeInterfaceToken("com.imprivata.imda.sdk.aidl.IMdaIdentityService");
                    // A leading int flag, 1 or 0, tells the receiver whether a Bundle follows, so
                    // a null bundle is sent as the flag 0 alone.
                    if (bundle != null) {
                        data.writeInt(1);
                        bundle.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    if (!this.remote.transact(11, data, reply, 0) && MdaIdentityService.Stub.getDefaultImpl() != null) {
                        return MdaIdentityService.Stub.getDefaultImpl().openCriticalAlarmSession(bundle);
                    }
                    reply.readException();
                    result = reply.readLong();
                    // The reply carries the long result first, then a flag. When the flag is
                    // non-zero, the service's written-back Bundle overwrites the caller's bundle,
                    // which is how openSession receives the new session UUID.
                    if (reply.readInt() != 0) {
                        bundle.readFromParcel(reply);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            public long closeCriticalAlarmSession(String sessionUuid) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                long result;
                try {
                    data.writeInterfaceToken("com.imprivata.imda.sdk.aidl.IMdaIdentityService");
                    data.writeString(sessionUuid);
                    // Code 13 closes a session; as with activation, the session is identified only
                    // by its UUID string.
                    if (!this.remote.transact(13, data, reply, 0) && MdaIdentityService.Stub.getDefaultImpl() != null) {
                        return MdaIdentityService.Stub.getDefaultImpl().closeCriticalAlarmSession(sessionUuid);
                    }
                    reply.readException();
                    result = reply.readLong();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }
        }

    }
}
