/*
 * Starts CheckLicenseService in reaction to three broadcasts. Boot completed also schedules the
 * next check at CHECK_LICENSE_FAILURE_NEXT_INTERVAL before starting the service. The retry action
 * and a connectivity change that reports a connected network start it directly, and any other
 * action does nothing.
 */
package net.renvifen.hamiapps.am.license;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import net.renvifen.hamiapps.am.utility.AMLog;

public class CheckLicenseReceiver extends BroadcastReceiver {

	private static final String TAG = CheckLicenseReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Constants.LOG_DEBUG) {
			AMLog.d(TAG, "onReceive():action=" + intent.getAction());
		}

		// getAction is dereferenced directly, so an intent without an action throws
		// NullPointerException here.
		if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
			// Schedule a check license task.
			LicenseUtility.setNextCheckLicenseTime(context,
					Constants.CHECK_LICENSE_FAILURE_NEXT_INTERVAL);

			// Check licenses if boot complete.
			Intent serviceIntent = new Intent(context, CheckLicenseService.class);
			context.startService(serviceIntent);
		} else if (intent.getAction().equals(Constants.ACTION_CHECK_LICENSE_RETRY)) {
			// Get a retry license task.
			context.startService(new Intent(context, CheckLicenseService.class));
		} else if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			// Check licenses if the network is connected.
			NetworkInfo info = (NetworkInfo) intent
					.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
			// A missing network info extra is treated like a disconnected network and starts
			// nothing.
			if (info != null && info.isConnected()) {
				if (Constants.LOG_DEBUG) {
					AMLog.d(TAG, "onReceive():network is connected");
				}

				// The returned component name, null if the service could not be found, is only
				// logged.
				ComponentName name = context
						.startService(new Intent(context, CheckLicenseService.class));
				if (Constants.LOG_DEBUG) {
					AMLog.d(TAG, "name=" + name);
				}
			} else {
				if (Constants.LOG_DEBUG) {
					AMLog.d(TAG, "onReceive():network is disconnected");
				}
			}
		}
	}

}
