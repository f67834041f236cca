/*
 * Runs one update check for the app on a background thread and reports its progress and outcome
 * through the shared UpdateAMState. start() marks the state RUNNING, then run() holds a partial
 * wake lock while it checks the network and IMEI and POSTs an XML request built from device and
 * user details. It parses the XML reply with UpdateAMResponse and maps each failure to a result
 * string. On a valid offer it posts a notification and then either reports an existing download or
 * starts a new one. Every exit path sets a result and FINISHED, and the finally block releases the
 * wake lock and HTTP client.
 */
package net.renvifen.hamiapps.am.update;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.telephony.TelephonyManager;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;

import net.renvifen.hamiapps.am.R;
import net.renvifen.hamiapps.am.license.LicenseUtility;
import net.renvifen.hamiapps.am.update.UpdateAMState.Result;
import net.renvifen.hamiapps.am.update.UpdateAMState.State;
import net.renvifen.hamiapps.am.user.UserInfo;
import net.renvifen.hamiapps.am.user.UserUtility;
import net.renvifen.hamiapps.am.utility.AMLog;
import net.renvifen.hamiapps.am.utility.AMUtility;
import net.renvifen.hamiapps.am.utility.DESEncryption;
import net.renvifen.hamiapps.am.utility.HTTPClient;
import net.renvifen.hamiapps.am.utility.PlatformUtility;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;

public class UpdateAMThread extends Thread {
	private static final String TAG = UpdateAMThread.class.getSimpleName();
	/**
	 * Shared with whoever started the thread: run() reads its cancel flag and writes result,
	 * result data and state into it, so the caller must poll this object to learn the outcome.
	 */
	private UpdateAMState mState;
	private Context mContext;
	private String mPackageName;
	private int mVersionCode;
	
	public UpdateAMThread(Context context, UpdateAMState state,String packageName, int versionCode) {
		mState = state;
		mContext = context;
		mPackageName = packageName;
		mVersionCode = versionCode;
	}
	
	/**
	 * Setting RUNNING before super.start() means a caller that checks the state right after
	 * start() returns never sees a stale value, even before run() has begun.
	 */
	@Override
	public void start() {
		mState.setState(UpdateAMState.State.RUNNING);
		super.start();
	}
	
