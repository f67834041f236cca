/*
 * Measures the cache used by all installed packages. run asks the package manager, by reflection,
 * for each package's stats with an observer, and the answers arrive on other threads through
 * counted. mPending, set to the package count before the first request, and mCacheSize are shared
 * by those callbacks under this thread's lock; the answer that takes mPending to zero writes the
 * total and the finished state.
 */
package net.renvifen.hamiapps.am.pm;

import android.content.Context;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.os.PowerManager;
import android.os.RemoteException;

import java.lang.reflect.Method;
import java.util.List;

import net.renvifen.hamiapps.am.utility.AMLog;

/**
 * Sums the cache size of every installed package through the hidden getPackageSizeInfo, like
 * AppSizeGetThread, and reports the total with SUCCESS_GET_CACHE, or
 * FAILURE_NO_SUPPORT_GET_CACHE where the platform has no such call.
 */
public class CacheGetThread extends Thread {
	private static final String TAG = CacheGetThread.class.getSimpleName();
	private PackageManagerState mState;
	private Context mContext;
	private int mPending = 0;
	private long mCacheSize = 0;

	public CacheGetThread(Context context, PackageManagerState state) {
		mState = state;
		mContext = context;
	}

	/**
	 * RUNNING is set on the caller's thread before the thread starts, so observers see it at once.
	 */
	@Override
	public void start() {
		mState.setState(PackageManagerState.State.RUNNING);
		super.start();
	}

	@Override
	public void run() {
		PowerManager.WakeLock wl = null;
		try {
			PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
			wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
			wl.acquire();
			mState.setState(PackageManagerState.State.RUNNING_PROGRESS);

			boolean isSupported = false;
			PackageManager pkgmanager = mContext.getPackageManager();
			try {
				// Throws where the platform has no such method, which leaves isSupported false.
				Method getPkgSizeInfo = pkgmanager.getClass().getMethod("getPackageSizeInfo",
						new Class[] {String.class, IPackageStatsObserver.class});
				List<PackageInfo> installedList = pkgmanager.getInstalledPackages(0);
				synchronized (this) {
					// Set before any request is issued, so an early answer cannot drive the count
					// to zero too soon.
					mPending = installedList.size();
				}
				for (PackageInfo pInfo : installedList) {
					getPkgSizeInfo.invoke(pkgmanager, new Object[] {pInfo.packageName,
							new IPackageStatsObserver.Stub() {
						public void onGetStatsCompleted(PackageStats pStats, boolean succeeded)
								throws RemoteException {
							counted(pStats);
						}}});
				}
				isSupported = true;
				if (installedList.isEmpty()) {
					// With no packages no answer ever comes, so one empty call publishes a total
					// of 0.
					counted(null);
				}
			} catch (Exception e) {
				if (Constants.LOG_ERROR) {
					AMLog.e(TAG, e.toString());
				}
			}
			if (!isSupported) {
				mState.setResult(PackageManagerState.Result.FAILURE_NO_SUPPORT_GET_CACHE);
				mState.setState(PackageManagerState.State.FINISHED);
			}
		} finally {
			if (wl != null) {
				wl.release();
			}
		}
	}

	/** One package's answer; the last one publishes the total. */
	private void counted(PackageStats pStats) {
		long total;
		synchronized (this) {
			if (pStats != null) {
				mCacheSize += pStats.cacheSize;
			}
			// Example: three packages start the count at 3, and the third answer takes it to 0 and
			// publishes the sum. The empty-list call takes it from 0 to -1, which also publishes.
			if (--mPending > 0) {
				return;
			}
			total = mCacheSize;
		}
		mState.setTotalSize(total);
		mState.setResult(PackageManagerState.Result.SUCCESS_GET_CACHE);
		mState.setState(PackageManagerState.State.FINISHED);
	}
}
