/*
 * Each start command with a known opcode and order ids gets its own worker thread, which calls
 * runOrder for each order in array order. runOrder starts a MIMLicensingThread with a fresh
 * MIMLicensingState, waits for it with join and then acts on the state's result. mRunning counts
 * live worker threads and, with stopIfIdle, lets the service stop only when none is left. Separate
 * start commands run their threads in parallel, while orders within one command run one after
 * another.
 */
package net.renvifen.hamiapps.am.mim;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import net.renvifen.hamiapps.am.R;
import net.renvifen.hamiapps.am.license.LicenseUtility;
import net.renvifen.hamiapps.am.utility.AMLog;
import net.renvifen.hamiapps.am.utility.AMUtility;

/**
 * The background mode of MIMInjectActivity: runs MIMLicensingThread for each order in turn and the
 * opcode's action on success; a failed order gets a notification whose tap opens MIMNotifyActivity
 * to retry it. Stops when all orders are done.
 */
public class MIMLicensingService extends Service {
	private static final String TAG = "MIMLicensingService";

	/** Failure notifications take ids from here up, one per failed order. */
	private static final int NOTIFICATION_MIM_FAILURE_BASE_ID = 1000;
	/**
	 * Static and advanced under the class lock, so ids keep rising across commands and service
	 * instances in this process and a new failure does not replace an earlier one's notification.
	 */
	private static int sNextNotifyId = NOTIFICATION_MIM_FAILURE_BASE_ID;

	/**
	 * Worker threads still running; guarded by the service lock.
	 */
	private int mRunning = 0;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		if (Constants.LOG_DEBUG) AMLog.d(TAG, "onStartCommand()");
		// A null intent gives opcode -1 and null arrays; a null order id array alone is enough to
		// stop here.
		final int opcode = intent == null ? -1 : intent.getIntExtra(Constants.KEY_INT_OPCODE, -1);
		final String[] orderIds = intent == null ? null : intent.getStringArrayExtra(Constants.KEY_STRING_GLOBAL_ORDER_ID);
		final String[] displayNames = intent == null ? null : intent.getStringArrayExtra(Constants.KEY_STRING_DISPLAY_NAME);
		if (!MIMOpcode.isOpcodeDefined(opcode) || orderIds == null) {
			stopIfIdle(startId);
			return START_NOT_STICKY;
		}
		synchronized (this) {
			mRunning++;
		}
		new Thread("MIMLicensingService") {
			public void run() {
				for (int i = 0; i < orderIds.length; i++) {
					// Display names are optional and matched by position; a missing or shorter
					// array leaves the rest null.
					String displayName = (displayNames != null && i < displayNames.length) ? displayNames[i] : null;
					runOrder(opcode, orderIds[i], displayName);
				}
				synchronized (MIMLicensingService.this) {
					mRunning--;
				}
				// stopSelf(startId) only ends the service when this is the latest start id
				// delivered.
				stopIfIdle(startId);
			}
		}.start();
		return START_NOT_STICKY;
	}

	private synchronized void stopIfIdle(int startId) {
		if (mRunning == 0) {
			stopSelf(startId);
		}
	}

	/** One order: the licence request, then the opcode's action or a retry notification. */
	void runOrder(int opcode, String orderId, String displayName) {
		MIMLicensingState state = new MIMLicensingState();
		// A fresh state per order, so one order's result or error string never carries into the
		// next.
		MIMLicensingThread thread = new MIMLicensingThread(this, state, opcode, new String[] { orderId }, 0);
		thread.start();
		try {
			// join blocks this worker until the licensing thread ends, so the state is complete
			// when read and the next order waits its turn.
			thread.join();
		} catch (InterruptedException e) {
			// On interrupt the order is dropped with no action and no notification.
			return;
		}
		if (state.getResult() == MIMLicensingState.Result.SUCCESS) {
			MIMLicenseInfo licenseInfo = state.getMIMLicesneInfo();
			// A success without package info does nothing, and shows no failure notification
			// either.
			if (licenseInfo == null || licenseInfo.mPackageName == null) {
				return;
			}
			if (opcode == MIMOpcode.REMOVE_LICENSE) {
				LicenseUtility.removeLicense(this, licenseInfo.mPackageName);
			} else if (opcode == MIMOpcode.REQUEST_APK || opcode == MIMOpcode.REQUEST_APK_AND_LICENSE) {
				String downloadUrl = MIMUtility.getApkUrl(this, orderId);
				if (downloadUrl != null) {
					AMUtility.downloadApp(this, licenseInfo.mPackageName, licenseInfo.mVersionCode, downloadUrl,
							licenseInfo.mPackageName, displayName == null ? licenseInfo.mProductTitle : displayName);
				}
			}
			return;
		}
		int notifyId;
		synchronized (MIMLicensingService.class) {
			notifyId = sNextNotifyId++;
		}
		String message = state.getErrorString();
		// NO_ORDER and ORDER_EXPIRED get fixed messages; every other non-success result, CANCELED
		// included, shows the state's error string, which may be null.
		if (state.getResult() == MIMLicensingState.Result.NO_ORDER) {
			message = getString(R.string.license_no_order_error);
		} else if (state.getResult() == MIMLicensingState.Result.ORDER_EXPIRED) {
			message = getString(R.string.license_order_expired_error);
		}
		Intent retry = new Intent(this, MIMNotifyActivity.class);
		retry.putExtra(Constants.KEY_INT_OPCODE, opcode);
		retry.putExtra(Constants.KEY_STRING_GLOBAL_ORDER_ID, orderId);
		retry.putExtra(Constants.KEY_STRING_DISPLAY_NAME, displayName);
		// The notification id travels with the retry so the activity knows which notification
		// belongs to this order.
		retry.putExtra(Constants.KEY_INT_MIM_NOTIFY_ID, notifyId);
		// Required to start an activity from a service context.
		retry.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// notifyId as request code gives each failed order its own pending intent with its own
		// extras.
		Notification notification = new Notification.Builder(this)
				.setSmallIcon(R.drawable.warning)
				.setContentTitle(displayName != null ? displayName : getString(R.string.app_name))
				.setContentText(message)
				.setContentIntent(PendingIntent.getActivity(this, notifyId, retry, PendingIntent.FLAG_UPDATE_CURRENT))
				.setWhen(System.currentTimeMillis())
				.getNotification();
		((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(notifyId, notification);
	}
}
