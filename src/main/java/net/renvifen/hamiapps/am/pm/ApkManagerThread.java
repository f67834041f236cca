/*
 * Scans external storage for APK archives on a background thread and publishes the sorted list
 * through a shared ApkManagerState. The walk collects every file whose extension is apk. Each
 * archive is parsed with the package manager, and archives with a positive version code become
 * entries marked as installed or updatable against what is on the device. Selections from the
 * caller's previous list are carried over by file path, and the list is then ordered by the
 * requested sort type. The outcome is set before FINISHED on each path, since that state change is
 * what notifies the listener.
 */
package net.renvifen.hamiapps.am.pm;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.PowerManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import net.renvifen.hamiapps.am.R;
import net.renvifen.hamiapps.am.update.UpdateAppResponse.ApkInfo;
import net.renvifen.hamiapps.am.utility.AMLog;
import net.renvifen.hamiapps.am.utility.AMUtility;

public class ApkManagerThread extends Thread {
	private static final String TAG = ApkManagerThread.class.getSimpleName();
	
	private ApkManagerState mState;
	private int mSortType;
	private Context mContext;
	
	/**
	 * The previous list, read only to copy each entry's selected flag onto the new entry with the
	 * same file path.
	 */
	private ArrayList<ApkInfo> mApkInfos;
	
	public ApkManagerThread(Context context, ApkManagerState state, ArrayList<ApkInfo> apkInfos, int sortType) {
		mState = state;
		mContext = context;
		mApkInfos = apkInfos;
		mSortType = sortType;
	}
	
	/**
	 * RUNNING is set on the caller's thread, so the listener hears it before the worker does any
	 * work.
	 */
	@Override
	public void start() {
		mState.setState(ApkManagerState.State.RUNNING);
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
            // A partial wake lock keeps the CPU running for the scan even if the screen turns off;
            // it is released in finally on every path, including the early return.
            wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
            wl.acquire();
            
            if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            	mState.setResult(ApkManagerState.Result.FAILURE);
    			mState.setResultData(mContext.getString(R.string.apk_manager_sdcard_failure));
    			mState.setState(ApkManagerState.State.FINISHED);
            	return;
            }
			
            
            ArrayList<ApkInfo> apkInfos = new ArrayList<ApkInfo>();
            ArrayList<String> paths = getAchievePathInDir(
            		Environment.getExternalStorageDirectory().getPath());
            // A null from the walk, meaning the root was empty, missing or unreadable, is treated
            // as no files found.
            if (paths == null) {
            	paths = new ArrayList<String>();
            }
            
            for (String path : paths) {
            	ApkInfo apkInfo = new ApkInfo();
            	// get file and package info 
				PackageInfo packageInfo = mContext.getPackageManager().getPackageArchiveInfo(
						path, PackageManager.GET_ACTIVITIES);
				if (packageInfo != null) {
					// set path info
					
					apkInfo.mFilePath = path;
					// get app info
					final ApplicationInfo appInfo = packageInfo.applicationInfo;
					// Pointing both source paths at the archive lets loadLabel and loadIcon read
					// resources from the file itself rather than from an installed copy.
					appInfo.sourceDir = path;
					appInfo.publicSourceDir = path;
					apkInfo.mPackageName = packageInfo.packageName;
					// get title
					apkInfo.mTitle = appInfo.loadLabel(mContext.getPackageManager()).toString();
					// get icon
					apkInfo.mIcon = AMUtility.drawableToBitmap(appInfo.loadIcon(mContext.getPackageManager()));
					try {
						// get size 
						apkInfo.mSize = new File(path).length();
						// get update time
						apkInfo.mLastModify = new File(path).lastModified();
					} catch (Exception e) {}
					final int verN = packageInfo.versionCode;
					final String verS = packageInfo.versionName;
					
					// A positive installed version code marks the package as installed; an update
					// is offered only when the archive's code is higher, e.g. archive 12 over
					// installed 10.
					int versionCode = AMUtility.getVersionCode(mContext, apkInfo.mPackageName);
					if (versionCode > 0) {
						apkInfo.isInstalled = true;
					}
					// Archives reporting a version code of zero or less are left out of the list.
					if (verN > 0) {
						if (verN > 0 && verN > versionCode && apkInfo.isInstalled) {
							apkInfo.canUpdate = true;
						}
						apkInfo.mVersionName = verS;
						apkInfo.mVersion = verN;
						apkInfos.add(apkInfo);
					}
				}
            }
            
            // ApkInfo's natural ordering is applied first, and the name, time and size sorts below
            // reorder the list; any other sort type keeps this order.
            Collections.sort(apkInfos);
            // keep the selection made in the previous list
            for (int i = apkInfos.size() - 1; i >= 0; i--) {
            	ApkInfo apkInfo2 = apkInfos.get(i);
				for (ApkInfo tmpApkInfo : mApkInfos) {
					if (apkInfo2.mFilePath != null && apkInfo2.mFilePath.equals(tmpApkInfo.mFilePath)) {
						apkInfo2.selected = tmpApkInfo.selected;
						break;
					}
				}	
           	}
            
