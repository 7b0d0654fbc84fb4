package app.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface MdaEventCallback extends IInterface {
    /**
     * Receiving side of the event callback: the service calls onEvent on this binder from its own
     * process.
     */
    abstract class Stub extends Binder implements MdaEventCallback {

        public Stub()
        {
            // Registers the descriptor so in-process lookups find this object and the
            // enforceInterface check below matches.
            attachInterface(this, "com.imprivata.imda.sdk.aidl.IMdaEventCallback");
        }
        @Override
        public boolean onTransact(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException {
            // Code 1 carries one int event id; the descriptor is checked before the id is read.
            if (i == 1) {
                parcel.enforceInterface("com.imprivata.imda.sdk.aidl.IMdaEventCallback");
                onEvent(parcel.readInt());
                parcel2.writeNoException();
                return true;
            } else if (i != 1598968902) {
                return super.onTransact(i, parcel, parcel2, i2);
            } else {
                // Answers a descriptor query with the same string that was registered in the
                // constructor.
                parcel2.writeString("com.imprivata.imda.sdk.aidl.IMdaEventCallback");
                return true;
            }
        }
        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    void onEvent(int i);
}
