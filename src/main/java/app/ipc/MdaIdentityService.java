package app.ipc;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Client view of the identity service's binder interface. The argument order written into each
 * request parcel and the value order read from each reply must match the service side exactly.
 */
public interface MdaIdentityService extends IInterface {
    long activateCriticalAlarmSession(String str) throws RemoteException;

    long closeCriticalAlarmSession(String str) throws RemoteException;

    long getApiVersion() throws RemoteException;

    long openCriticalAlarmSession(Bundle bundle) throws RemoteException;

    long subscribe(MdaEventCallback mdaEventCallback) throws RemoteException;

    long unsubscribe(MdaEventCallback mdaEventCallback) throws RemoteException;

    abstract class Stub extends Binder implements MdaIdentityService {

        public Stub() {
        }

        /**
         * Null unless set elsewhere; each proxy method only hands a call to it when transact
         * returns false.
         */
        public static MdaIdentityService getDefaultImpl() {
            return Proxy.defaultImpl;
        }

        /**
         * Returns null for a null binder, and the local object when the service lives in this
         * process. Any other binder gets a Proxy that marshals the calls.
         */
        public static MdaIdentityService asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface("com.imprivata.imda.sdk.aidl.IMdaIdentityService");
            if (queryLocalInterface == null || !(queryLocalInterface instanceof MdaIdentityService)) {
                return new Proxy(iBinder);
            }
            return (MdaIdentityService) queryLocalInterface;
        }

        /**
         * Sends a fixed transaction code per method: 1 getApiVersion, 5 subscribe, 6 unsubscribe,
         * 11 open, 12 activate, 13 close. These must match the service's numbering.
         */
        private static class Proxy implements MdaIdentityService {
            public static MdaIdentityService defaultImpl;
            private IBinder remote;

            Proxy(IBinder paramIBinder) {
                this.remote = paramIBinder;
            }

            @Override
            // Implementation should return MDA SDK API Level
            public long getApiVersion() throws RemoteException {
                long l;
                // Both parcels come from the platform pool and go back in finally, also on the
                // early default-implementation return.
                Parcel parcel1 = Parcel.obtain();
                Parcel parcel2 = Parcel.obtain();

                try {
                    // write the interface token so the receiver can check it
                    parcel1.writeInterfaceToken("com.imprivata.imda.sdk.aidl.IMdaIdentityService");

                    // to get API version service has no arguments in the parcel, we don't need to write anything
                    if (!this.remote.transact(1, parcel1, parcel2, 0) && MdaIdentityService.Stub.getDefaultImpl() != null) {
                        return MdaIdentityService.Stub.getDefaultImpl().getApiVersion();
                    }
                    // check for exception
                    parcel2.readException();

                    // get result from the parcel
                    l = parcel2.readLong();
                } finally {
                    // always recycle parcels
                    parcel2.recycle();
                    parcel1.recycle();
                }
                // return result
                return l;
            }

            @Override
            public long subscribe(MdaEventCallback mdaEventCallback) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                long l;
                try {
                    obtain.writeInterfaceToken("com.imprivata.imda.sdk.aidl.IMdaIdentityService");
                    // Only the callback's binder is sent, and a null callback becomes a null
                    // binder.
                    obtain.writeStrongBinder(mdaEventCallback != null ? mdaEventCallback.asBinder() : null);
                    if (!this.remote.transact(5, obtain, obtain2, 0) && MdaIdentityService.Stub.getDefaultImpl() != null) {
                        return MdaIdentityService.Stub.getDefaultImpl().subscribe(mdaEventCallback);
                    }
                    obtain2.readException();
                    l = obtain2.readLong();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
                return l;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public long unsubscribe(MdaEventCallback mdaEventCallback) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                long l;
                try {
                    obtain.writeInterfaceToken("com.imprivata.imda.sdk.aidl.IMdaIdentityService");
                    // Sends the callback's binder in the same way subscribe does.
                    obtain.writeStrongBinder(mdaEventCallback != null ? mdaEventCallback.asBinder() : null);
                    if (!this.remote.transact(6, obtain, obtain2, 0) && MdaIdentityService.Stub.getDefaultImpl() != null) {
                        return MdaIdentityService.Stub.getDefaultImpl().unsubscribe(mdaEventCallback);
                    }
                    obtain2.readException();
                    l = obtain2.readLong();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
                return l;
            }

            @Override
            public long activateCriticalAlarmSession(String str) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                long l;
                try {
                    obtain.writeInterfaceToken("com.imprivata.imda.sdk.aidl.IMdaIdentityService");
                    obtain.writeString(str);
                    // The session is sent in its string form.
                    if (!this.remote.transact(12, obtain, obtain2, 0) && MdaIdentityService.Stub.getDefaultImpl() != null) {
                        return MdaIdentityService.Stub.getDefaultImpl().activateCriticalAlarmSession(str);
                    }
                    obtain2.readException();
                    l = obtain2.readLong();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
                return l;
            }

            @Override
            public long openCriticalAlarmSession(Bundle bundle) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                long l;
                try {
                    obtain.writeInterfaceToken("com.imprivata.imda.sdk.aidl.IMdaIdentityService");
                    // A leading 1 or 0 tells the service whether a Bundle follows. The reply uses
                    // the same flag to say whether the Bundle was written back.
                    if (bundle != null) {
                        obtain.writeInt(1);
                        bundle.writeToParcel(obtain, 0);
                    } else {
                        obtain.writeInt(0);
                    }
                    if (!this.remote.transact(11, obtain, obtain2, 0) && MdaIdentityService.Stub.getDefaultImpl() != null) {
                        return MdaIdentityService.Stub.getDefaultImpl().openCriticalAlarmSession(bundle);
                    }
                    obtain2.readException();
                    l = obtain2.readLong();
                    // The service writes results into the caller's Bundle. openSession reads the
                    // new session UUID from it this way.
                    if (obtain2.readInt() != 0) {
                        bundle.readFromParcel(obtain2);
                    }
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
                return l;
            }

            public long closeCriticalAlarmSession(String str) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                long l;
                try {
                    obtain.writeInterfaceToken("com.imprivata.imda.sdk.aidl.IMdaIdentityService");
                    obtain.writeString(str);
                    // The session id goes as a string, as it does for activate.
                    if (!this.remote.transact(13, obtain, obtain2, 0) && MdaIdentityService.Stub.getDefaultImpl() != null) {
                        return MdaIdentityService.Stub.getDefaultImpl().closeCriticalAlarmSession(str);
                    }
                    obtain2.readException();
                    l = obtain2.readLong();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
                return l;
            }
        }

    }
}