            if (mSortType == Constants.VALUE_SORT_BY_NAME) {
    			Collections.sort(apkInfos, new Comparator<ApkInfo>() {
    				@Override
    				public int compare(ApkInfo lhs, ApkInfo rhs) {
    					// Traced examples: apple before Apple returns -1 at the first character;
    					// abc against ab returns 1 once rhs runs out; ab against abc returns -1
    					// after the loop because lhs is shorter; equal titles return 0.
    					int i;
    					// Characters are compared case-insensitively, with lowercase before uppercase
    					// on a tie, e.g. "a" before "A". A title that is a prefix of the other sorts
    					// first.
    					for (i = 0; i < lhs.mTitle.length(); i++) {
    						if (rhs.mTitle.length() == i) {
    							return 1;
    						}
    						if (lhs.mTitle.substring(i, i + 1).matches("[a-z]")) {
    							if ((char) (lhs.mTitle.charAt(i) - 32) == rhs.mTitle.charAt(i)) {
    								return -1;
    							}
    							if (lhs.mTitle.substring(i, i + 1).compareToIgnoreCase(rhs.mTitle.substring(i, i + 1)) > 0) {
    								return 1;
    							}
    							if (lhs.mTitle.substring(i, i + 1).compareToIgnoreCase(rhs.mTitle.substring(i, i + 1)) < 0) {
    								return -1;
    							}
    						} else if (lhs.mTitle.substring(i, i + 1).matches("[A-Z]")) {
    							if ((char) (lhs.mTitle.charAt(i) + 32) == rhs.mTitle.charAt(i)) {
    								return 1;
    							}
    							if (lhs.mTitle.substring(i, i + 1).compareToIgnoreCase(rhs.mTitle.substring(i, i + 1)) > 0) {
    								return 1;
    							}
    							if (lhs.mTitle.substring(i, i + 1).compareToIgnoreCase(rhs.mTitle.substring(i, i + 1)) < 0) {
    								return -1;
    							}
    						} else {
    							if (lhs.mTitle.substring(i, i + 1).compareToIgnoreCase(rhs.mTitle.substring(i, i + 1)) > 0) {
    			    				return 1;
    			    			}
    			    			if (lhs.mTitle.substring(i, i + 1).compareToIgnoreCase(rhs.mTitle.substring(i, i + 1)) < 0) {
    			    				return -1;
    			    			}
    						}
    						continue;
    					}
    					return lhs.mTitle.length() < rhs.mTitle.length() ? -1 : 0;
    				}
    			});
    		} else if (mSortType == Constants.VALUE_SORT_BY_TIME) {
    			Collections.sort(apkInfos, new Comparator<ApkInfo>() {
    	            @Override
    	            public int compare(ApkInfo object1, ApkInfo object2) {
    	            	// Newest file first: a larger last-modified time sorts earlier.
    	            	if (object1.mLastModify > object2.mLastModify) {
    	            		return -1;
    	            	} else if (object1.mLastModify < object2.mLastModify) {
    	            		return 1;
    	            	} else {
    	            		return 0;
    	            	}
    	            }
    			});
            } else if (mSortType == Constants.VALUE_SORT_BY_SIZE) {
    			Collections.sort(apkInfos, new Comparator<ApkInfo>() {
    	            @Override
    	            public int compare(ApkInfo object1, ApkInfo object2) {
    	            	// Largest file first.
    	            	if (object1.mSize > object2.mSize) {
    	            		return -1;
    	            	} else if (object1.mSize < object2.mSize) {
    	            		return 1;
    	            	} else {
    	            		return 0;
    	            	}
    	            }
    			});
            }
            
			mState.setResult(ApkManagerState.Result.SUCCESS);
			mState.setResultData(apkInfos);
			mState.setState(ApkManagerState.State.FINISHED);
			
		}catch(Exception e){
			if (Constants.LOG_ERROR) {
				AMLog.e(TAG, e.toString());
			}
			// A failed scan still finishes, with no message, so the listener stops waiting.
			mState.setResult(ApkManagerState.Result.FAILURE);
			mState.setState(ApkManagerState.State.FINISHED);
		}finally{
			if (wl!=null) {
				wl.release();
			}
		}
	}
	
	/**
	 * Recursively walks the tree under the given path and returns the full paths of files whose
	 * extension after the last dot is apk in any case. Returns null for an empty path or for a
	 * root that is missing or unreadable; subfolders that return null add nothing.
	 */
	private ArrayList<String> getAchievePathInDir(String root_path_str) {
		ArrayList<String> ret_achieves_paths_str = null;
		if (root_path_str != null && root_path_str.length() > 0) {
			File root_path = new File(root_path_str);
			String file_type_ext;
			if (root_path != null && root_path.exists() && root_path.canRead()) {
				ret_achieves_paths_str = new ArrayList<String>();
				File[] file_list = root_path.listFiles();
				// A folder that cannot be listed counts as empty.
				if (file_list == null) {
					file_list = new File[0];
				}
				for (File node_path : file_list) { 
					if (node_path.isDirectory()) {
						ArrayList<String> sub_ret_achieves_paths_str = getAchievePathInDir(node_path.getPath());
						if (sub_ret_achieves_paths_str == null) {
							sub_ret_achieves_paths_str = new ArrayList<String>();
						}
						ret_achieves_paths_str.addAll(sub_ret_achieves_paths_str);
					} else {
						file_type_ext = node_path.getName();
						// With no dot, lastIndexOf gives -1 and the whole name is compared, so a
						// file named just apk also matches; MyApp.APK yields apk.
						file_type_ext = file_type_ext.substring(
								file_type_ext.lastIndexOf(".") + 1,
								file_type_ext.length()).toLowerCase();
						if (file_type_ext != null
								&& file_type_ext.equalsIgnoreCase("apk")) {
							ret_achieves_paths_str.add(node_path.getPath());
						}
					}
				}
			}
		}
		return ret_achieves_paths_str;
	}
}
