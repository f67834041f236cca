/*
 * Runs a background worker that asks the license server whether stored licenses are still valid,
 * deletes the ones it reports invalid, and books the next run with an alarm. Each start of the
 * service calls update(), which raises mPendingUpdate and starts an UpdateThread if none is
 * running. The thread keeps working while that flag is set; once it finds the flag cleared, it
 * arms a wake-up alarm and stops the service. Both fields are read and written only under the
 * service's lock. The outcome sets the delay: one day after a full pass, one hour after a failure
 * or when the network, roaming state or IMEI rule the check out.
 */
package net.renvifen.hamiapps.am.license;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import net.renvifen.hamiapps.am.feedback.FeedbackUtility;
import net.renvifen.hamiapps.am.utility.AMLog;
import net.renvifen.hamiapps.am.utility.AMUtility;
import net.renvifen.hamiapps.am.utility.HTTPClient;
import net.renvifen.hamiapps.am.utility.PlatformUtility;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;

public class CheckLicenseService extends Service {

    private static final String TAG = CheckLicenseService.class.getSimpleName();

    /**
     * The running worker, or null when there is none. A worker clears it under the lock just
     * before it exits, so a later update() starts a new one.
     */
    private UpdateThread mUpdateThread;

    /**
     * Set by update() and cleared by the worker as it begins a pass. A start that lands during a
     * pass therefore causes one more pass instead of being lost.
     */
    private boolean mPendingUpdate;

    /**
     * Worker loop: each pass consumes the pending flag, decides whether a server check is due, and
     * computes wakeUp, the delay in milliseconds before the next check.
     */
    private class UpdateThread extends Thread {

        public UpdateThread() {
            super("Update Service");
        }

