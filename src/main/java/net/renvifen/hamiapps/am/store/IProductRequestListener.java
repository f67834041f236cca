/*
 * Binder interface for a one-way callback that delivers a product query result: a result code, an
 * array of Product objects, the identifiers that were rejected, and a flag for more results. The
 * caller holds a Proxy that writes the arguments into a Parcel and sends it without waiting for a
 * reply. The receiver subclasses Stub, whose onTransact reads the arguments back in the same order
 * and calls onResponse. When the binder lives in the same process, asInterface returns the local
 * Stub itself, so no parceling happens.
 */
package net.renvifen.hamiapps.am.store;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IProductRequestListener extends IInterface {

    public static abstract class Stub extends Binder implements IProductRequestListener {

        static final int TRANSACTION_onResponse = IBinder.FIRST_CALL_TRANSACTION;

        private static final String DESCRIPTOR = "net.renvifen.hamiapps.am.store.IProductRequestListener";

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IProductRequestListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }

            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IProductRequestListener) {
                return (IProductRequestListener) iin;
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
                    // enforceInterface checks the token that Proxy wrote with writeInterfaceToken
                    // and throws SecurityException when it names another descriptor.
                    data.enforceInterface(DESCRIPTOR);

                    int resultCode = data.readInt();
                    // Reads must follow the write order in Proxy.onResponse exactly. Product needs
                    // a CREATOR, and a null array sent by the proxy comes back as null.
                    Product[] products = data.createTypedArray(Product.CREATOR);
                    String[] invalidIdentifier = data.createStringArray();
                    boolean more = data.readInt() != 0;

                    this.onResponse(resultCode, products, invalidIdentifier, more);

                    return true;
                }

                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements IProductRequestListener {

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
            public void onResponse(int resultCode, Product[] products, String[] invalidIdentifier, boolean more) throws RemoteException {
                Parcel data = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);

                    data.writeInt(resultCode);
                    data.writeTypedArray(products, 0);
                    data.writeStringArray(invalidIdentifier);
                    data.writeInt(more ? 1 : 0);

                    // FLAG_ONEWAY returns as soon as the data is queued, so no reply Parcel is
                    // passed, and exceptions thrown by the receiver's onResponse never reach this
                    // caller.
                    mRemote.transact(Stub.TRANSACTION_onResponse, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }

    public void onResponse(int resultCode, Product[] products, String[] invalidIdentifier, boolean more) throws RemoteException;
}
