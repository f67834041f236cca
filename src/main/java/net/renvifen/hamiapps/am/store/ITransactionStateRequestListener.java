/*
 * Binder interface for a one-way callback that reports a transaction's state as two ints: a result
 * code and the state. Proxy, on the calling side, writes both ints after the interface token and
 * sends them without waiting. Stub.onTransact, on the receiving side, checks the token, reads the
 * ints in the same order and passes them to onResponse. asInterface gives back the Stub itself for
 * a same-process binder and wraps any other binder in a Proxy.
 */
package net.renvifen.hamiapps.am.store;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ITransactionStateRequestListener extends IInterface {

    public static abstract class Stub extends Binder implements ITransactionStateRequestListener {

        static final int TRANSACTION_onResponse = IBinder.FIRST_CALL_TRANSACTION;

        private static final String DESCRIPTOR = "net.renvifen.hamiapps.am.store.ITransactionStateRequestListener";

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static ITransactionStateRequestListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }

            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof ITransactionStateRequestListener) {
                return (ITransactionStateRequestListener) iin;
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
                    // Result code comes first, then state, matching Proxy's write order. Swapping
                    // either side mixes the two values silently, because both are plain ints.
                    int state = data.readInt();

                    this.onResponse(resultCode, state);

                    return true;
                }

                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements ITransactionStateRequestListener {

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
            public void onResponse(int resultCode, int state) throws RemoteException {
                Parcel data = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);

                    data.writeInt(resultCode);
                    data.writeInt(state);

                    // FLAG_ONEWAY means the call returns without a reply Parcel, and the
                    // receiver's errors stay on its side.
                    mRemote.transact(Stub.TRANSACTION_onResponse, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    // Recycling in finally returns the Parcel to the pool even when transact
                    // throws.
                    data.recycle();
                }
            }
        }
    }

    public void onResponse(int resultCode, int state) throws RemoteException;
}