        @Override
        public void run() {

            if (Constants.LOG_DEBUG)
                AMLog.d(TAG, "UpdateThread.run()");

            android.os.Process.setThreadPriority(
                    android.os.Process.THREAD_PRIORITY_BACKGROUND);

            long now;
            long nextCheckTime;
            // Long.MAX_VALUE marks that no delay has been computed, and in that case no alarm is
            // set on exit.
            long wakeUp = Long.MAX_VALUE;

            for (;;) {
                synchronized (CheckLicenseService.this) {
                    // Guards the single-worker rule that update() keeps by starting a thread only
                    // when mUpdateThread is null.
                    if (mUpdateThread != this)
                        throw new IllegalStateException(
                                "multiple UpdateThreads in FeedbackService");

                    if (!mPendingUpdate) {
                        if (Constants.LOG_DEBUG)
                            AMLog.d(TAG, "mPendingUpdate is false");

                        // Cleared while still holding the lock, so an update() after this point
                        // starts a fresh thread rather than setting a flag nobody will read.
                        mUpdateThread = null;

                        if (wakeUp != Long.MAX_VALUE) {

                            if (Constants.LOG_DEBUG)
                                AMLog.d(TAG, "wakeUP is " + wakeUp);

                            AlarmManager am = (AlarmManager)getSystemService(
                                    Context.ALARM_SERVICE);

                            if (am == null) {
                                if (Constants.LOG_ERROR)
                                    AMLog.e(TAG, "couldn't get alarm manager");
                            } else {

                                if (Constants.LOG_VERBOSE)
                                    AMLog.v(TAG,
                                            "scheduling retry in " +
                                            wakeUp + "ms");


                                // The alarm uses the elapsed-time clock, which counts from boot.
                                // The same value is saved as the next check time so the next run
                                // can compare against it.
                                nextCheckTime = SystemClock.elapsedRealtime() + wakeUp;

                                Intent intent = new Intent(
                                        Constants.ACTION_CHECK_LICENSE_RETRY);
                                intent.setClassName(
                                        "net.renvifen.hamiapps.am",
                                        CheckLicenseReceiver.class.getName());

                                // ELAPSED_REALTIME_WAKEUP wakes the device at that time. The
                                // one-shot broadcast goes to CheckLicenseReceiver, addressed by
                                // explicit class name in this package.
                                am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                                        nextCheckTime,
                                        PendingIntent.getBroadcast(
                                                CheckLicenseService.this, 0,
                                                intent,
                                                PendingIntent.FLAG_ONE_SHOT));

                                LicenseUtility.setNextCheckLicenseTime(
                                        CheckLicenseService.this,
                                        nextCheckTime);
                            }
                        }

                        // The service stops itself only once no further update is pending.
                        stopSelf();
                        return;
                    }

                    // Clearing the flag before the work rather than after it is what lets a start
                    // during the work trigger another pass.
                    mPendingUpdate = false;
                }

                now = SystemClock.elapsedRealtime();

                nextCheckTime = LicenseUtility.getNextCheckLicenseTime(
                            CheckLicenseService.this);

                if (Constants.LOG_DEBUG)
                    AMLog.d(TAG, "nextCheckTime=" + nextCheckTime);

                // A check is already scheduled within the regular interval
                wakeUp = nextCheckTime - now;
                // Example: a stored time 3 hours ahead gives a wakeUp of 3 hours, so no check runs
                // and the alarm is re-armed for about that time. A stored time in the past, or one
                // more than a day ahead (possible if it was saved before a reboot reset the
                // elapsed clock), falls through to a check now.
                if (wakeUp > 0 &&
                    wakeUp <= Constants.CHECK_LICENSE_SUCCESS_NEXT_INTERVAL) {

                    // Loops back; with no new start pending, the thread then schedules wakeUp and
                    // exits.
                    continue;
                }

                boolean isNetworkAvailable = PlatformUtility.isNetworkAvailable(
                            CheckLicenseService.this);
                boolean isNetworkRoaming = PlatformUtility.isNetworkRoaming(
                            CheckLicenseService.this);

                // Checks are skipped while offline or roaming and retried in one hour.
                if (isNetworkAvailable && !isNetworkRoaming) {
                    String imei = PlatformUtility.getIMEI(
                                CheckLicenseService.this);

                    // Each request is built around the IMEI, so without one there is nothing to
                    // send; the check retries in one hour.
                    if (imei == null || imei.length() <= 0) {
                        wakeUp = Constants.CHECK_LICENSE_FAILURE_NEXT_INTERVAL;

                        continue;
                    }

                    String userAgent =
                            AMUtility.getUserAgent(CheckLicenseService.this);

                    HTTPClient httpClient =
                            HTTPClient.newInstance(userAgent);

                    PowerManager.WakeLock wakeLock =
                            null;

                    try {

                        PowerManager pm =
                                (PowerManager)getSystemService(POWER_SERVICE);
                        // A partial wake lock keeps the CPU running through the network requests.
                        // The finally block releases it on every path, including exceptions.
                        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                                TAG);
                        wakeLock.acquire();

                        ArrayList<LicenseInfo> licenses =
                                LicenseUtility.getAllLicenseInfo(
                                    CheckLicenseService.this);

                        if (Constants.LOG_DEBUG)
                            AMLog.d(TAG, "licenses.count=" + licenses.size());

                        CheckLicenseRequest request;
                        CheckLicenseRequest.License iterator_request;

                        HttpPost httppost;
                        HttpResponse httpResponse;

                        String requestData;
                        String responseData;

                        StringEntity strEntity = null;

                        int statusCode;

                        CheckLicenseResponse response;
                        String resultCode;

                        // Set when a batch fails. It stops the remaining batches and turns the
                        // result into a one-hour retry.
                        boolean leave = false;

                        int licenseSize = licenses.size();

                        LicenseInfo iterator_license;

                        ArrayList<Integer> invalidLicenseIds;

                        // Licenses are checked in batches of five per request
                        int i = 0;
                        // i is shared by both loops, so each batch starts where the previous one
                        // stopped: 12 licenses give requests of 5, 5 and 2. With no licenses no
                        // request is sent, and the pass counts as a success.
                        while (i < licenseSize) {

                            request = new CheckLicenseRequest(imei);

                            int j = 0;
                            while (i < licenseSize && j < 5) {

                                iterator_license = licenses.get(i);
                                iterator_request = request.new License(iterator_license.mDBId, iterator_license.mUserId, iterator_license.mPackageName);

                                request.addLicense(iterator_request);

                                j++;
                                i++;
                            }

                            httppost = new HttpPost(Constants.CHECK_LICENSE_URL);

                            requestData = request.getXmlString();

                            if (Constants.LOG_DEBUG)
                                AMLog.d(TAG, "requestData=" + requestData);

                            strEntity = new StringEntity(
                                    requestData);

                            httppost.setEntity(strEntity);

                            httpResponse = httpClient.execute(httppost);

                            statusCode = httpResponse.getStatusLine().getStatusCode();

                            if (Constants.LOG_DEBUG)
                                AMLog.d(TAG, "statusCode=" + statusCode);

                            // Any status other than 200, an empty body, or a response without a
                            // successful result code ends the batching. Licenses removed by
                            // earlier batches stay removed.
                            if (statusCode != 200) {
                                leave = true;
                                break;
                            }

                            responseData = EntityUtils.toString(
                                    httpResponse.getEntity());

                            if (Constants.LOG_DEBUG)
                                AMLog.d(TAG, "responseData=" + responseData);

                            if (responseData == null ||
                                responseData.length() <= 0) {
                                leave = true;
                                break;
                            }

                            response = new CheckLicenseResponse();

                            response.parse(responseData);

                            resultCode = response.getResultCode();

                            if (Constants.LOG_DEBUG)
                                AMLog.d(TAG, "resultCode=" + resultCode);

                            if (resultCode == null ||
                                resultCode.length() <= 0 ||
                                !response.isSuccess()) {
                                leave = true;
                                break;
                            }

                            invalidLicenseIds = response.getInvalidLicenses();
                            if (invalidLicenseIds != null &&
                                invalidLicenseIds.size() > 0) {

                                int invalidLicenseSize = invalidLicenseIds.size();
                                for (int k=0; k<invalidLicenseSize; ++k) {

                                    // Only ids that belong to this batch's request are acted on;
                                    // returned ids that were not sent in this batch are ignored.
                                    iterator_request = request.getLicenseById(invalidLicenseIds.get(k));

                                    if (iterator_request != null) {
                                        // Each removal deletes the license and sends a running log
                                        // carrying the user id, package, IMEI, user agent and a
                                        // timestamp formatted in a fixed GMT+08:00 zone.
                                        LicenseUtility.removeLicense(CheckLicenseService.this, invalidLicenseIds.get(k));
                                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHH:mm:ss");
                                        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));
                                        String date = simpleDateFormat.format(Calendar.getInstance().getTime());
                                        FeedbackUtility.sendRunningLog(CheckLicenseService.this, iterator_request.mUserId, iterator_request.mPackageName, imei, userAgent, date, "2");
                                    }
                                }
                            }
                        }

