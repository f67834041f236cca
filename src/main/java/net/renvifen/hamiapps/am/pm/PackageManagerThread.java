/*
 * Background worker that builds the app-manager list and publishes it through a shared
 * PackageManagerState. It needs a device IMEI, and for a valid user it reuses the cached package
 * list unless that list is empty or the user has changed; otherwise it refetches the list from the
 * update server. Each entry is matched against its installed package, dropped if absent and
 * flagged when the server version is newer. Third-party apps are then appended, selection is
 * carried over from the previous list, recent tasks are ranked and the list is sorted by the
 * requested key.
 */
package net.renvifen.hamiapps.am.pm;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import net.renvifen.hamiapps.am.R;
import net.renvifen.hamiapps.am.WidgetService;
import net.renvifen.hamiapps.am.pm.PackageManagerState.Result;
import net.renvifen.hamiapps.am.pm.PackageManagerState.State;
import net.renvifen.hamiapps.am.update.UpdateAppResponse;
import net.renvifen.hamiapps.am.update.UpdateAppResponse.AppInfo;
import net.renvifen.hamiapps.am.user.UserInfo;
import net.renvifen.hamiapps.am.user.UserUtility;
import net.renvifen.hamiapps.am.utility.AMLog;
import net.renvifen.hamiapps.am.utility.AMUtility;
import net.renvifen.hamiapps.am.utility.DESEncryption;
import net.renvifen.hamiapps.am.utility.HTTPClient;
import net.renvifen.hamiapps.am.utility.PlatformUtility;
import net.renvifen.hamiapps.am.utility.SettingsUtility;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

public class PackageManagerThread extends Thread {
	private static final String TAG = PackageManagerThread.class.getSimpleName();
	private Context mContext;
	private PackageManagerState mState;
	private ArrayList<AppInfo> mAppInfos;
	private HashMap<String, Long> mSizeMap;
	private int mSortType;

	/**
	 * appinfos is the previous list and is read only to copy selection flags; sizemap maps package
	 * names to known sizes; sort_type picks one of the Constants sort values.
	 */
	public PackageManagerThread(Context context, PackageManagerState state, ArrayList<AppInfo> appinfos, HashMap<String, Long> sizemap, int sort_type) {
		mState = state;
		mContext = context;
		mAppInfos = appinfos;
		mSizeMap = sizemap;
		mSortType = sort_type;
	}

	/**
	 * RUNNING is set on the caller's thread before the worker begins, so a listener always sees
	 * RUNNING before the worker's FINISHED.
	 */
	public void start() {
		mState.setState(PackageManagerState.State.RUNNING);
		super.start();
	}
	
