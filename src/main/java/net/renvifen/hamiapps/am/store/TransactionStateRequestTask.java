/*
 * Checks the state of a store transaction with a remote server and reports it through a binder
 * callback. run() reads the SDK version, transaction identifier and receipt from the bundle and
 * checks the network. It then holds a partial wake lock while it sends an authenticated HTTP GET,
 * parses the body and maps its state string to one of the STATE_ constants. Every outcome goes to
 * onResponse(code, state): code 0 with a parsed state, or a nonzero code with STATE_UNKNOWN at
 * each point where the request can fail.
 */
package net.renvifen.hamiapps.am.store;

import android.content.Context;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.RemoteException;

import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;

import net.renvifen.hamiapps.am.utility.AMLog;
import net.renvifen.hamiapps.am.utility.AMUtility;
import net.renvifen.hamiapps.am.utility.DESEncryption;
import net.renvifen.hamiapps.am.utility.HTTPClient;
import net.renvifen.hamiapps.am.utility.PlatformUtility;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

public class TransactionStateRequestTask implements Runnable {
	private static final String TAG = "TransactionStateRequestTask";
	
	/**
	 * These are the state values passed as the second argument of onResponse; STATE_UNKNOWN goes
	 * with every nonzero code and with any server state not listed.
	 */
	private static final int STATE_INVALID = 0;
	private static final int STATE_VALID = 1;
	private static final int STATE_REFUNDED = 2;
	private static final int STATE_UNKNOWN = -1;

	private Context mContext;
	private Bundle mBundle;
	private ITransactionStateRequestListener mCallback;
	
	public TransactionStateRequestTask(
			Context context,
			Bundle bundle,
			ITransactionStateRequestListener callback)
	{
		mContext = context;
		mBundle = bundle;
		mCallback = callback;
	}

