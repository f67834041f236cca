/*
 * Checks whether a package holds a valid license of a given type, first among signed records read
 * through a content provider and, failing that, by posting a request to a license server and
 * storing the signed answer it returns. The caller builds the thread around a LicensingState it
 * shares with it and calls start(), which marks that state RUNNING before run() begins on the new
 * thread. run() reports its outcome only through the shared state: a result, then an error string
 * or the license data and signature where the path sets them, and FINISHED last in each case.
 * Cancelling also goes through the same state object, but run() reads the cancel flag at only
 * three points around the network request.
 */
package net.renvifen.hamiapps.am.license;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;

import net.renvifen.hamiapps.am.DataChecker;
import net.renvifen.hamiapps.am.R;
import net.renvifen.hamiapps.am.user.UserInfo;
import net.renvifen.hamiapps.am.user.UserUtility;
import net.renvifen.hamiapps.am.utility.AMLog;
import net.renvifen.hamiapps.am.utility.AMUtility;
import net.renvifen.hamiapps.am.utility.DESEncryption;
import net.renvifen.hamiapps.am.utility.HTTPClient;
import net.renvifen.hamiapps.am.utility.MiscUtility;
import net.renvifen.hamiapps.am.utility.PlatformUtility;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;

/**
 * The thread to do the licensing task with its parameters.
 *
 */
public class LicensingThread extends Thread {
    
    private static final String TAG = "LicensingThread";
    
    private Context mContext;
    
    /**
     * Shared with the caller: this thread writes the result, error string, license data and state
     * into it, and reads the cancel flag from it.
     */
    private LicensingState mState;
    
    private String mPackageName;
    
    /**
     * Appended to the content URI path for the local lookup, and compared with the type inside a
     * license the server returns.
     */
    private int mLicenseType;
    
    /**
     * Constructor of LicensingThread.
     * 
     * @param context  the context for the thread
     * @param state  the state of the licensing activity
     * @param packageName  the package name which the license is for
     * @param licenseType  the type of the license for the licensing checker
     */
    public LicensingThread(
            final Context   context
          , final LicensingState state
          , final String    packageName
          , final int       licenseType) {
        mState       = state;
        mContext     = context;
        mPackageName = packageName;
        mLicenseType = licenseType;
    }

    /**
     * Start a thread to do the licensing task.
     */
    public void start() {
        // RUNNING is set on the calling thread before the new thread exists, so the caller sees
        // RUNNING as soon as start() returns, even before run() has begun.
        mState.setState(LicensingState.State.RUNNING);
        super.start();
    }

    /**
     * The main work to do.
     */
    public void run() {
        if (Constants.LOG_DEBUG) {
            AMLog.d(TAG, "run()");
        }
        // Used only to validate stored licenses; it is read again before the server request, where
        // a null or empty value stops the request with an error.
        String IMEI = PlatformUtility.getIMEI(mContext);

        String data      = null;
        String signature = null;
        if (true) {
            // Stored licenses are looked up by a path of package name and type, e.g. package
            // "com.example.app" with type 2 gives "com.example.app/2" appended to
            // License.CONTENT_URI.
            final Uri     uri = Uri.withAppendedPath(License.CONTENT_URI, mPackageName + "/" + Integer.toString(mLicenseType));
            final Cursor cursor = mContext.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                final int iData      = cursor.getColumnIndex("data");
                final int iSignature = cursor.getColumnIndex("signature");
                // Rows are scanned in order until one has both columns, a signature that verifies
                // against the data bytes, and a parsed license valid for this package, IMEI and
                // type; on that row the loop breaks with data and signature still holding its
                // values.
                while (!cursor.isAfterLast()) {
                    data      = cursor.getString(iData);
                    signature = cursor.getString(iSignature);
                    if ((data != null)
                     && (signature != null)
                     && (DataChecker.checkSignature(data.getBytes(), MiscUtility.hexStringToByteArray(signature)))) {
                        final LicenseInfo licenseInfo = new LicenseInfo();
                        licenseInfo.parse(data);
                        boolean isValid = licenseInfo.isValid(mPackageName, IMEI, mLicenseType);
                        if (isValid) {
                            break;
                        }
                    }

                    // Clearing the rejected row's values means that non-null data and signature
                    // after the loop can only come from a row that passed every check; an empty
                    // cursor leaves both null as well.
                    data      = null;
                    signature = null;
                    cursor.moveToNext();
                }
                cursor.close();
            } else if (cursor != null) {
                cursor.close();
            }
        }

