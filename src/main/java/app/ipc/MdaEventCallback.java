/*
 * Receives event notifications from the identity service over Binder: the service sends
 * transaction code 1 carrying one int. Stub.onTransact unpacks that int and hands it to the
 * onEvent implementation, which runs on whichever Binder thread delivered the call.
 */
package app.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface MdaEventCallback extends IInterface {
    abstract class Stub extends Binder implements MdaEventCallback {

        public Stub()
        {
            attachInterface(this, "com.imprivata.imda.sdk.aidl.IMdaEventCallback");
        }
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == 1) {
                // enforceInterface rejects a parcel whose interface token does not match the
                // descriptor attached in the constructor.
                data.enforceInterface("com.imprivata.imda.sdk.aidl.IMdaEventCallback");
                onEvent(data.readInt());
                reply.writeNoException();
                return true;
            } else if (code != INTERFACE_TRANSACTION) {
                return super.onTransact(code, data, reply, flags);
            } else {
                reply.writeString("com.imprivata.imda.sdk.aidl.IMdaEventCallback");
                return true;
            }
        }
        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    void onEvent(int eventTypeId);
}
