/*
 * Bound service that refreshes the user's app list. A client binds with the interface name as
 * action, registers a callback and calls start, which runs refresh on one worker thread at a time.
 * refresh checks device, user and network, fetches the list from the update server with basic
 * authentication, and rewrites the Package table only when names or versions differ. mCancel, set
 * by cancel or onDestroy, turns the final result into RESULT_FAILURE.
 */
package net.renvifen.hamiapps.am.pm;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import java.net.URL;
import java.util.ArrayList;

import net.renvifen.hamiapps.am.update.UpdateAppResponse;
import net.renvifen.hamiapps.am.update.UpdateAppResponse.AppInfo;
import net.renvifen.hamiapps.am.user.UserInfo;
import net.renvifen.hamiapps.am.user.UserUtility;
import net.renvifen.hamiapps.am.utility.AMLog;
import net.renvifen.hamiapps.am.utility.AMUtility;
import net.renvifen.hamiapps.am.utility.DESEncryption;
import net.renvifen.hamiapps.am.utility.HTTPClient;
import net.renvifen.hamiapps.am.utility.PlatformUtility;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

/**
 * Bound service behind the package manager screen: start() refreshes the signed-in user's app
 * list from the update server into the Package table in the background, which the screen's own
 * load skips while its cache is valid. Callbacks get 1 when the refresh starts, 4 when the list
 * changed, 5 when it did not, and 0 when it failed or was cancelled.
 */
public class PackageManagerService extends Service {
	private static final String TAG = "PackageManagerService";

	public static final int RESULT_FAILURE = 0;
	public static final int RESULT_STARTED = 1;
	public static final int RESULT_CHANGED = 4;
	public static final int RESULT_UNCHANGED = 5;

	private final RemoteCallbackList<IPackageManagerServiceCallback> mCallbacks =
			new RemoteCallbackList<IPackageManagerServiceCallback>();
	/**
	 * Guarded by the service lock; non-null while a refresh runs, so a second start() returns
	 * without starting another.
	 */
	private Thread mThread;
	/**
	 * Volatile because binder threads and onDestroy write it while the worker reads it.
	 */
	private volatile boolean mCancel;

	private final IPackageManagerService.Stub mBinder = new IPackageManagerService.Stub() {
		public void start() {
			synchronized (PackageManagerService.this) {
				if (mThread != null) {
					return;
				}
				// Reset on each start, so a cancel from an earlier run, or one made before start,
				// has no effect on this one.
				mCancel = false;
				mThread = new Thread("PackageManagerService") {
					public void run() {
						notifyResult(RESULT_STARTED);
						int result = refresh();
						synchronized (PackageManagerService.this) {
							// Cleared before the final callback, so a client reacting to it can
							// call start() again.
							mThread = null;
						}
						// A cancel at any time before this reports failure even if refresh already
						// wrote the table.
						notifyResult(mCancel ? RESULT_FAILURE : result);
					}
				};
				mThread.start();
			}
		}

		public void cancel() {
			mCancel = true;
		}

		public void registerCallback(IPackageManagerServiceCallback cb) {
			if (cb != null) {
				mCallbacks.register(cb);
			}
		}

		public void unregisterCallback(IPackageManagerServiceCallback cb) {
			if (cb != null) {
				mCallbacks.unregister(cb);
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		// Any other action gets no binder, so the client's bind does not connect.
		if (IPackageManagerService.class.getName().equals(intent.getAction())) {
			return mBinder;
		}
		return null;
	}

	@Override
	public void onDestroy() {
		mCancel = true;
		// kill unregisters every callback, so no client is called after destruction.
		mCallbacks.kill();
		super.onDestroy();
	}

	private void notifyResult(int result) {
		// The lock keeps two broadcasts from overlapping, since each beginBroadcast must be closed
		// by finishBroadcast before the next.
		synchronized (mCallbacks) {
			final int n = mCallbacks.beginBroadcast();
			for (int i = 0; i < n; i++) {
				try {
					mCallbacks.getBroadcastItem(i).notifyResult(result);
				} catch (RemoteException e) {
					if (Constants.LOG_ERROR) AMLog.e(TAG, e.toString());
				}
			}
			mCallbacks.finishBroadcast();
		}
	}

	/** One refresh; the result code for the callbacks. */
	int refresh() {
		String imei = PlatformUtility.getIMEI(this);
		UserInfo userInfo = UserUtility.getUserInfo(this);
		// No IMEI, no valid user or no network fails at once, without any request.
		if (imei == null || imei.length() <= 0 || userInfo == null || !UserUtility.checkValid(this, userInfo)
				|| !PlatformUtility.isNetworkAvailable(this)) {
			return RESULT_FAILURE;
		}
		HTTPClient client = HTTPClient.newInstance(AMUtility.getUserAgent(this));
		try {
			URL url = new URL(net.renvifen.hamiapps.am.update.Constants.UPDATE_APP_URL);
			// A URL without an explicit port gives -1, so the scheme's default is used, for
			// example 443 for https.
			int port = url.getPort() == -1 ? url.getDefaultPort() : url.getPort();
			client.setBaseAuth(url.getHost(), port,
					DESEncryption.decrypt(net.renvifen.hamiapps.am.update.Constants.USER_SOFT_BASIC_WWW_AUTH_USER_NAME),
					DESEncryption.decrypt(net.renvifen.hamiapps.am.update.Constants.USER_SOFT_BASIC_WWW_AUTH_PASSWORD));
			// The parameters are appended to UPDATE_APP_URL as is, with no separator added here.
			HttpResponse response = client.execute(new HttpGet(net.renvifen.hamiapps.am.update.Constants.UPDATE_APP_URL
					+ "userID=" + userInfo.mId + "&IMEI=" + imei));
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				return RESULT_FAILURE;
			}
			String responseData = EntityUtils.toString(response.getEntity());
			// Cancel is checked once here, before parsing and writing; a later cancel still lets
			// the table be rewritten.
			if (responseData == null || responseData.length() <= 0 || mCancel) {
				return RESULT_FAILURE;
			}
			UpdateAppResponse updateAppResponse = new UpdateAppResponse();
			updateAppResponse.parse(responseData);
			ArrayList<AppInfo> fresh = updateAppResponse.getAppInfos();
			// Order matters: the same apps listed in another order count as changed and rewrite
			// the table.
			if (sameList(PackageManagerUtility.getPackages(this), fresh)) {
				return RESULT_UNCHANGED;
			}
			PackageManagerUtility.updatePackages(this, fresh);
			// The user id is stored only when the list changed.
			PackageManagerUtility.setNowUserId(this, userInfo.mId);
			return RESULT_CHANGED;
		} catch (Exception e) {
			if (Constants.LOG_ERROR) AMLog.e(TAG, e.toString());
			return RESULT_FAILURE;
		} finally {
			client.close();
		}
	}

	private static boolean sameList(ArrayList<AppInfo> a, ArrayList<AppInfo> b) {
		if (a.size() != b.size()) {
			return false;
		}
		for (int i = 0; i < a.size(); i++) {
			// Only package name and version are compared, so changed titles or product ids alone
			// count as unchanged.
			if (!a.get(i).mPackageName.equals(b.get(i).mPackageName) || a.get(i).mVersion != b.get(i).mVersion) {
				return false;
			}
		}
		return true;
	}
}