        // A verified stored license is reported as SUCCESS with no network access at all; the
        // server is asked only when no row passed.
        if ((data != null) && (signature != null)) {
            mState.setResult(LicensingState.Result.SUCCESS);
            mState.setLicesneData(data);
            mState.setLicesneSignature(signature);
            mState.setState(LicensingState.State.FINISHED);
        } else {

            // Declared outside the try so the finally block can release whatever was created; they
            // stay null if a break or exception comes before they are set.
            HTTPClient mHttpClient               = null;
            PowerManager.WakeLock mWakeLock      = null;
            ConnectivityManager mConnManager     = null;
            TelephonyManager mTelManager         = null;
            try {
                // The loop runs a single pass: every failure or cancel leaves it with break, the
                // closing break ends a full pass, and the finally cleanup runs on each of these
                // exits.
                do {

                    // Keep the device awake while the network work is done;
                    // the wake lock is released at the end.

                    // Get the system services first.
                    if (true) {
                        PowerManager mPowManager   = (PowerManager)mContext.getSystemService(Context.POWER_SERVICE);
                        // A partial wake lock keeps the CPU running while the request is in flight
                        // with the screen off; it is released in the finally block.
                        mWakeLock = mPowManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
                        mWakeLock.acquire();
                        mConnManager = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
                        mTelManager  = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
                    }

                    if ((mConnManager == null) || (mTelManager == null)) {
                        mState.setResult(LicensingState.Result.FAILURE);
                        mState.setErrorString(mContext.getString(R.string.license_system_error_text));
                        mState.setState(LicensingState.State.FINISHED);
                        break;
                    }

                    // Check if user cancelled.
                    if (mState.isCancled()) {
                        mState.setResult(LicensingState.Result.CANCELED);
                        mState.setState(LicensingState.State.FINISHED);
                        break;
                    }

                    // Check if the "data network" is available ?
                    if (true) {
                        // No active network, or one that is not connected, fails at once with the
                        // no-data-network message instead of attempting the request.
                        final NetworkInfo networkinfo = mConnManager.getActiveNetworkInfo();
                        if ((networkinfo == null) || (networkinfo.isConnected() == false)) {
                            mState.setResult(LicensingState.Result.FAILURE);
                            mState.setErrorString(mContext.getString(R.string.license_no_data_network_text));
                            mState.setState(LicensingState.State.FINISHED);
                            break;
                        }
                    }

                    // Get IMEI, this is required for this request.
                    IMEI = PlatformUtility.getIMEI(mContext);
                    if ((IMEI == null) || (IMEI.length() <= 0)) {
                        mState.setResult(LicensingState.Result.FAILURE);
                        mState.setErrorString(mContext.getString(R.string.license_no_imei_text));
                        mState.setState(LicensingState.State.FINISHED);
                        break;
                    }

                    // Build the string items for the request.
                    String userId    = Constants.USERID_FOR_MARKET_IN_MARKET;
                    if (true) {
                        final UserInfo userInfo = UserUtility.getUserInfo(mContext);

                        if ((userInfo != null) && (UserUtility.checkValid(mContext, userInfo))) {
                            userId = userInfo.mId;
                        } else {
                            if (Constants.LOG_DEBUG) {
                                AMLog.d(TAG, "No Login");
                            }
                            UserUtility.removeUser(mContext);
                        }

                    }

                    // Check if user cancelled2.
                    if (mState.isCancled()) {
                        mState.setResult(LicensingState.Result.CANCELED);
                        mState.setState(LicensingState.State.FINISHED);
                        break;
                    }

                    // Build the request object.
                    final LicenseRequest request = new LicenseRequest(userId, mPackageName, IMEI);

                    // Build the HTTP client with certain user agent string, and
                    // enable the authentication with the account and its password.
                    mHttpClient = HTTPClient.newInstance(AMUtility.getUserAgent(mContext));
                    try {
                        final URL url = new URL(Constants.LICENSE_URL);
                        final String host = url.getHost();
                        // A URL without an explicit port gives -1, so the protocol default is
                        // used, e.g. 443 for https or 80 for http; basic authentication is set
                        // only for that host and port when both are found.
                        final int port    = (url.getPort() == -1) ? url.getDefaultPort() : url.getPort();

                        if ((host != null) && (host.length() > 0) && (port > 0)) {
                            mHttpClient.setBaseAuth(host,
                                    port,
                                    DESEncryption.decrypt(net.renvifen.hamiapps.am.Constants.MALL_BASIC_WWW_AUTH_USER_NAME),
                                    DESEncryption.decrypt(net.renvifen.hamiapps.am.Constants.MALL_BASIC_WWW_AUTH_PASSWORD));
                        }
                    } catch (MalformedURLException e) {
                        if (Constants.LOG_ERROR) {
                            AMLog.e(TAG, e.toString());
                        }
                    }
                    final HttpPost httppost   = new HttpPost(Constants.LICENSE_URL);
                    StringEntity requestData = null;
                    try {
                        requestData = new StringEntity(request.getXmlString());
                    } catch (UnsupportedEncodingException e) {
                        if (Constants.LOG_ERROR) {AMLog.e(TAG, e.toString());}
                        mState.setResult(LicensingState.Result.FAILURE);
                        mState.setErrorString(mContext.getString(R.string.license_request_data_error));
                        mState.setState(LicensingState.State.FINISHED);
                        break;
                    }
                    // Set request data for post method.
                    httppost.setEntity(requestData);

                    HttpResponse httpResponse = null;
                    try {
                        // Any exception from execute, whether connection, timeout or protocol,
                        // ends the pass with the HTTP request failure message.
                        httpResponse = mHttpClient.execute(httppost);
                    } catch (Exception e) {
                        if (Constants.LOG_ERROR) {AMLog.e(TAG, e.toString());}
                        mState.setResult(LicensingState.Result.FAILURE);
                        mState.setErrorString(mContext.getString(R.string.license_http_request_failure));
                        mState.setState(LicensingState.State.FINISHED);
                        break;
                    }

                    final int statusCode = httpResponse.getStatusLine().getStatusCode();
                    // Only status 200 goes on; any other, e.g. 404 or 500, ends with the delivery
                    // failure message and the status code in the log.
                    if (statusCode != HttpStatus.SC_OK) {
                        if (Constants.LOG_ERROR) {AMLog.e(TAG, "statusCode=" + statusCode);}
                        mState.setResult(LicensingState.Result.FAILURE);
                        mState.setErrorString(mContext.getString(R.string.license_delivery_request_failure));
                        mState.setState(LicensingState.State.FINISHED);
                        break;
                    }

                    // Last cancel check, after the server has answered but before the body is
                    // read; a cancel after this point does not stop the license from being stored.
                    if (mState.isCancled()) {
                        mState.setResult(LicensingState.Result.CANCELED);
                        mState.setState(LicensingState.State.FINISHED);
                        break;
                    }

                    // Get the data of response.
                    String responseData = null;
                    try {
                        // Reads the whole response entity as a string; a read or decoding
                        // exception is reported as a response data error.
                        responseData = EntityUtils.toString(httpResponse.getEntity());
                    } catch (Exception e) {
                        if (Constants.LOG_ERROR) {AMLog.e(TAG, e.toString());}
                        mState.setResult(LicensingState.Result.FAILURE);
                        mState.setErrorString(mContext.getString(R.string.license_response_data_error));
                        mState.setState(LicensingState.State.FINISHED);
                        break;
                    }
                    if (Constants.LOG_DEBUG) {AMLog.d(TAG, "responseData=" + responseData);}
                    // Parse the response data.
                    if ((responseData != null) && (responseData.length() > 0)) {
                        final LicenseResponse response = new LicenseResponse();
                        response.parse(responseData);

                        // Parse the response.
                        final String resultCode = response.getResultCode();
                        if (Constants.LOG_DEBUG) {AMLog.d(TAG, "resultCode=" + resultCode);}
                        if (Constants.LOG_DEBUG) {AMLog.d(TAG, "isSuccess=" + response.isSuccess());}

                        // A response that parsed without a result code is reported with the
                        // generic other-error message.
                        if (resultCode == null) {
                            mState.setResult(LicensingState.Result.FAILURE);
                            mState.setErrorString(mContext.getString(R.string.license_other_error));
                            mState.setState(LicensingState.State.FINISHED);
                        } else {
                            // Success is decided by LicenseResponse itself; the result code
                            // comparisons below apply only to responses it does not treat as
                            // success.
                            if (response.isSuccess()) {

                                // Verify the signature of the received license.
                                data      = response.getData();
                                signature = response.getSignature();
                                final String time = response.getTime();
                                boolean isSignatureValid = false;
                                // The same signature check as for stored licenses: the data bytes
                                // against the hex signature decoded to bytes.
                                if ((data != null)
                                        && (signature != null)
                                        && (DataChecker.checkSignature(data.getBytes(), MiscUtility.hexStringToByteArray(signature)))) {
                                    isSignatureValid = true;
                                }
                                if (isSignatureValid) {
                                    final LicenseInfo licenseInfo = new LicenseInfo();
                                    licenseInfo.parse(data);
                                    // A correctly signed license is still rejected unless its own
                                    // package name and type match this request and it names a
                                    // user, so a signed license for another package or type is
                                    // never stored.
                                    if ((licenseInfo.mPackageName != null)
                                     && (licenseInfo.mPackageName.length() > 0)
                                     && (mPackageName.equals(licenseInfo.mPackageName))
                                     && (mLicenseType == licenseInfo.mLicenseType)
                                     && (licenseInfo.mUserId != null)) {

                                        // Clean the oudated licenses in database.
                                        LicenseUtility.cleanLicenseByTime(mContext, time);

                                        // Add the result into the database.
                                        LicenseUtility.addLicense(mContext, licenseInfo.mPackageName, licenseInfo.mUserId, licenseInfo.mLicenseType, data, signature);

                                        // The reported data and signature are exactly the strings
                                        // just verified and passed to addLicense.
                                        mState.setResult(LicensingState.Result.SUCCESS);
                                        mState.setLicesneData(data);
                                        mState.setLicesneSignature(signature);
                                        mState.setState(LicensingState.State.FINISHED);
                                    } else {
                                        if (Constants.LOG_ERROR) {AMLog.e(TAG, "response error");}
                                        mState.setResult(LicensingState.Result.FAILURE);
                                        mState.setErrorString(mContext.getString(R.string.license_response_data_error));
                                        mState.setState(LicensingState.State.FINISHED);
                                    }
                                } else {
                                    // A missing data or signature value and a signature that fails
                                    // to verify both end here with the response data error
                                    // message.
                                    if (Constants.LOG_ERROR) {AMLog.e(TAG, "signature error");}
                                    mState.setResult(LicensingState.Result.FAILURE);
                                    mState.setErrorString(mContext.getString(R.string.license_response_data_error));
                                    mState.setState(LicensingState.State.FINISHED);
                                }

                            } else {
                                // Codes "05" and "06" are reported as their own results rather
                                // than FAILURE, and set no error string.
                                if (resultCode.equals("05")) {
                                    // No order for this package.
                                    mState.setResult(LicensingState.Result.NO_ORDER);
                                    mState.setState(LicensingState.State.FINISHED);
                                } else if (resultCode.equals("06")) {
                                    // Order expired.
                                    mState.setResult(LicensingState.Result.ORDER_EXPIRED);
                                    mState.setState(LicensingState.State.FINISHED);
                                } else {
                                    // Error result.
                                    mState.setResult(LicensingState.Result.FAILURE);
                                    // Map resultCode to a string to show if error occurs:
                                    String errorString   = null;
                                    // Known failure codes map to fixed messages; any other code,
                                    // e.g. "08", gives the unknown-result prefix with the code
                                    // appended, ending in "08".
                                    if (resultCode.equals("01")) {
                                        errorString = mContext.getString(R.string.license_xml_format_error);
                                    } else if (resultCode.equals("02")) {
                                        errorString = mContext.getString(R.string.license_package_name_error);
                                    } else if (resultCode.equals("03")) {
                                        errorString = mContext.getString(R.string.license_user_id_error);
                                    } else if (resultCode.equals("04")) {
                                        errorString = mContext.getString(R.string.license_imei_error);
                                    } else if (resultCode.equals("07")) {
                                        errorString = mContext.getString(R.string.license_database_error);
                                    } else if (resultCode.equals("99")) {
                                        errorString = mContext.getString(R.string.license_other_error);
                                    } else {
                                        errorString = mContext.getString(R.string.license_unknown_result_code_prefix) + resultCode;
                                    }
                                    mState.setErrorString(errorString);
                                    mState.setState(LicensingState.State.FINISHED);
                                }
                            }
                        }

                    } else {
                        mState.setResult(LicensingState.Result.FAILURE);
                        mState.setErrorString(mContext.getString(R.string.license_response_data_error));
                        mState.setState(LicensingState.State.FINISHED);
                    }

                    // Ends the single pass after a response has been handled; without it the loop
                    // would send the request again.
                    break;
                } while (true);

            } finally {
                // Release resources.
                if (mWakeLock != null) {
                    // Released on every exit from the try once acquired, including exceptions that
                    // escape run(), so the lock is not held after the thread ends.
                    mWakeLock.release();
                }
                if (mHttpClient != null) {
                    // Closed on every exit from the try once created, including the failure paths
                    // that break after the client was built.
                    mHttpClient.close();
                }
            }
        }
        return;
    }

}
