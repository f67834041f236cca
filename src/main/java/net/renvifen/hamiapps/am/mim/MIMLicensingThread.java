/*
 * Runs one license-fetch job on its own thread and reports progress and outcome only through a
 * shared MIMLicensingState. start() marks the state RUNNING, then run() holds a partial wake lock
 * and checks system services, network and IMEI. It then walks the order IDs, POSTing an XML
 * request with basic auth to the license URL for each one. For each response it checks the HTTP
 * status, parses the result code, verifies the signature and validates the license, adding it for
 * license opcodes. Each failure sets a result, an error string and FINISHED, then returns; the
 * finally block releases the lock and the client.
 */
package net.renvifen.hamiapps.am.mim;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;

import net.renvifen.hamiapps.am.DataChecker;
import net.renvifen.hamiapps.am.R;
import net.renvifen.hamiapps.am.license.LicenseUtility;
import net.renvifen.hamiapps.am.utility.AMLog;
import net.renvifen.hamiapps.am.utility.AMUtility;
import net.renvifen.hamiapps.am.utility.DESEncryption;
import net.renvifen.hamiapps.am.utility.HTTPClient;
import net.renvifen.hamiapps.am.utility.MiscUtility;
import net.renvifen.hamiapps.am.utility.PlatformUtility;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;

public class MIMLicensingThread extends Thread {

    private static final String TAG = MIMLicensingThread.class.getSimpleName();

    /**
     * Holds everything the job reports: state, result, error text and, on success, the license
     * data, signature, parsed info and order index.
     */
    private MIMLicensingState mState;

    private Context mContext;

    /**
     * Compared against MIMOpcode values. Only REQUEST_LICENSE and REQUEST_APK_AND_LICENSE add the
     * license on success; other values still fetch it and report it.
     */
    private int mOpcode;
    /**
     * Each entry becomes one request, in array order. With an empty array the loop never runs, and
     * the state keeps the RUNNING that start() set.
     */
    private String[] mOrderId;
    /**
     * Must equal the type parsed from the server's signed license, or the response is treated as
     * bad data.
     */
    private int mLicenseType;

    public MIMLicensingThread(Context context, MIMLicensingState state, int opcode,
            String[] orderId, int licenseType) {
        super();

        mState = state;
        mContext = context;
        mOpcode = opcode;
        mOrderId = orderId;
        mLicenseType = licenseType;
    }

    @Override
    public void start() {
        // Set before super.start() so that a caller polling the state right after start() returns
        // sees RUNNING. Calling run() directly skips this.
        mState.setState(MIMLicensingState.State.RUNNING);
        super.start();
    }

