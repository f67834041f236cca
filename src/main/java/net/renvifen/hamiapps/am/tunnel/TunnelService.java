/*
 * A bound service that takes license provisioning requests from client apps and runs each one as a
 * LicenseProvisionTask on a background thread. The binder is handed out only when the bind intent
 * carries an SDK version. Results return through the caller's callback, not through the binder
 * call.
 */
package net.renvifen.hamiapps.am.tunnel;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.renvifen.hamiapps.am.utility.AMLog;

public class TunnelService extends Service {
	private static final String TAG = "TunnelService";
	
	/**
	 * A single worker thread, so requests run one at a time in the order they were submitted.
	 */
	private ExecutorService mExecutorService;
	
	private IBinder mBinder = new ITunnelService.Stub() {
		
		@Override
		public void sendLicenseProvisionRequest(Bundle bundle,
				ILicenseProvisionRequestListener callback)
				throws RemoteException {
			if (Constants.LOG_DEBUG) AMLog.d(TAG, "sendLicenseProvisionRequest()");
			
			LicenseProvisionTask licenseProvisionTask = new LicenseProvisionTask(
					TunnelService.this, bundle, callback);
			mExecutorService.submit(licenseProvisionTask);
		}
		
	};
	

	@Override
	public void onRebind(Intent intent) {
		if (Constants.LOG_DEBUG) AMLog.d(TAG, "onReBind()");
		
		super.onRebind(intent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		if (Constants.LOG_DEBUG) AMLog.d(TAG, "onBind()");
		
		int SDKVersion = -1;
		
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			SDKVersion = bundle.getInt(Constants.KEY_INT_SDK_VERSION, -1);
		}
		
		if (Constants.LOG_DEBUG) AMLog.d(TAG, "SDKVersion=" + SDKVersion);
		
		// An intent without the SDK version extra gets a null binder, so the client receives no
		// interface.
		if (SDKVersion != -1) {
			return mBinder;
		}
		else {
			return null;
		}
	}

	@Override
	public void onCreate() {
		if (Constants.LOG_DEBUG) AMLog.d(TAG, "onCreate()");
		
		super.onCreate();
		
		mExecutorService = Executors.newFixedThreadPool(1);
	}

	@Override
	public void onStart(Intent intent, int startId) {
		if (Constants.LOG_DEBUG) AMLog.d(TAG, "onStart()");
		
		// Only binding is supported; a start command throws.
		throw new UnsupportedOperationException();
	}

	@Override
	public void onDestroy() {
		if (Constants.LOG_DEBUG) AMLog.d(TAG, "onDestroy()");
		
		try {
			// Interrupts a running task and drops queued ones, whose callbacks are then never
			// called.
			mExecutorService.shutdownNow();
		}
		catch (Exception ex) {
			if (Constants.LOG_ERROR) {
				AMLog.e(TAG, ex.toString());
			}
		}
		
		super.onDestroy();
	}
}
