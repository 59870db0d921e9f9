/*
 * Base for Binder proxies that keeps the remote IBinder and sends a caller-filled Parcel as a
 * transaction, surfacing any exception the remote side wrote into the reply.
 */
package unnamed;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class RemoteInterfaceProxy implements IInterface {
    public final IBinder remote;
    public final String descriptor;
    public final int version;

    public RemoteInterfaceProxy(IBinder remote, String descriptor, int version) {
        this.version = version;
        this.remote = remote;
        this.descriptor = descriptor;
    }

    @Override
    public final IBinder asBinder() {
        switch (this.version) {
            case 0:
                return this.remote;
            default:
                return this.remote;
        }
    }

    public void transactRemote(Parcel parcel, int transactionCode) throws RemoteException {
        Parcel replyData = Parcel.obtain();
        try {
            // Flag 0 makes the call synchronous, so the reply is filled before readException runs.
            this.remote.transact(transactionCode, parcel, replyData, 0);
            replyData.readException();
        } finally {
            // Both parcels are recycled even on failure, so the caller must not touch parcel
            // afterwards.
            parcel.recycle();
            replyData.recycle();
        }
    }
}