                        // A leave flag set by any failed batch yields the one-hour delay,
                        // otherwise the delay is one day. An exception skips this step and lands
                        // in the catch with the same one-hour delay.
                        if (leave) {
                            wakeUp = Constants.CHECK_LICENSE_FAILURE_NEXT_INTERVAL;
                        } else {
                            wakeUp = Constants.CHECK_LICENSE_SUCCESS_NEXT_INTERVAL;
                        }

                    } catch (Exception e) {
                        if (Constants.LOG_ERROR)
                            AMLog.e(TAG, e.toString());

                        wakeUp = Constants.CHECK_LICENSE_FAILURE_NEXT_INTERVAL;
                    } finally {

                        if (wakeLock != null) {
                            wakeLock.release();
                            wakeLock = null;
                        }

                        // The HTTP client is created for each pass and closed here whether or not
                        // the requests succeeded.
                        if (httpClient != null) {
                            httpClient.close();
                            httpClient = null;
                        }
                    }
                } else {
                    wakeUp = Constants.CHECK_LICENSE_FAILURE_NEXT_INTERVAL;
                }
            }
        }
    }

    /**
     * Called on every start command. Rapid starts merge into at most one extra pass of the running
     * worker.
     */
    private void update() {

        if (Constants.LOG_DEBUG)
            AMLog.d(TAG, "update()");

        synchronized (this) {
            mPendingUpdate = true;

            if (mUpdateThread == null) {
                mUpdateThread = new UpdateThread();
                mUpdateThread.start();
            }

        }
    }

    @Override
    public IBinder onBind(Intent intent) {

        if (Constants.LOG_DEBUG)
            AMLog.d(TAG, "onBind()");

        // The service is only ever started, never bound.
        throw new UnsupportedOperationException();
    }

    @Override
    public void onCreate() {

        if (Constants.LOG_DEBUG)
            AMLog.d(TAG, "onCreate()");

        super.onCreate();
    }

    /**
     * Each start request triggers a check cycle; the intent's contents are not used.
     */
    @Override
    public void onStart(Intent intent, int startId) {

        if (Constants.LOG_DEBUG)
            AMLog.d(TAG, "onStart()");

        super.onStart(intent, startId);

        update();
    }

    @Override
    public void onDestroy() {

        if (Constants.LOG_DEBUG)
            AMLog.d(TAG, "onDestroy()");

        super.onDestroy();
    }
}