	@Override
	public void run() {
		if(Constants.LOG_DEBUG)AMLog.d(TAG, "run()");
		// Declared outside the try so the finally block can release whatever was actually created,
		// even when an early return or exception skips the rest.
		WakeLock wakeLock = null;
		HTTPClient httpClient = null;
		try {
			PowerManager pm = (PowerManager)mContext.getSystemService(Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
			wakeLock.acquire();
			
			ConnectivityManager connManager = (ConnectivityManager)mContext.getSystemService(
                    Context.CONNECTIVITY_SERVICE);
			TelephonyManager telManager = (TelephonyManager)mContext.getSystemService(
                    Context.TELEPHONY_SERVICE);
			// Each early exit sets the result and its message before FINISHED, so a poller that
			// sees FINISHED also sees a complete result.
			if(connManager == null || telManager == null){
				mState.setResult(Result.FAILURE);
				mState.setResultData(mContext.getString(R.string.update_am_system_error_text));
				mState.setState(UpdateAMState.State.FINISHED);
				return;
			}
			// Cancellation is only polled at three points (here, after the IMEI check, and after
			// the HTTP status check); a cancel request made later does not stop the run.
			if(mState.isCancled()){
				mState.setResult(Result.CANCELED);
				mState.setState(UpdateAMState.State.FINISHED);
				return;
			}
			
			NetworkInfo info = connManager.getActiveNetworkInfo();
			if(info == null || !info.isConnected()){
				mState.setResult(Result.FAILURE);
				mState.setResultData(mContext.getString(R.string.update_am_no_data_network_text));
				mState.setState(UpdateAMState.State.FINISHED);
				return;
			}
			
			String imei = PlatformUtility.getIMEI(mContext);
			if(imei == null || imei.length() <= 0){
				mState.setResult(Result.FAILURE);
				mState.setResultData(mContext.getString(R.string.update_am_no_imei_text));
				mState.setState(UpdateAMState.State.FINISHED);
				return;
			}
			if(mState.isCancled()){
				mState.setResult(Result.CANCELED);
				mState.setState(UpdateAMState.State.FINISHED);
				return;
			}
			
			UserInfo user = UserUtility.getUserInfo(mContext);
			// An empty member id is sent when no user is signed in or the user has no id.
			String memberId = "";
			if(user != null && user.mId != null)memberId = user.mId;
			int apiLevel = Integer.parseInt(PlatformUtility.getSDKVersion());
			// Built as width, "x", height, e.g. a 480 by 800 display gives "480x800".
			StringBuilder resolution = new StringBuilder();
			resolution.append(PlatformUtility.getDisplayWidth(mContext));
			resolution.append("x");
			resolution.append(PlatformUtility.getDisplayHeight(mContext));
			String deviceModel = PlatformUtility.getDeviceModel();
			UpdateAMRequest request = new UpdateAMRequest(memberId, imei, mPackageName, mVersionCode, apiLevel, resolution.toString(), deviceModel);
			
			String userAgent = AMUtility.getUserAgent(mContext);
			httpClient = HTTPClient.newInstance(userAgent);
			// set basic auth
			try {
				// Basic auth is scoped to the host and port of the update URL; if the URL is
				// malformed the error is only logged and the request still goes out without
				// credentials.
				URL url = new URL(Constants.UPDATE_AM_URL);
				String host = url.getHost();
				// URL.getPort() returns -1 when the URL names no port, so the scheme default is
				// used, e.g. 443 for an https URL.
				int port = (url.getPort() == -1) ? url.getDefaultPort() : url
						.getPort();
				if (host != null && host.length() > 0 && port > 0) {
					httpClient.setBaseAuth(host, port, DESEncryption
							.decrypt(net.renvifen.hamiapps.am.Constants.MALL_BASIC_WWW_AUTH_USER_NAME),
							DESEncryption
							.decrypt(net.renvifen.hamiapps.am.Constants.MALL_BASIC_WWW_AUTH_PASSWORD));
				}
			} catch (MalformedURLException e) {
				if (Constants.LOG_ERROR)
					AMLog.e(TAG, e.toString());
			}
			
			HttpPost httppost = new HttpPost(Constants.UPDATE_AM_URL);
			StringEntity entity;
			try {
				entity = new StringEntity(request.getXmlString());
			} catch (UnsupportedEncodingException e) {
				if (Constants.LOG_ERROR)
					AMLog.e(TAG, e.toString());
				mState.setResult(Result.FAILURE);
				mState.setResultData(
						mContext.getString(R.string.update_am_request_data_error));
				mState.setState(UpdateAMState.State.FINISHED);
				return;
			}
			httppost.setEntity(entity);
			
			HttpResponse responsePost = null;
			try {
				responsePost = httpClient.execute(httppost);
			} catch (Exception e) {
				if (Constants.LOG_ERROR)
					AMLog.e(TAG, e.toString());
				mState.setResult(Result.FAILURE);
				mState.setResultData(
						mContext.getString(R.string.update_am_http_request_failure));
				mState.setState(UpdateAMState.State.FINISHED);
				return;
			}
			// Any status other than 200 is treated as failure, and the response body is not read.
			int statusCode = responsePost.getStatusLine().getStatusCode();
			if (statusCode != HttpStatus.SC_OK) {
				if (Constants.LOG_ERROR)
					AMLog.e(TAG, "statusCode=" + statusCode);
				mState.setResult(Result.FAILURE);
				mState.setResultData(
						mContext.getString(R.string.update_am_delivery_request_failure));
				mState.setState(UpdateAMState.State.FINISHED);
				return;
			}
			if(mState.isCancled()){
				mState.setResult(Result.CANCELED);
				mState.setState(UpdateAMState.State.FINISHED);
				return;
			}
			
			String responseData = null;
			try {
				responseData = EntityUtils.toString(responsePost.getEntity());
			} catch (Exception e) {
				if (Constants.LOG_ERROR)
					AMLog.e(TAG, e.toString());
				mState.setResult(Result.FAILURE);
				mState.setResultData(
						mContext.getString(R.string.update_am_response_data_error));
				mState.setState(UpdateAMState.State.FINISHED);
				return;
			}
			if (Constants.LOG_DEBUG) AMLog.d(TAG, "responseData="+responseData);
			
			// An empty body is reported with the same message as an unreadable one.
			if(responseData == null || responseData.length() <= 0){
				mState.setResult(Result.FAILURE);
				mState.setResultData(
						mContext.getString(R.string.update_am_response_data_error));
				mState.setState(UpdateAMState.State.FINISHED);
				return;
			}
			UpdateAMResponse response = new UpdateAMResponse();
			response.parse(responseData);
			
			String resultCode = response.getResultCode();
			if (Constants.LOG_DEBUG)
				AMLog.d(TAG, "resultCode=" + resultCode);
			if(Constants.LOG_DEBUG)AMLog.d(TAG, "isSuccess="+response.isSuccess());
			// A missing result code means the reply could not be understood, so it is reported as
			// a generic error before isSuccess() is consulted.
			if(resultCode == null){
				mState.setResult(Result.FAILURE);
				mState.setResultData(
						mContext.getString(R.string.update_am_other_error));
				mState.setState(UpdateAMState.State.FINISHED);
				return;
			}
			if(!response.isSuccess()){
				mState.setResult(Result.FAILURE);
				String msg = null;
				// Two known codes get specific messages; any other code is shown after a fixed
				// prefix so the raw value reaches the user.
				if (resultCode.equals(UpdateAMResponse.ResultCode.REQUEST_ARGUMENT_ERROR)) {
					msg = mContext
							.getString(R.string.update_am_request_argument_error);
				}
				else if (resultCode.equals(UpdateAMResponse.ResultCode.NO_NEW_VERSION_ERROR)) {
					msg = mContext.getString(R.string.update_am_no_new_version_text, AMUtility.getVersionName(mContext));
				}
				else{
					msg = mContext.getString(R.string.update_am_unknown_result_code_prefix)+resultCode;
				}
				mState.setResultData(msg);
				mState.setState(UpdateAMState.State.FINISHED);
				return;
			}
			
			String apkURL = response.getApkURL();
			String packageName = response.getPackageName();
			int versionCode = response.getVersionCode();
			String time = response.getTime();
			// The offer is only accepted when it names this same package, a positive version code
			// and a non-empty APK URL; otherwise it falls through to the response-data error.
			if (packageName != null && packageName.length() > 0
					&& versionCode > 0 && apkURL != null && apkURL.length() > 0 && packageName.equals(mPackageName)) {
				NotificationManager notificationMgr = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
				Notification n = new Notification();
				n.icon = R.drawable.warning;
				Intent intent = new Intent(Constants.ACTION_UPDATE_AM_OPEN);
				String contentTitle = mContext.getString(R.string.update_am_app_name);
				String contentText = mContext.getString(R.string.update_am_new_version_text);
				intent.setClassName(mContext.getPackageName(), UpdateReceiver.class.getName());
				intent.setData(null);
				intent.putExtra(Constants.INTENT_EXTRA_STRING_PACKAGE_NAME, packageName);
				intent.putExtra(Constants.INTENT_EXTRA_INT_VERSION_CODE, versionCode);
				intent.putExtra(Constants.INTENT_EXTRA_STRING_APK_URL, apkURL);
				// PendingIntents are matched by action and target, not extras, so
				// FLAG_UPDATE_CURRENT is needed for a later check to replace the package, version
				// and URL carried by an earlier notification.
				PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				n.setLatestEventInfo(mContext, contentTitle, contentText, pendingIntent);
				
				// delete intent
				intent = new Intent(Constants.ACTION_UPDATE_AM_HIDE);
				intent.setClassName(mContext.getPackageName(), UpdateReceiver.class.getName());
				intent.setData(null);
				// Uses a different action from the open intent, so it yields a separate
				// PendingIntent even though both use request code 0.
				pendingIntent = PendingIntent.getBroadcast(mContext, 0, intent, 0);
				n.deleteIntent = pendingIntent;
				
				n.when = System.currentTimeMillis();
				// The notification is posted before the download check, so it appears whether the
				// APK is already present, downloading, or about to be fetched.
				notificationMgr.notify(Constants.NOTIFICATION_AM_NEW_VERSION_ID, n);
				int downloadState = AMUtility.isDownloaded(mContext, packageName, versionCode);
				// 1: already downloaded, 2: download in progress
				if(downloadState == 1){
					mState.setResult(Result.DOWNLOADED);
					// Only this branch stores the parsed response as result data, giving the
					// caller what it needs to act on the already downloaded file.
					mState.setResultData(response);
					mState.setState(UpdateAMState.State.FINISHED);
				}else if(downloadState == 2){
					mState.setResult(Result.SUCCESS);
					mState.setState(UpdateAMState.State.FINISHED);
				}else{
					String downloadTitle = mContext.getString(R.string.update_am_app_name);
					int result = AMUtility.downloadApp(mContext, packageName, versionCode, apkURL, mPackageName, downloadTitle);
					// Codes 2, 3 and 4 map to storage messages; every other return value is
					// reported as SUCCESS.
					if(result == 2){
						mState.setResult(Result.FAILURE);
						mState.setResultData(mContext.getString(R.string.update_am_sdcard_busy_error));
						mState.setState(UpdateAMState.State.FINISHED);
					}else if(result == 3){
						mState.setResult(Result.FAILURE);
						mState.setResultData(mContext.getString(R.string.update_am_no_sdcard_error));
						mState.setState(UpdateAMState.State.FINISHED);
					}else if(result == 4){
						mState.setResult(Result.FAILURE);
						mState.setResultData(mContext.getString(R.string.update_am_no_internal_space_error));
						mState.setState(UpdateAMState.State.FINISHED);
					}else{
						mState.setResult(Result.SUCCESS);
						mState.setState(UpdateAMState.State.FINISHED);
					}
				}
				// Runs after any of the three download branches, but only when the offer was
				// accepted, using the time field from the reply.
				LicenseUtility.cleanLicenseByTime(mContext, time);
			}else{
				if (Constants.LOG_ERROR)
					AMLog.e(TAG, "response error");
				mState.setResult(Result.FAILURE);
				mState.setResultData(
						mContext.getString(R.string.update_am_response_data_error));
				mState.setState(UpdateAMState.State.FINISHED);
			}
		}finally{
			// Both releases run on every return path above, including the early failures and
			// cancellations.
			if(wakeLock != null)wakeLock.release();
			if (httpClient != null) httpClient.close();
		}
	}
}
