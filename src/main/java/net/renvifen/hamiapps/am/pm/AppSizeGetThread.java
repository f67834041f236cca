/*
 * Computes the storage used by installed packages by calling PackageManager's getPackageSizeInfo
 * through reflection, once per package, and gathering the asynchronous answers. start moves the
 * shared state to RUNNING on the caller's thread before the worker begins. The worker only sends
 * the requests; the answers arrive later on other threads, and the last one publishes the totals
 * and sets FINISHED. If the method is not found or a request throws, the state finishes with the
 * no-support result.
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
import java.util.HashMap;
import java.util.List;

import net.renvifen.hamiapps.am.utility.AMLog;

public class AppSizeGetThread extends Thread {
	private static final String TAG = AppSizeGetThread.class.getSimpleName();
	
	private AppSizeGetState mState;
	private Context mContext;
	
	/**
	 * Number of answers still outstanding; it is set to the package count before any request is
	 * sent and decremented by each callback.
	 */
	private int totalInstallApps = 0;
	private long appTotalSize = 0;
	private HashMap<String, Long> sizeMap = new HashMap<String, Long>();
	
	public AppSizeGetThread(Context context, AppSizeGetState state) {
		mState = state;
		mContext = context;
	}
	
	@Override
	public void start() {
		mState.setState(AppSizeGetState.State.RUNNING);
		super.start();		
	}
	@Override
	public void run() {
		if (Constants.LOG_DEBUG) {
			AMLog.d(TAG, "run()");
		}
		PowerManager.WakeLock wl = null;
		try {			
			PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
            wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
            wl.acquire();
			
			
			boolean isHave = false;
			PackageManager pkgmanager = mContext.getPackageManager();
			// The method is first found by name among the declared methods; only if it exists are
			// the typed lookup and the call attempted.
			Method mths[] = pkgmanager.getClass().getDeclaredMethods();
		    for(int i = 0; i < mths.length; ++i) {
		    	Method mth = mths[i];
		    	if (!mth.getName().equals("getPackageSizeInfo")) {
		    		continue;
		    	}

		    	try {
		    		List<PackageInfo> installedList = mContext.getPackageManager().getInstalledPackages(0);
		    		synchronized (this) {
		    			totalInstallApps = installedList.size();
		    		}
		    		for (PackageInfo pInfo : installedList) {
		    			Method getPkgSizeInfo = pkgmanager.getClass().getMethod("getPackageSizeInfo",
		    					new Class[] {String.class, IPackageStatsObserver.class});
		    			getPkgSizeInfo.invoke(pkgmanager, new Object[] {pInfo.packageName,
		    					new IPackageStatsObserver.Stub() {
		    				public void onGetStatsCompleted(PackageStats pStats, boolean succeeded)
		    						throws RemoteException {
		    					// Answers come on binder threads: the count and totals change under
		    					// one lock.
		    					synchronized (AppSizeGetThread.this) {
			    					if (totalInstallApps > 0) {
			    						if (pStats != null) {
			    							// Each package's size is code plus data, e.g.
			    							// 4,000,000 code bytes and 1,500,000 data bytes give
			    							// 5,500,000.
			    							long tmpSize = pStats.codeSize + pStats.dataSize;
			    							appTotalSize += tmpSize;
			    							sizeMap.put(pStats.packageName, tmpSize);
			    						}
			    					}
			    					totalInstallApps--;
			    					// Reaching zero means every package has answered, including
			    					// those with null stats, so the totals are published once and
			    					// FINISHED is set last.
			    					if (totalInstallApps <= 0) {
			    						mState.setTotalSize(appTotalSize);
			    						mState.setSizeMap(sizeMap);
			    						mState.setResult(AppSizeGetState.Result.SUCCESS_GET_APPS_DATA);
			    						mState.setState(AppSizeGetState.State.FINISHED);
			    					}
		    					}
		    				}}});
					}
		    		// Only reached when every request was sent without throwing; an exception
		    		// skips it and leads to the no-support result below.
		    		isHave = true;
		    	} catch (Exception e) {
					if (Constants.LOG_ERROR) {
						AMLog.e(TAG, e.toString());
					}
				}
		    	break;
		    }
		    
		    if (!isHave) {
				mState.setResult(AppSizeGetState.Result.FAILURE_NO_SUPPORT_GET_APPS_DATA);
				mState.setState(AppSizeGetState.State.FINISHED);
			}        
            
		}catch(Exception e){
			if (Constants.LOG_ERROR) {
				AMLog.e(TAG, e.toString());
			}
		}finally{
			if (wl!=null) {
				wl.release();
			}
		}
	}
}
