/*
 * Bound service that runs store requests off the binder thread. Each of the three IStoreService
 * calls wraps its bundle and listener in a task and submits it to a pool of three threads, so the
 * call returns at once and the result later reaches the listener from a pool thread. Binding
 * succeeds only when the intent carries an SDK version. Starting the service is not supported, and
 * destroying it shuts the pool down.
 */
package net.renvifen.hamiapps.am.store;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.renvifen.hamiapps.am.utility.AMLog;

public class StoreService
		extends Service {
	
	private static final String TAG = StoreService.class.getSimpleName();
	
	/**
	 * The stub reads mExecutorService only when it is called; that field is set in onCreate, which
	 * the platform runs before onBind hands out this binder.
	 */
	private IBinder mBinder = new IStoreService.Stub() {
		
		public void sendProductRequest(Bundle bundle, IProductRequestListener callback)
				throws RemoteException {
			if (Constants.LOG_DEBUG) {
				AMLog.d(TAG, "sendProductRequest()");
			}
			ProductRequestTask productRequestTask = new ProductRequestTask(StoreService.this, bundle, callback);
			mExecutorService.submit(productRequestTask);
		}
		
		public void sendTransactionStateRequest(Bundle bundle, ITransactionStateRequestListener callback)
				throws RemoteException {
			if (Constants.LOG_DEBUG) {
				AMLog.d(TAG, "sendTransactionStateRequest()");
			}
			TransactionStateRequestTask transactionStateRequestTask = new TransactionStateRequestTask(StoreService.this, bundle, callback);
			mExecutorService.submit(transactionStateRequestTask);
		}
		
		public void sendRestoreRequest(Bundle bundle, IRestoreRequestListener callback)
				throws RemoteException {
			if (Constants.LOG_DEBUG) {
				AMLog.d(TAG, "sendRestoreRequest()");
			}
			RestoreRequestTask restoreRequestTask = new RestoreRequestTask(StoreService.this, bundle, callback);
			mExecutorService.submit(restoreRequestTask);
		}
		
	};
	
	private ExecutorService mExecutorService;
	
	@Override
	public void onRebind(Intent intent) {
		if (Constants.LOG_DEBUG) {
			AMLog.d(TAG, "onReBind()");
		}
		super.onRebind(intent);
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		if (Constants.LOG_DEBUG) {
			AMLog.d(TAG, "onBind()");
		}
		int SDKVersion = -1;
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			// The default -1 marks a missing value, so an intent with no SDK version extra, or
			// with one set to -1, gets null and no interface.
			SDKVersion = bundle.getInt(Constants.KEY_INT_SDK_VERSION, -1);
		}
		if (Constants.LOG_DEBUG) {
			AMLog.d(TAG, "SDKVersion=" + SDKVersion);
		}
		if (SDKVersion != -1) {
			return mBinder;
		}
		return null;
	}
	
	@Override
	public void onCreate() {
		if (Constants.LOG_DEBUG) {
			AMLog.d(TAG, "onCreate()");
		}
		super.onCreate();
		// At most three requests run at once; a fourth waits in the queue until a thread is free.
		mExecutorService = Executors.newFixedThreadPool(3);
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		if (Constants.LOG_DEBUG) {
			AMLog.d(TAG, "onStart()");
		}
		throw new UnsupportedOperationException();
	}
	
	@Override
	public void onDestroy() {
		if (Constants.LOG_DEBUG) {
			AMLog.d(TAG, "onDestroy()");
		}
		try {
			// shutdownNow interrupts running tasks and drops queued ones, and the listeners of
			// dropped tasks never get a response.
			mExecutorService.shutdownNow();
		} catch (Exception e) {
			if (Constants.LOG_ERROR) {
				AMLog.e(TAG, e.toString());
			}
		}
		super.onDestroy();
	}

}
