/*
 * Binder interface for three store requests, each taking a request Bundle and a listener binder. A
 * client wraps the service's binder with Stub.asInterface; in another process this gives a Proxy
 * that writes the interface token, a 1 or 0 flag with the Bundle, and the listener into a Parcel
 * and transacts with that method's code. On the service side Stub.onTransact reads them back in
 * the same order and calls the subclass's implementation. The answer reaches the client only
 * through the listener, never through the reply.
 */
package net.renvifen.hamiapps.am.store;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * In-app billing service for client apps. Each call hands a request Bundle and a listener; the answer comes back through the
 * listener.
 */
public interface IStoreService extends IInterface {

    /**
     * Service side: subclasses implement the three methods, and onTransact turns incoming
     * transactions into calls to them.
     */
    public static abstract class Stub extends Binder implements IStoreService {

        /**
         * Proxy and Stub must agree on these codes; changing or reordering them breaks clients
         * built against the old values.
         */
        static final int TRANSACTION_sendProductRequest = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_sendTransactionStateRequest = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_sendRestoreRequest = IBinder.FIRST_CALL_TRANSACTION + 2;

        /**
         * Written by Proxy as the interface token and checked by enforceInterface; also the answer
         * to INTERFACE_TRANSACTION.
         */
        private static final String DESCRIPTOR = "net.renvifen.hamiapps.am.store.IStoreService";

        public Stub() {
            // Lets queryLocalInterface in the same process return this object itself.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null. In the same process the local object is returned and calls are
         * plain Java calls without parceling; otherwise calls go through a Proxy.
         */
        public static IStoreService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }

            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IStoreService) {
                return (IStoreService) iin;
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
                // Answers the system's interface query with the descriptor.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }

                case TRANSACTION_sendProductRequest: {
                    // Throws SecurityException when the caller's interface token does not match.
                    data.enforceInterface(DESCRIPTOR);
                    // Order must match Proxy.sendProductRequest: a Bundle flagged 1 or 0, then the listener.
                    Bundle bundle = (data.readInt() != 0) ? Bundle.CREATOR.createFromParcel(data) : null;
                    // A null listener binder gives a null listener, which the implementation
                    // receives as is.
                    IProductRequestListener listener = IProductRequestListener.Stub.asInterface(data.readStrongBinder());
                    this.sendProductRequest(bundle, listener);
                    // Reached only after the implementation returns; the client's transact blocks
                    // until then.
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_sendTransactionStateRequest: {
                    data.enforceInterface(DESCRIPTOR);
                    // Order must match Proxy.sendTransactionStateRequest: a Bundle flagged 1 or 0, then the listener.
                    Bundle bundle = (data.readInt() != 0) ? Bundle.CREATOR.createFromParcel(data) : null;
                    ITransactionStateRequestListener listener = ITransactionStateRequestListener.Stub.asInterface(data.readStrongBinder());
                    this.sendTransactionStateRequest(bundle, listener);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_sendRestoreRequest: {
                    data.enforceInterface(DESCRIPTOR);
                    // Order must match Proxy.sendRestoreRequest: a Bundle flagged 1 or 0, then the listener.
                    Bundle bundle = (data.readInt() != 0) ? Bundle.CREATOR.createFromParcel(data) : null;
                    IRestoreRequestListener listener = IRestoreRequestListener.Stub.asInterface(data.readStrongBinder());
                    this.sendRestoreRequest(bundle, listener);
                    reply.writeNoException();
                    return true;
                }

                default: {
                    // Other codes go to Binder, which handles system transactions and returns
                    // false for unknown ones.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        /**
         * Client side: turns each method call into one transaction on the remote binder.
         */
        private static class Proxy implements IStoreService {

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
            public void sendProductRequest(Bundle bundle, IProductRequestListener listener) throws RemoteException {
                // Parcels come from a pool and are recycled in finally, even when transact throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The 1 or 0 flag lets a null Bundle travel; the Stub reads the flag before
                    // the Bundle.
                    if (bundle != null) {
                        data.writeInt(1);
                        bundle.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    // Flags 0 means a two-way call: the caller waits until the service's method
                    // returns, not until the listener is called.
                    mRemote.transact(Stub.TRANSACTION_sendProductRequest, data, reply, 0);
                    // Rethrows any exception the service wrote into the reply.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void sendTransactionStateRequest(Bundle bundle, ITransactionStateRequestListener listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (bundle != null) {
                        data.writeInt(1);
                        bundle.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_sendTransactionStateRequest, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void sendRestoreRequest(Bundle bundle, IRestoreRequestListener listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (bundle != null) {
                        data.writeInt(1);
                        bundle.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_sendRestoreRequest, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    /**
     * Each call hands over the request; its result comes through the listener, and RemoteException
     * means the binder call itself failed.
     */
    public void sendProductRequest(Bundle bundle, IProductRequestListener listener) throws RemoteException;
    public void sendTransactionStateRequest(Bundle bundle, ITransactionStateRequestListener listener) throws RemoteException;
    public void sendRestoreRequest(Bundle bundle, IRestoreRequestListener listener) throws RemoteException;
}
