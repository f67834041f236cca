/*
 * Runs one restore request on a worker thread: it asks the store server over HTTP GET for a user's
 * recorded purchases of one package and reports the outcome to the listener given at construction.
 * Checks run in a fixed order (bundle, user credential, network, IMEI), and the first one that
 * fails reports its result code and stops. Next it builds the query URL, sets basic authentication
 * for that URL's host and port, sends the request and hands the body to RestoreResponse, whose
 * Transaction array is passed back on success. The finally block closes the HTTP client.
 */
package net.renvifen.hamiapps.am.store;

import android.content.Context;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.RemoteException;

import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;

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

public class RestoreRequestTask implements Runnable {
	
	private static final String TAG = "RestoreRequestTask";
	
	private Context mContext;
	
	private Bundle mBundle;
	
	private IRestoreRequestListener mCallback;
	
	public RestoreRequestTask(Context context, Bundle bundle,
			IRestoreRequestListener callback) {
		mContext = context;
		mBundle = bundle;
		mCallback = callback;
	}
	
	public void run() {
		if (Constants.LOG_DEBUG) {
			AMLog.d(TAG, "run()");
		}
		// Without a listener there is nowhere to report any result, so the task does nothing.
		if (mCallback == null) return;
		String userAgent = AMUtility.getUserAgent(mContext);
		HTTPClient httpClient = HTTPClient.newInstance(userAgent);
		PowerManager.WakeLock wakeLock = null;
		boolean acquire = false;
		try {
			if (mBundle == null) {
				mCallback.onResponse(ResultCode.ERROR_ARGUMENT, null, false);
				return;
			}
			// Bundle.getInt yields 0 when a key is absent, so a missing SDK version or version
			// code is sent as 0 rather than rejected.
			int SDKVersion = mBundle.getInt(Constants.KEY_INT_SDK_VERSION);
			String packageName = mBundle.getString(Constants.KEY_STRING_PACKAGE_NAME);
			int versionCode = mBundle.getInt(Constants.KEY_INT_VERSION_CODE);
			if (Constants.LOG_DEBUG) {
				AMLog.d(TAG, "SDKVersion=" + SDKVersion);
				AMLog.d(TAG, "packageName=" + packageName);
				AMLog.d(TAG, "versionCode=" + versionCode);
			}
			UserInfo userInfo = UserUtility.getUserInfo(mContext);
			// Both a stored user record and a passing validity check are needed; the user id from
			// that record becomes a query parameter.
			if (userInfo == null || !UserUtility.checkValid(mContext, userInfo)) {
				mCallback.onResponse(ResultCode.ERROR_NOT_FOUND_USER_CREDENTIAL, null, false);
				return;
			}
			boolean networkAvailable = PlatformUtility.isNetworkAvailable(mContext);
			if (!networkAvailable) {
				mCallback.onResponse(ResultCode.ERROR_DATA_NETWORK_NOT_AVAILABLE, null, false);
				return;
			}
			String IMEI = PlatformUtility.getIMEI(mContext);
			// An empty IMEI is treated the same as a missing one.
			if (IMEI == null || IMEI.length() <= 0) {
				mCallback.onResponse(ResultCode.ERROR_NO_IMEI, null, false);
				return;
			}
			// send request
			StringBuilder requestURLStringBuilder = new StringBuilder();
			// Parameters are appended in this fixed order; the package name, version code and user
			// id pass through URLEncoder, while the SDK version, the two fixed literal values and
			// the IMEI are appended as they are.
			requestURLStringBuilder.append(Constants.RESTORE_URL);
			requestURLStringBuilder.append("?");
			requestURLStringBuilder.append(Constants.PARAMETER_SDK_VERSION);
			requestURLStringBuilder.append("=");
			requestURLStringBuilder.append(SDKVersion);
			requestURLStringBuilder.append("&");
			requestURLStringBuilder.append(Constants.PARAMETER_PACKAGE_NAME);
			requestURLStringBuilder.append("=");
			requestURLStringBuilder.append(URLEncoder.encode(packageName));
			requestURLStringBuilder.append("&");
			requestURLStringBuilder.append(Constants.PARAMETER_VERSION_CODE);
			requestURLStringBuilder.append("=");
			requestURLStringBuilder.append(URLEncoder.encode(Integer.toString(versionCode)));
			requestURLStringBuilder.append("&");
			requestURLStringBuilder.append(Constants.PARAMETER_USER_ID);
			requestURLStringBuilder.append("=");
			requestURLStringBuilder.append(URLEncoder.encode(userInfo.mId));
			requestURLStringBuilder.append("&");
			requestURLStringBuilder.append(Constants.PARAMETER_PRODUCT_TYPE);
			requestURLStringBuilder.append("=01");
			requestURLStringBuilder.append("&");
			requestURLStringBuilder.append(Constants.PARAMETER_ORDER_STATUS);
			requestURLStringBuilder.append("=1");
			requestURLStringBuilder.append("&");
			requestURLStringBuilder.append(Constants.PARAMETER_IMEI);
			requestURLStringBuilder.append("=");
			requestURLStringBuilder.append(IMEI);
			String requestURL = requestURLStringBuilder.toString();
			if (Constants.LOG_DEBUG) {
				AMLog.d(TAG, "requestURL=" + requestURL);
			}
			// set authentication
			URL url = new URL(requestURL);
			String host = url.getHost();
			int port = 0;
			// URL.getPort returns -1 when the URL names no port, so the scheme default is used
			// instead; for example, an https URL with no port gives 443.
			if (url.getPort() == -1) {
				port = url.getDefaultPort();
			} else {
				port = url.getPort();
			}
			// Credentials are registered only for a non-empty host and a positive port, and the
			// stored user name and password constants go through DESEncryption.decrypt first.
			if (host != null && host.length() > 0 && port > 0) {
				httpClient.setBaseAuth(
						host,
						port,
						DESEncryption.decrypt(Constants.STORE_BASIC_WWW_AUTH_USER_NAME),
						DESEncryption.decrypt(Constants.STORE_BASIC_WWW_AUTH_PASSWORD)
				);
			}
			HttpGet httpget = new HttpGet(requestURL);
			HttpResponse httpResponse = httpClient.execute(httpget);
			int statusCode = httpResponse.getStatusLine().getStatusCode();
			if (Constants.LOG_DEBUG) {
				AMLog.d(TAG, "statusCode=" + statusCode);
			}
			// Any status other than 200 is reported as the service being unavailable.
			if (statusCode != HttpStatus.SC_OK) {
				mCallback.onResponse(ResultCode.ERROR_SERVICE_NOT_AVAILABLE, null, false);
				return;
			}
			String responseData = EntityUtils.toString(
					httpResponse.getEntity()
			);
			if (Constants.LOG_DEBUG) {
				AMLog.d(TAG, "responseData=" + responseData);
			}
			// An empty body is handled like a failed call, not as an empty result.
			if (responseData == null || responseData.length() <= 0) {
				mCallback.onResponse(ResultCode.ERROR_SERVICE_NOT_AVAILABLE, null, false);
				return;
			}
			RestoreResponse restoreResponse = new RestoreResponse();
			boolean parseResult = restoreResponse.parse(responseData);
			// A parse failure, including one rejected transaction, is reported as ERROR_UNKNOWN;
			// on success the array is empty when the response had no transaction elements.
			if (!parseResult) {
				mCallback.onResponse(ResultCode.ERROR_UNKNOWN, null, false);
			} else {
				mCallback.onResponse(ResultCode.SUCCESS, restoreResponse.getTransactions(), false);
			}
		} catch (RemoteException e) {
			// A RemoteException is only logged, because any report would go through the listener
			// again.
			if (Constants.LOG_ERROR) {
				AMLog.e(TAG, e.toString());
			}
		} catch (IOException e) {
			// Connection failures and a malformed URL, which is an IOException subclass, map to
			// ERROR_HTTP_CONECTION.
			if (Constants.LOG_ERROR) {
				AMLog.e(TAG, e.toString());
			}
			try {
				mCallback.onResponse(ResultCode.ERROR_HTTP_CONECTION, null, false);
			} catch (RemoteException e2) {
				if (Constants.LOG_ERROR) {
					AMLog.e(TAG, e2.toString());
				}
			}
		} catch (Exception e) {
			// Any other exception maps to ERROR_UNKNOWN; if reporting that also fails, the failure
			// is only logged.
			if (Constants.LOG_ERROR) {
				AMLog.e(TAG, e.toString());
			}
			try {
				mCallback.onResponse(ResultCode.ERROR_UNKNOWN, null, false);
			} catch (RemoteException e2) {
				if (Constants.LOG_ERROR) {
					AMLog.e(TAG, e2.toString());
				}
			}
		} finally {
			if (acquire) {
				wakeLock.release();
			}
			if (httpClient != null) {
				httpClient.close();
			}
		}
	}
	
}
