/*
 * Binder interface for a one-way callback that returns restored purchases as a result code, an
 * array of Transaction objects and a flag for more results. On the sending side, Proxy packs the
 * arguments and fires the call without waiting. On the receiving side, a Stub subclass unpacks
 * them in the same order in onTransact and calls onResponse. If queryLocalInterface finds the Stub
 * in the same process, asInterface returns it directly and skips the Parcel round trip.
 */
package net.renvifen.hamiapps.am.store;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IRestoreRequestListener extends IInterface {

    public static abstract class Stub extends Binder implements IRestoreRequestListener {

        static final int TRANSACTION_onResponse = IBinder.FIRST_CALL_TRANSACTION;

        private static final String DESCRIPTOR = "net.renvifen.hamiapps.am.store.IRestoreRequestListener";

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IRestoreRequestListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }

            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IRestoreRequestListener) {
                return (IRestoreRequestListener) iin;
            }

            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }

                case TRANSACTION_onResponse: {
                    data.enforceInterface(DESCRIPTOR);

                    int resultCode = data.readInt();
                    // The order here (int, typed array, int) must match Proxy.onResponse exactly.
                    // Transaction must expose a CREATOR for createTypedArray.
                    Transaction[] transactions = data.createTypedArray(Transaction.CREATOR);
                    // more travels as 1 or 0, and any nonzero int reads back as true.
                    boolean more = data.readInt() != 0;

                    this.onResponse(resultCode, transactions, more);

                    return true;
                }

                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements IRestoreRequestListener {

            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void onResponse(int resultCode, Transaction[] transactions, boolean more) throws RemoteException {
                Parcel data = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);

                    data.writeInt(resultCode);
                    data.writeTypedArray(transactions, 0);
                    data.writeInt(more ? 1 : 0);

                    // With FLAG_ONEWAY the call does not block, no reply is read, and a failure
                    // inside the receiver's onResponse is not reported back here.
                    mRemote.transact(Stub.TRANSACTION_onResponse, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }

    public void onResponse(int resultCode, Transaction[] transactions, boolean more) throws RemoteException;
}
