/*
 * Binder interface with one call, sendLicenseProvisionRequest, which hands a Bundle and a listener
 * to the service side. A service extends Stub and implements the method. A client wraps the
 * IBinder it received with Stub.asInterface and calls through the result: locally it calls the
 * Stub directly, remotely it calls a Proxy that writes the arguments into a Parcel and transacts.
 * Stub.onTransact reads the arguments back, calls the implementation and replies with a
 * no-exception status.
 */
package net.renvifen.hamiapps.am.tunnel;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Licence provisioning service for partner apps. Each call hands a request Bundle and a listener; the answer comes back through the
 * listener.
 */
public interface ITunnelService extends IInterface {

    public static abstract class Stub extends Binder implements ITunnelService {

        /**
         * The only call code, taken from the first user transaction number.
         */
        static final int TRANSACTION_sendLicenseProvisionRequest = IBinder.FIRST_CALL_TRANSACTION + 0;

        private static final String DESCRIPTOR = "net.renvifen.hamiapps.am.tunnel.ITunnelService";

        public Stub() {
            // attachInterface lets queryLocalInterface on this binder return the Stub itself,
            // which is what gives same-process callers their direct path.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static ITunnelService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }

            // A Stub in the same process is returned as is, so calls skip marshalling. A binder
            // from another process gets a Proxy.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof ITunnelService) {
                return (ITunnelService) iin;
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
                    // Answers the framework's descriptor query so it can tell which interface this
                    // binder serves.
                    reply.writeString(DESCRIPTOR);
                    return true;
                }

                case TRANSACTION_sendLicenseProvisionRequest: {
                    // Throws SecurityException when the caller's interface token differs from this
                    // descriptor.
                    data.enforceInterface(DESCRIPTOR);
                    // Order must match Proxy.sendLicenseProvisionRequest: a Bundle flagged 1 or 0, then the listener.
                    Bundle bundle = (data.readInt() != 0) ? Bundle.CREATOR.createFromParcel(data) : null;
                    ILicenseProvisionRequestListener listener = ILicenseProvisionRequestListener.Stub.asInterface(data.readStrongBinder());
                    this.sendLicenseProvisionRequest(bundle, listener);
                    // Pairs with reply.readException in the Proxy, telling the caller that the
                    // call completed.
                    reply.writeNoException();
                    return true;
                }

                default: {
                    // Unknown codes fall through to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements ITunnelService {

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
            public void sendLicenseProvisionRequest(Bundle bundle, ILicenseProvisionRequestListener listener) throws RemoteException {
                // Parcels come from a pool and must be recycled. The finally block does this even
                // when transact or readException throws.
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
                    // A null listener travels as a null binder.
                    data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    // Flag 0 makes this a synchronous call that waits for the reply.
                    mRemote.transact(Stub.TRANSACTION_sendLicenseProvisionRequest, data, reply, 0);
                    // Rethrows on this side any exception the remote side recorded in the reply.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    public void sendLicenseProvisionRequest(Bundle bundle, ILicenseProvisionRequestListener listener) throws RemoteException;
}