	public void run() {
		if (Constants.LOG_DEBUG) AMLog.d(TAG, "run()");
		
		PowerManager.WakeLock wl = null;
		HTTPClient client = null;
		
		// An exception caught below ends the run as a FAILURE with no message.
		try {
			// A partial wake lock keeps the CPU running through the network call and the package
			// scan; the finally block releases it.
			PowerManager pm = (PowerManager)mContext.getSystemService(Context.POWER_SERVICE);
			wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
			wl.acquire();
			
			String imei = PlatformUtility.getIMEI(mContext);
			// The IMEI is sent in the server query, so the job fails before any work when it is
			// missing.
			if (imei == null || imei.length() <= 0) {
				mState.setResult(Result.FAILURE);
				mState.setResultData(mContext.getString(R.string.update_am_no_imei_text));
				mState.setState(PackageManagerState.State.FINISHED);
				return;
			}
			
			ArrayList<AppInfo> appInfo  = PackageManagerUtility.getPackages(mContext);	
			
			UserInfo user_info = UserUtility.getUserInfo(mContext);			
			// Without a valid user with an id, the cached packages and the stored update summary
			// are cleared, and the job continues with an empty list that later gets only
			// third-party apps.
			if (user_info == null || !UserUtility.checkValid(mContext, user_info) || user_info.mId == null || user_info.mId.length() <= 0) {
				PackageManagerUtility.deletePackages(mContext);
				SettingsUtility.setUpdateAppsInfo(mContext, null);
				appInfo = new ArrayList<AppInfo>();
			}
			else {
				String user_id = user_info.mId;
				boolean need_update = false;
				String now_user_id = PackageManagerUtility.getNowUserId(mContext);
				
				// A change of user forces a fresh server query even when cached packages exist; the
				// new user is stored only once that query has filled the cache.
				if (now_user_id == null || !now_user_id.equals(user_id)) {
					need_update = true;
				}
				
				// The cached list is kept as is in this case.
				if (!need_update && appInfo != null && appInfo.size() > 0) {
				}
				else {
					ConnectivityManager connMgr = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
					TelephonyManager telMgr = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
					
					if (connMgr == null || telMgr == null) {
						mState.setResult(Result.FAILURE);
						mState.setResultData(mContext.getString(R.string.update_am_system_error_text));
						mState.setState(PackageManagerState.State.FINISHED);
						return;
					}
					
					NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
					if (networkInfo == null || !networkInfo.isConnected()) {
						mState.setResult(Result.FAILURE);
						mState.setResultData(mContext.getString(R.string.update_am_no_data_network_text));
						mState.setState(PackageManagerState.State.FINISHED);
						return;
					}
					
					client = HTTPClient.newInstance(AMUtility.getUserAgent(mContext));
					URL url = new URL(net.renvifen.hamiapps.am.update.Constants.UPDATE_APP_URL);
					String host = url.getHost();
					// getPort() returns -1 when the URL names no port, so the scheme default is
					// used, e.g. 443 for https.
					int port = url.getPort() == -1 ? url.getDefaultPort() : url.getPort();
					if (host != null && host.length() > 0 && port > 0) {
						client.setBaseAuth(host, port, DESEncryption.decrypt(net.renvifen.hamiapps.am.update.Constants.USER_SOFT_BASIC_WWW_AUTH_USER_NAME), DESEncryption.decrypt(net.renvifen.hamiapps.am.update.Constants.USER_SOFT_BASIC_WWW_AUTH_PASSWORD));
					}
					
					// The parameters are appended directly to the constant with no separator added
					// here and without URL encoding.
					HttpGet httpget = new HttpGet(net.renvifen.hamiapps.am.update.Constants.UPDATE_APP_URL + "userID=" + user_id + "&IMEI=" + imei);
					HttpResponse response = client.execute(httpget);
					
					StatusLine status = response.getStatusLine();
					int statusCode = status.getStatusCode();
					if (statusCode != HttpStatus.SC_OK) {
						mState.setResult(Result.FAILURE);
						mState.setResultData(mContext.getString(R.string.update_am_receive_resonse_error));
						mState.setState(PackageManagerState.State.FINISHED);
						return;
					}
					
					String responseData = EntityUtils.toString(response.getEntity());
					if (Constants.LOG_DEBUG) AMLog.d(TAG, "responseData=" + responseData);
					
					if (responseData == null || responseData.length() <= 0) {
						mState.setResult(Result.FAILURE);
						mState.setResultData(mContext.getString(R.string.update_am_response_data_error));
						mState.setState(PackageManagerState.State.FINISHED);
						return;
					}
					
					UpdateAppResponse updateAppResponse = new UpdateAppResponse();
					updateAppResponse.parse(responseData);
					appInfo = updateAppResponse.getAppInfos();
					
					// The cache is filled before the user id is stored, so a later run for the
					// same user can skip the server.
					PackageManagerUtility.updatePackages(mContext, appInfo);
					PackageManagerUtility.setNowUserId(mContext, user_id);
				}
			}
			
			if (Constants.LOG_DEBUG) AMLog.d(TAG, "appInfo count=" + appInfo.size());
			
			int updateAppsCount = 0;
			String updateAppsInfo = "";
			
			PackageInfo packageInfo;

			// Walking backwards lets remove(i) drop an entry without shifting any entry that has
			// not been visited yet.
			for (int i = appInfo.size() - 1; i >= 0; i--) {
				AppInfo app = appInfo.get(i);
				int version_code = 0;
				String version_name = null;
				try {
					packageInfo = mContext.getPackageManager().getPackageInfo(app.mPackageName, 0);
				} catch (PackageManager.NameNotFoundException e) {
					// A package that is not installed keeps version_code at 0 and is removed
					// below.
					packageInfo = null;
				}

				if (packageInfo != null) {
					version_code = packageInfo.versionCode;
					version_name = packageInfo.versionName;
					app.mIcon = AMUtility.drawableToBitmap(packageInfo.applicationInfo.loadIcon(mContext.getPackageManager()));

					try {
						// A size from the map wins over the APK file length; any exception here
						// leaves mSize and mLastModify as they were.
						if(mSizeMap.get(app.mPackageName)!=null) app.mSize = mSizeMap.get(app.mPackageName);
						else app.mSize = new File(packageInfo.applicationInfo.publicSourceDir).length();
						app.mLastModify = new File(packageInfo.applicationInfo.publicSourceDir).lastModified();
					} catch (Exception e) { }
					
					if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0) {
						
						app.inSDCard=true;
						
					}
					app.installLocation = PackageManagerUtility.getInstallLocation(mContext,	app.mPackageName);

				}

				// Entries whose installed versionCode is not positive, including uninstalled ones,
				// are dropped.
				if (version_code <= 0) {
					
					appInfo.remove(i);
					
				} else if (version_code > 0 && version_code < app.mVersion) {
					
					StringBuilder sb = new StringBuilder();
                    					
					sb.append(updateAppsInfo);
					sb.append(app.mPackageName);
					sb.append(",");
					sb.append(Integer.toString(version_code));
					sb.append(";");
					updateAppsInfo = sb.toString();
					
					updateAppsCount++;
					
					app.canUpdate = true;
				}
				
				app.mVersionName = version_name;
			}
			
			// Collections.sort is stable, so this natural order stays as the tie order under the
			// final comparator. It is the whole order for an unknown sort type, and the apps
			// appended later stay after these.
			Collections.sort(appInfo);
			
			String[] arr;
			
			String oldUpdateAppInfo = SettingsUtility.getUpdateAppsInfo(mContext);
			int oldUpdateAppsCount = 0;
            // The old count comes from splitting on ';'. "a,3;b,7;" gives 2 because split drops
            // the trailing empty piece. The widget service is told to advance only when an earlier
            // non-empty summary exists and the count has changed.
            if (oldUpdateAppInfo != null && oldUpdateAppInfo.length() > 0) {
                arr = oldUpdateAppInfo.split(";");
                oldUpdateAppsCount = arr.length;
                
                if (updateAppsCount != oldUpdateAppsCount) {
                    Intent nextIntent = new Intent(mContext, WidgetService.class);
                    nextIntent.setAction(net.renvifen.hamiapps.am.Constants.ACTION_WIDGET_NEXT);
                    mContext.startService(nextIntent);
            	}	
            }
            
            // The new summary is stored even when empty, which becomes the baseline for the next
            // run.
            SettingsUtility.setUpdateAppsInfo(mContext, updateAppsInfo);
            
            PackageManagerUtility.queryDownloadingPackages(mContext, appInfo);
            PackageManagerUtility.queryDownloadedPackages(mContext, appInfo);
            // Third-party apps are appended after the update-status queries, so those queries see
            // only the server-listed entries.
            appInfo.addAll(PackageManagerUtility.get3thPartyApplications(mContext, appInfo, mSizeMap));
			
			for(int i=appInfo.size()-1 ; i>=0; i--) {
				AppInfo app = appInfo.get(i);
				
				// The first previous entry with the same package name supplies the selected flag;
				// entries with no match keep their own.
				for(AppInfo old_app : mAppInfos) {
					if(app.mPackageName != null && app.mPackageName.equals(old_app.mPackageName)) {
						app.selected=old_app.selected;
						break;
					}
				}
			}

			ArrayList<String> recentTasks = PackageManagerUtility.getRecentTasks(mContext);

			// Ranks start at 1 in the order getRecentTasks returns them. Only the first matching
			// entry, scanning from the end, is ranked, and unmatched entries keep their existing
			// inRecent.
			int recentCount = 1;
			for(String recentTask:recentTasks) {
				for(int i=appInfo.size()-1 ; i>=0; i--) {
					AppInfo app = appInfo.get(i);
					
					if(app.mPackageName!=null && app.mPackageName.equals(recentTask)) {
						app.inRecent = recentCount++;
						break;
					}
				} // end for
			} // end for
            
            // sort
            Collections.sort(appInfo, new Comparator<AppInfo>() {
    			
            	public int compare(AppInfo lhs, AppInfo rhs) {
	    			// -1 means lhs sorts first; the name branch returns it directly.
	    			int ret = -1;
	
	    			// 1) by Size
	    			if (mSortType == Constants.VALUE_SORT_BY_SIZE) {
	    				
	    				// Size and time sort descending, largest or newest first.
	    				ret = (lhs.mSize > rhs.mSize) ? -1 : (lhs.mSize < rhs.mSize) ? 1 : 0;
	    			
	    			// 2) by Name
	    			} else if (mSortType == Constants.VALUE_SORT_BY_NAME) {
	    				
	    				// For name sorting, compares titles one character at a time.
	    				// Case-insensitive comparisons decide, and when a letter differs only
	    				// by case, the lowercase form sorts first.
	    				for(int i=0; i<lhs.mTitle.length(); i++) {
	    					// When rhs's title is a prefix of lhs's, rhs sorts first.
	    					if(rhs.mTitle.length() == i) return 1;
	    					
	    					if(lhs.mTitle.substring(i, i+1).matches("[a-z]")) { //small
	    						// For ASCII letters, subtracting 32 gives the uppercase form ('a'
	    						// 97 becomes 'A' 65), so lowercase lhs sorts before the same
	    						// uppercase letter. The same letter in the same case matches
	    						// neither test below, and the loop moves on.
	    						if(lhs.mTitle.charAt(i)-32 == rhs.mTitle.charAt(i)) return ret;
	    						else if(lhs.mTitle.substring(i, i+1).compareToIgnoreCase(rhs.mTitle.substring(i, i+1)) > 0) return 1;
	    						else if(lhs.mTitle.substring(i, i+1).compareToIgnoreCase(rhs.mTitle.substring(i, i+1)) < 0) return ret;
	    					} 
	    					else if (lhs.mTitle.substring(i, i+1).matches("[A-Z]")) { //big
	    						// Adding 32 gives the lowercase form, so uppercase lhs sorts after
	    						// its lowercase twin.
	    						if(lhs.mTitle.charAt(i)+32 == rhs.mTitle.charAt(i)) return 1;
	    						else if(lhs.mTitle.substring(i, i+1).compareToIgnoreCase(rhs.mTitle.substring(i, i+1)) > 0) return 1;
	    						else if(lhs.mTitle.substring(i, i+1).compareToIgnoreCase(rhs.mTitle.substring(i, i+1)) < 0) return ret;
	    					}
	    					else {
	    						// Characters that are equal ignoring case fall through and the
	    						// next position is compared.
	    						if(lhs.mTitle.substring(i, i+1).compareToIgnoreCase(rhs.mTitle.substring(i, i+1)) > 0) return 1;
	    						else if(lhs.mTitle.substring(i, i+1).compareToIgnoreCase(rhs.mTitle.substring(i, i+1)) < 0) return ret;
	    					}
	    				}
	        			// Reached only when lhs's title is exhausted without a decision: a
	        			// title that is a prefix of the other sorts first.
	        			ret = lhs.mTitle.length() < rhs.mTitle.length() ? -1 : 0;

	    			} else if (mSortType == Constants.VALUE_SORT_BY_TIME) {
	    				
	    				ret = (lhs.mLastModify > rhs.mLastModify) ? -1 :
	        			    (lhs.mLastModify < rhs.mLastModify) ? 1 : 0;
	    				
	    			} else if (mSortType == Constants.VALUE_SORT_BY_RUN) {
	    				
	    				// Recent rank sorts ascending, so rank 1, the first task returned, comes
	    				// first.
	    				ret = (lhs.inRecent > rhs.inRecent) ? 1 :
		        			  (lhs.inRecent < rhs.inRecent) ? -1 : 0;
	    				
	    			} else {
	    				// An unknown sort type treats all entries as equal and keeps the stable
	    				// order.
	    				ret = 0;
	    			}
	    			
	        		return ret;
        		}
       		});
     		        	
        	// The result and data are set before FINISHED because only the state change notifies
        	// the listener, which then reads them.
        	mState.setResult(Result.SUCCESS);
        	mState.setResultData(appInfo);
        	mState.setState(PackageManagerState.State.FINISHED);
		} catch (Exception e) {
			if (Constants.LOG_ERROR) AMLog.e(TAG, e.toString());
			mState.setResult(Result.FAILURE);
			mState.setState(PackageManagerState.State.FINISHED);
		} finally {
			// This runs on every exit, including the early returns, so the wake lock and the HTTP
			// client are always released.
			if (wl != null)
				wl.release();
			
			if (client != null) {
				client.close();
			}
		}
	}
}