    @Override
    public void run() {

        if (Constants.LOG_DEBUG)
            AMLog.d(TAG, "run()");

        // Declared outside the try so that the finally block can release the lock and close the
        // client on every return path and on unchecked exceptions.
        PowerManager.WakeLock wakeLock = null;
        HTTPClient httpClient = null;

        try {
            PowerManager pm = (PowerManager) mContext
                    .getSystemService(Context.POWER_SERVICE);
            // A partial wake lock keeps the CPU running while the network exchange completes. It
            // is acquired once for the whole batch of orders.
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    TAG);
            wakeLock.acquire();

            ConnectivityManager mConnManager = (ConnectivityManager) mContext
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            TelephonyManager mTelManager = (TelephonyManager) mContext
                    .getSystemService(Context.TELEPHONY_SERVICE);

            // Without either service the job can't go on, so it fails with a system error before
            // any network work.
            if (mConnManager == null || mTelManager == null) {

                mState.setResult(MIMLicensingState.Result.FAILURE);
                mState.setErrorString(
                        mContext.getString(R.string.license_system_error_text));
                mState.setState(MIMLicensingState.State.FINISHED);
                return;

            }

            // Cancellation is polled only at fixed points: here, after the IMEI check, and after
            // each HTTP status check. A request already sent is not interrupted.
            if (mState.isCancled()) {
                mState.setResult(MIMLicensingState.Result.CANCELED);
                mState.setState(MIMLicensingState.State.FINISHED);
                return;
            }

            // check if data network is connected
            NetworkInfo ni = mConnManager.getActiveNetworkInfo();

            // No active network, or one not yet connected, fails fast instead of waiting for the
            // HTTP call to fail.
            if (ni == null || !ni.isConnected()) {

                mState.setResult(MIMLicensingState.Result.FAILURE);
                mState.setErrorString(
                        mContext.getString(R.string.license_no_data_network_text));
                mState.setState(MIMLicensingState.State.FINISHED);
                return;

            }

            // get device IMEI
            String IMEI = PlatformUtility.getIMEI(mContext);

            // The IMEI goes into every request, so a null or empty value fails the whole job.
            if (IMEI == null || IMEI.length() <= 0) {
                mState.setResult(MIMLicensingState.Result.FAILURE);
                mState.setErrorString(
                        mContext.getString(R.string.license_no_imei_text));
                mState.setState(MIMLicensingState.State.FINISHED);
                return;

            }

            if (mState.isCancled()) {
                mState.setResult(MIMLicensingState.Result.CANCELED);
                mState.setState(MIMLicensingState.State.FINISHED);
                return;
            }

            // handle each OrderId
            for (int i = 0; i < mOrderId.length; i++) {

                // establish MIMLicenseRequest object

                MIMLicenseRequest request = new MIMLicenseRequest(
                        mOrderId[i], IMEI);

                // create http client instance

                httpClient = HTTPClient.newInstance(AMUtility
                        .getUserAgent(mContext));

                // check and add basic auth
                try {
                    // The auth scope comes from the license URL itself, so the credentials are
                    // bound to that host and port.
                    URL url = new URL(Constants.MIM_LICENSE_URL);
                    String host = url.getHost();
                    // getPort() returns -1 when the URL has no explicit port, so the scheme
                    // default is used instead, for example 443 for https or 80 for http.
                    int port = url.getPort() == -1 ? url
                            .getDefaultPort() : url.getPort();

                    if (host != null && host.length() > 0 && port > 0) {

                        // The credentials are decrypted here for each order's new client. If the
                        // URL can't be parsed, the request below still goes out, only without
                        // basic auth.
                        httpClient
                                .setBaseAuth(host, port,
                                        DESEncryption
                                                .decrypt(net.renvifen.hamiapps.am.Constants.MALL_BASIC_WWW_AUTH_USER_NAME),
                                        DESEncryption
                                                .decrypt(net.renvifen.hamiapps.am.Constants.MALL_BASIC_WWW_AUTH_PASSWORD));

                    }

                } catch (MalformedURLException e) {

                    if (Constants.LOG_ERROR)
                        AMLog.e(TAG, e.toString());

                }

                // send license request

                HttpPost httppost = new HttpPost(Constants.MIM_LICENSE_URL);
                StringEntity entity;
                try {
                    // StringEntity uses its default charset. An encoding failure ends the job
                    // before anything is sent.
                    entity = new StringEntity(request.getXmlString());
                } catch (UnsupportedEncodingException e) {
                    if (Constants.LOG_ERROR)
                        AMLog.e(TAG, e.toString());
                    mState.setResult(MIMLicensingState.Result.FAILURE);
                    mState.setErrorString(
                            mContext.getString(R.string.license_request_data_error));
                    mState.setState(MIMLicensingState.State.FINISHED);
                    return;
                }
                httppost.setEntity(entity);

                HttpResponse httpResponse;

                try {
                    // Any exception from the transport, such as a timeout or an I/O or protocol
                    // error, is reported as one generic request failure.
                    httpResponse = httpClient.execute(httppost);
                } catch (Exception e) {
                    if (Constants.LOG_ERROR)
                        AMLog.e(TAG, e.toString());
                    mState.setResult(MIMLicensingState.Result.FAILURE);
                    mState
                            .setErrorString(
                                    mContext.getString(R.string.license_http_request_failure));
                    mState.setState(MIMLicensingState.State.FINISHED);
                    return;
                }

                // check http status
                int statusCode = httpResponse.getStatusLine()
                        .getStatusCode();
                // Only exactly 200 counts. Any other code, including another 2xx such as 204,
                // fails the job without reading the body.
                if (statusCode != 200) {
                    // wrong status code
                    if (Constants.LOG_ERROR)
                        AMLog.e(TAG, "statusCode=" + statusCode);
                    mState.setResult(MIMLicensingState.Result.FAILURE);
                    mState.setErrorString(
                            mContext.getString(R.string.license_delivery_request_failure));
                    mState.setState(MIMLicensingState.State.FINISHED);
                    return;
                }

                // check if cancel requested
                if (mState.isCancled()) {
                    mState.setResult(MIMLicensingState.Result.CANCELED);
                    mState.setState(MIMLicensingState.State.FINISHED);
                    return;
                }

                // get response data
                String responseData;
                try {
                    // Reads the whole body into memory as one string. A read failure is reported
                    // as a response-data error.
                    responseData = EntityUtils.toString(httpResponse
                            .getEntity());
                } catch (Exception e) {
                    if (Constants.LOG_ERROR)
                        AMLog.e(TAG, e.toString());
                    mState.setResult(MIMLicensingState.Result.FAILURE);
                    mState
                            .setErrorString(
                                    mContext.getString(R.string.license_response_data_error));
                    mState.setState(MIMLicensingState.State.FINISHED);
                    return;
                }

                if (Constants.LOG_DEBUG)
                    AMLog.d(TAG, "responseData=" + responseData);

                // check response data
                if (responseData != null && responseData.length() > 0) {

                    MIMLicenseResponse response = new MIMLicenseResponse();

                    response.parse(responseData);

                    String resultCode = response.getResultCode();

                    if (Constants.LOG_DEBUG)
                        AMLog.d(TAG, "resultCode=" + resultCode);
                    if (Constants.LOG_DEBUG)
                        AMLog.d(TAG, "isSuccess="
                                + response.isSuccess());

                    // A null result code fails with the generic "other" error. This check also
                    // keeps the string comparisons below from running on null.
                    if (resultCode == null) {
                        mState.setResult(MIMLicensingState.Result.FAILURE);
                        mState.setErrorString(mContext
                                .getString(R.string.license_other_error));
                        mState.setState(MIMLicensingState.State.FINISHED);
                        return;
                    }

                    // isSuccess() is consulted before the result-code branches, so success is
                    // decided by the response object rather than by matching a code string here.
                    if (response.isSuccess()) {

                        String licenseData = response.getData();
                        String licenseSignature = response.getSignature();
                        String licenseCleanTime = response.getTime();

                        // check the license data against its signature
                        boolean isLicenseDataOk = (licenseData != null
                                && licenseSignature != null && DataChecker
                                .checkSignature(
                                        licenseData.getBytes(),
                                        MiscUtility
                                                .hexStringToByteArray(licenseSignature)));

                        // The signature arrives as a hex string and is turned into bytes (for
                        // example "0aff" gives two bytes). It is then checked against
                        // licenseData's bytes in the platform default charset. A null data or
                        // signature makes this false.
                        if (isLicenseDataOk) {
                            MIMLicenseInfo licenseInfo = new MIMLicenseInfo();

                            licenseInfo.parse(licenseData);

                            // Even a correctly signed license is rejected unless it names a
                            // non-empty package, carries a user ID and has the license type this
                            // thread was asked for.
                            if (licenseInfo.mPackageName != null
                                    && licenseInfo.mPackageName
                                            .length() > 0
                                    && mLicenseType == licenseInfo.mLicenseType
                                    && licenseInfo.mUserId != null) {

                                // Runs for every valid license whatever the opcode, before
                                // addLicense, using the time string from the response.
                                LicenseUtility.cleanLicenseByTime(
                                        mContext, licenseCleanTime);

                                // Only the two request-license opcodes add the license. For other
                                // opcodes the verified data is only handed back through the state.
                                if (mOpcode == MIMOpcode.REQUEST_LICENSE
                                        || mOpcode == MIMOpcode.REQUEST_APK_AND_LICENSE) {
                                    // add license into system
                                    MIMUtility
                                            .addLicense(
                                                    mContext,
                                                    licenseInfo.mPackageName,
                                                    licenseInfo.mUserId,
                                                    licenseInfo.mLicenseType,
                                                    licenseData,
                                                    licenseSignature);
                                }

                                mState
                                        .setResult(MIMLicensingState.Result.SUCCESS);
                                mState.setLicesneData(licenseData);
                                mState
                                        .setLicesneSignature(licenseSignature);
                                mState.setMIMLicesneInfo(licenseInfo);
                                // Records which index of mOrderId produced the stored license.
                                mState.setProcessId(i);
                                mState
                                        .setState(MIMLicensingState.State.FINISHED);

                                // This branch doesn't return, so the loop goes on to the next
                                // order ID with a fresh client, and whatever a later iteration
                                // sets replaces these results. Nulling the client keeps the
                                // finally block from closing it twice.
                                if (httpClient != null) {
                                    httpClient.close();
                                    httpClient = null;
                                }
                            } else {

                                if (Constants.LOG_ERROR)
                                    AMLog.e(TAG, "response error");
                                mState.setResult(MIMLicensingState.Result.FAILURE);
                                mState
                                        .setErrorString(
                                                mContext.getString(R.string.license_response_data_error));
                                mState
                                        .setState(MIMLicensingState.State.FINISHED);
                                return;

                            }

                        } else {

                            if (Constants.LOG_ERROR)
                                AMLog.e(TAG, "signature error");
                            mState.setResult(MIMLicensingState.Result.FAILURE);
                            mState
                                    .setErrorString(
                                            mContext.getString(R.string.license_response_data_error));
                            mState
                                    .setState(MIMLicensingState.State.FINISHED);
                            return;

                        }
                    } else if (resultCode.equals("05")) {

                        // "05" maps to NO_ORDER and "06" to ORDER_EXPIRED. Both finish without
                        // setting an error string.
                        mState.setResult(MIMLicensingState.Result.NO_ORDER);
                        mState.setState(MIMLicensingState.State.FINISHED);
                        return;

                    } else if (resultCode.equals("06")) {

                        mState
                                .setResult(MIMLicensingState.Result.ORDER_EXPIRED);
                        mState.setState(MIMLicensingState.State.FINISHED);
                        return;

                    } else {

                        // All remaining codes become FAILURE and differ only in the error text.
                        mState.setResult(MIMLicensingState.Result.FAILURE);

                        String errorStr = "";
                        if (resultCode.equals("01")) {
                            errorStr = mContext
                                    .getString(R.string.license_xml_format_error);
                        } else if (resultCode.equals("02")) {
                            errorStr = mContext
                                    .getString(R.string.license_package_name_error);
                        } else if (resultCode.equals("03")) {
                            errorStr = mContext
                                    .getString(R.string.license_user_id_error);
                        } else if (resultCode.equals("04")) {
                            errorStr = mContext
                                    .getString(R.string.license_imei_error);
                        } else if (resultCode.equals("07")) {
                            errorStr = mContext
                                    .getString(R.string.license_database_error);
                        } else if (resultCode.equals("99")) {
                            errorStr = mContext
                                    .getString(R.string.license_other_error);
                        } else {
                            // An unrecognised code is appended to a prefix, so "08" yields the
                            // prefix text followed by 08.
                            errorStr = mContext
                                    .getString(R.string.license_unknown_result_code_prefix)
                                    + resultCode;
                        }

                        mState.setErrorString(errorStr);
                        mState.setState(MIMLicensingState.State.FINISHED);
                        return;

                    }

                } else {

                    // A null or empty body after a 200 status is treated as bad response data.
                    mState.setResult(MIMLicensingState.Result.FAILURE);
                    mState.setErrorString(
                            mContext.getString(R.string.license_response_data_error));
                    mState.setState(MIMLicensingState.State.FINISHED);
                    return;

                }

            }

        } finally {
            // Runs on every exit, including the early returns. The client is non-null here only
            // when a path returned mid-iteration or an exception escaped.
            if (wakeLock != null) {
                wakeLock.release();
            }
            if (httpClient != null) {
                httpClient.close();
                httpClient = null;
            }
        }
    }

}
