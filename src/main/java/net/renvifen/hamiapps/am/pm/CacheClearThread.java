/*
 * Frees storage by calling PackageManager's freeStorageAndNotify through reflection, requesting
 * free space equal to one byte less than the data partition's total size. start sets RUNNING
 * before the worker starts, and the observer callback then records success and sets FINISHED. If
 * the method is absent or the call throws, the state finishes with the no-support result instead.
 */
package net.renvifen.hamiapps.am.pm;

import android.content.Context;
import android.content.pm.IPackageDataObserver;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.StatFs;

import java.io.File;
import java.lang.reflect.Method;

import net.renvifen.hamiapps.am.utility.AMLog;

public class CacheClearThread extends Thread {
	private static final String TAG = CacheClearThread.class.getSimpleName();
	
	private PackageManagerState mState;
	private Context mContext;
	
	public CacheClearThread(Context context, PackageManagerState state) {
		mState = state;
		mContext = context;
	}
	
	@Override
	public void start() {
		mState.setState(PackageManagerState.State.RUNNING);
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
            
			boolean isSupported = false;
			PackageManager pkgmanager = mContext.getPackageManager();
			Method mths[] = pkgmanager.getClass().getDeclaredMethods();
		    for(int i = 0; i < mths.length; ++i) {
		    	Method mth = mths[i];
		    	if (mth.getName().equals("freeStorageAndNotify")) {
			    	try {
			    		Class[] args = new Class[2];
			    		args[0] = long.class;
			    		args[1] = IPackageDataObserver.class;
			    		Method freeStorageAndNotify = pkgmanager.getClass().getMethod("freeStorageAndNotify",
			    				args);
			    		// The requested free space is the total size minus one; for example, a
			    		// total of 8,000,000,000 bytes requests 7,999,999,999 free bytes.
			    		freeStorageAndNotify.invoke(pkgmanager, new Object[] {getDataDirectorySize() - 1L,
			    				new IPackageDataObserver.Stub() {
			    				// Runs on a binder thread once the system reports back; the result
			    				// is set before FINISHED so the listener sees it.
			    				public void onRemoveCompleted(String pkgName, boolean succeeded)
			    						throws RemoteException {
			    					mState.setResult(PackageManagerState.Result.SUCCESS_CLEAR_CACHE);
			    					mState.setState(PackageManagerState.State.FINISHED);
			    				}}});
			    		isSupported = true;
			    	} catch (Exception e) {
						AMLog.e(TAG, e.toString());
					}	    		
		    	} else {
		    		continue;
		    	}

		    	break;
		    }
		    
		    if (!isSupported) {
				mState.setResult(PackageManagerState.Result.FAILURE_NO_SUPPORT_CLEAR_CACHE);
				mState.setState(PackageManagerState.State.FINISHED);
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
	
	/**
	 * Total capacity of the data partition in bytes, found as block count times block size, e.g.
	 * 1,000,000 blocks of 4096 bytes give 4,096,000,000; this is capacity, not used space.
	 */
	private static long getDataDirectorySize() {  
        File dataDir = Environment.getDataDirectory();  
        String dataDirPath = dataDir.getPath();  
        StatFs statFs = new StatFs(dataDirPath);  
        long blockSize = statFs.getBlockSize();  
        long totalSize = statFs.getBlockCount() * blockSize;  
        return totalSize;
	}

}