	@Override
	public void run() {
		if (Constants.LOG_DEBUG) AMLog.d(TAG, "run()");
		
		// With no callback there is nobody to report to, so no request is made at all.
		if (mCallback != null) {
			String user_agent = AMUtility.getUserAgent(mContext);
			HTTPClient client = HTTPClient.newInstance(user_agent);
			
			// Declared outside the try so the finally block can release it; it stays null on the
			// early returns that come before it is acquired.
			PowerManager.WakeLock wakeLock = null;
			
			try {
				if (mBundle == null) {
					mCallback.onResponse(2, STATE_UNKNOWN);
					return;
				}
				
				int SDK_version = mBundle.getInt(Constants.KEY_INT_SDK_VERSION);
				String package_name = mBundle.getString(Constants.KEY_STRING_PACKAGE_NAME);
				int version_code = mBundle.getInt(Constants.KEY_INT_VERSION_CODE);
				String transaction_identifier = mBundle.getString(Constants.KEY_STRING_TRANSACTION_IDENTIFIER);
				String receipt = mBundle.getString(Constants.KEY_STRING_RECEIPT);
				
				if (Constants.LOG_DEBUG) {
					AMLog.d(TAG, "SDKVersion=" + SDK_version);
					AMLog.d(TAG, "packageName=" + package_name);
					AMLog.d(TAG, "versionCode=" + version_code);
					AMLog.d(TAG, "transactionIdentifier=" + transaction_identifier);
					AMLog.d(TAG, "receipt=" + receipt);
				}
				
				boolean network_available = PlatformUtility.isNetworkAvailable(mContext);
				if (network_available == false) {
					mCallback.onResponse(5, STATE_UNKNOWN);
					return;
				}
				
				// The partial wake lock keeps the CPU running during the network round trip; it is
				// taken only after the network check, so the earlier returns have nothing to
				// release.
				PowerManager pwr_mgr = (PowerManager)mContext.getSystemService(Context.POWER_SERVICE);
				wakeLock = pwr_mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
				wakeLock.acquire();
				
				// Identifier and receipt are URL-encoded; if either is missing from the bundle,
				// encoding a null fails and the generic handler reports code 1.
				String url = net.renvifen.hamiapps.am.store.Constants.TRANSACTION_STATE_URL + "?" +
						Constants.PARAMETER_SDK_VERSION + "=" + SDK_version + "&" +
						Constants.PARAMETER_TRANSACTION_IDENTIFIER + "=" + URLEncoder.encode(transaction_identifier) + "&" + 
						Constants.PARAMETER_TRANSACTION_RECEIPT + "=" + URLEncoder.encode(receipt);
				
				if (Constants.LOG_DEBUG) AMLog.d(TAG, "requestURL=" + url);
				
				URL req_url = new URL(url);
				String req_hostname = req_url.getHost();
				// getPort() gives -1 when the URL names no port, so the scheme's default is used,
				// e.g. 443 for an https URL.
				int req_port = (req_url.getPort() != -1) ? req_url.getPort() : req_url.getDefaultPort();
				// Basic credentials are registered only for a usable host and port; they are kept
				// encrypted and decrypted just before use.
				if (req_hostname != null && req_hostname.length() > 0 && req_port > 0) {
					client.setBaseAuth(req_hostname, req_port,
							DESEncryption.decrypt(net.renvifen.hamiapps.am.store.Constants.STORE_BASIC_WWW_AUTH_USER_NAME),
							DESEncryption.decrypt(net.renvifen.hamiapps.am.store.Constants.STORE_BASIC_WWW_AUTH_PASSWORD));
				}
				
				HttpGet request = new HttpGet(url);
				HttpResponse response = client.execute(request);
				int status_code = response.getStatusLine().getStatusCode();
				if (Constants.LOG_DEBUG) AMLog.d(TAG, "statusCode=" + status_code);
				// Any status other than 200, and also an empty body below, is reported as code 7.
				if (status_code != 200) {
					mCallback.onResponse(7, STATE_UNKNOWN);
					return;
				}
				
				String response_data = EntityUtils.toString(response.getEntity());
				if (Constants.LOG_DEBUG) AMLog.d(TAG, "responseData=" + response_data);
				if (response_data == null || response_data.length() <= 0) {
					mCallback.onResponse(7, STATE_UNKNOWN);
					return;
				}
				
				TransactionStateResponse trans_state_response = new TransactionStateResponse();
				trans_state_response.parse(response_data);
				
				String state = trans_state_response.getState();
				if (Constants.LOG_DEBUG) AMLog.d(TAG, "state=" + state);
				// A state of "1", "0" or "2" maps to valid, invalid or refunded with code 0; any
				// other non-empty value still gives code 0 but STATE_UNKNOWN, while a missing
				// state gives code 8.
				if (state != null && state.length() > 0) {
					if (state.equalsIgnoreCase("1")) {
						mCallback.onResponse(0, STATE_VALID);
					}
					else if (state.equalsIgnoreCase("0")) {
						mCallback.onResponse(0, STATE_INVALID);
					}
					else if (state.equalsIgnoreCase("2")) {
						mCallback.onResponse(0, STATE_REFUNDED);
					}
					else {
						mCallback.onResponse(0, STATE_UNKNOWN);
					}
				}
				else {
					mCallback.onResponse(8, STATE_UNKNOWN);
				}
			}
			catch (RemoteException ex) {
				if (Constants.LOG_ERROR) AMLog.e(TAG, ex.toString());
			}
			catch (IOException ex) {
				if (Constants.LOG_ERROR) AMLog.e(TAG, ex.toString());
				try {
					mCallback.onResponse(6, STATE_UNKNOWN);
				}
				catch (RemoteException e) {
					if (Constants.LOG_ERROR) AMLog.e(TAG, e.toString());
				}
			}
			catch (Exception ex) {
				if (Constants.LOG_ERROR) AMLog.e(TAG, ex.toString());
				try {
					mCallback.onResponse(1, STATE_UNKNOWN);
				}
				catch (RemoteException e) {
					if (Constants.LOG_ERROR) AMLog.e(TAG, e.toString());
				}
			}
			finally {
				// Runs on every path, including the early returns, so the wake lock and the HTTP
				// client are released each time.
				if (wakeLock != null) {
					wakeLock.release();
				}
				
				if (client != null) {
					client.close();
				}
			}
		}
	}
}
