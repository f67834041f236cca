/*
 * A callback interface for license provisioning results, carried across processes over Binder. A
 * Stub subclass receives calls and unpacks them in onTransact. asInterface gives callers either
 * the local Stub or a Proxy that packs each onResponse into a parcel. The descriptor string and
 * the transaction code must match on both ends.
 */
package net.renvifen.hamiapps.am.tunnel;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ILicenseProvisionRequestListener extends IInterface {

	public abstract void onResponse(int errorCode) throws RemoteException;

	public static abstract class Stub extends Binder implements ILicenseProvisionRequestListener {
		private static final String DESCRIPTOR = "net.renvifen.hamiapps.am.tunnel.ILicenseProvisionRequestListener";
		static final int TRANSACTION_onResponse = IBinder.FIRST_CALL_TRANSACTION;
		
		public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }
		
		/**
		 * Within the same process queryLocalInterface returns the Stub itself, so calls skip
		 * marshalling; otherwise a Proxy wraps the remote binder.
		 */
		public static ILicenseProvisionRequestListener asInterface(IBinder obj) {
			if ((obj == null)) {
				return null;
			}
			
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin != null && iin instanceof ILicenseProvisionRequestListener) {
				return ((ILicenseProvisionRequestListener)iin);
			}
			
			return new Proxy(obj);
		}
		
		@Override
		public IBinder asBinder() {
			return this;
		}
	
		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			
			switch (code)
	        {
	            case INTERFACE_TRANSACTION: {
	                reply.writeString(DESCRIPTOR);
	                return true;
	            }
	            case TRANSACTION_onResponse: {
	                // Rejects a parcel whose interface token does not match DESCRIPTOR; the Proxy
	                // writes that token before the argument.
	                data.enforceInterface(DESCRIPTOR);
	                int errorCode = data.readInt(); 
	                this.onResponse(errorCode);
	                return true;
	            }
	        }
	        return super.onTransact(code, data, reply, flags);
		}
		
		private static class Proxy implements ILicenseProvisionRequestListener {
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
			public void onResponse(int errorCode) throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(errorCode);
					// The call is one-way: transact returns without waiting for the receiver, so
					// no reply parcel is passed and the caller gets no result back.
					mRemote.transact(Stub.TRANSACTION_onResponse, _data, null, IBinder.FLAG_ONEWAY);
				}
				finally {
					// The parcel is recycled even if transact throws.
					_data.recycle();
				}
			}
			
		}
		
	}
}
