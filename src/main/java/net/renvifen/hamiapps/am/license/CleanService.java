/*
 * Deletes expired duration licenses, judging expiry against a time string the caller passes with
 * each start rather than the device clock. onStart hands the string to update(), which stores it
 * in mNowTime, raises mPendingUpdate and starts an UpdateThread if none is running. The worker
 * copies the time under the service lock, parses it and removes each expired license. It repeats
 * until no update is pending, then stops the service. Several starts before the worker reads the
 * field collapse into one pass using the latest time.
 */
package net.renvifen.hamiapps.am.license;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import net.renvifen.hamiapps.am.utility.AMLog;

public class CleanService extends Service {

    private static final String TAG = CleanService.class.getSimpleName();

    private UpdateThread mUpdateThread;

    private boolean mPendingUpdate;

    /**
     * Latest time string from a start. Each update() overwrites it, so only the newest value is
     * used.
     */
    private String mNowTime;

    private class UpdateThread extends Thread {

        public UpdateThread() {
            super("Version Checker Service");
        }

        @Override
        public void run() {

            if (Constants.LOG_DEBUG)
                AMLog.d(TAG, "UpdateThread.run()");

            android.os.Process.setThreadPriority(
                    android.os.Process.THREAD_PRIORITY_BACKGROUND);

            String nowTimeString;
            Date parseDate;

            for (;;) {
                synchronized (CleanService.this) {

                    // Copied under the lock because update() may replace it from another thread
                    // during the pass.
                    nowTimeString = mNowTime;

                    if (mUpdateThread != this)
                        throw new IllegalStateException(
                                "multiple UpdateThreads in FeedbackService");

                    // Exit path: the thread clears its slot under the lock before stopping the
                    // service, so a later start spawns a new worker.
                    if (!mPendingUpdate) {

                        mUpdateThread = null;

                        if (Constants.LOG_DEBUG)
                            AMLog.d(TAG, "mPendingUpdate is false");

                        stopSelf();
                        return;
                    }

                    mPendingUpdate = false;
                }

                // A null time, from a missing intent or a missing extra, skips the cleanup for
                // this pass.
                if (nowTimeString != null) {

                    try {

                        TimeZone timeZone = TimeZone.getTimeZone(
                                net.renvifen.hamiapps.am.Constants.TIME_ZONE_ID);

                        SimpleDateFormat simpleDateFormat =
                                new SimpleDateFormat(
                                        net.renvifen.hamiapps.am.Constants.DATE_FORMAT);
                        simpleDateFormat.setTimeZone(timeZone);

                        parseDate = simpleDateFormat.parse(nowTimeString);

                    } catch (ParseException e) {

                        if (Constants.LOG_ERROR)
                            AMLog.e(TAG, e.toString());

                        // A time that does not parse is logged and that pass does nothing; the
                        // loop then exits unless another start is pending.
                        continue;
                    }

                    Calendar currentDate = Calendar.getInstance();
                    currentDate.setTime(parseDate);

                    ArrayList<LicenseInfo> licenses =
                            LicenseUtility.getAllLicenseInfo(
                                    CleanService.this);

                    if (licenses != null && licenses.size() > 0) {

                        LicenseInfo license;

                        // Remove duration licenses that have expired
                        for (int i=0; i<licenses.size(); ++i) {
                            license = licenses.get(i);
                            if (LicenseInfo.DURATION_SERIVE_TYPE.equals(license.mServiceType)) {
                                if (license.mBeginTime != null && license.mEndTime != null) {
                                    // A license counts as expired when its end is not after the
                                    // given time, so an end exactly equal to it is removed too.
                                    // Licenses of other service types, or missing either time, are
                                    // kept.
                                    if (!license.mEndTime.after(currentDate)) {
                                        LicenseUtility.removeLicense(CleanService.this, license.mDBId);
                                    }
                                }
                            }
                        }

                    }

                }
            }
        }
    }

    private void update(String nowTimeString) {

        if (Constants.LOG_DEBUG)
            AMLog.d(TAG, "update()");

        synchronized (this) {

            mNowTime = nowTimeString;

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

        throw new UnsupportedOperationException();
    }

    @Override
    public void onCreate() {

        if (Constants.LOG_DEBUG)
            AMLog.d(TAG, "onCreate()");

        super.onCreate();
    }

    @Override
    public void onStart(Intent intent, int startId) {

        if (Constants.LOG_DEBUG)
            AMLog.d(TAG, "onStart()");

        super.onStart(intent, startId);

        // The time comes from the caller as a string in the app-wide DATE_FORMAT and TIME_ZONE_ID,
        // not from the device clock; a restart by the system brings no intent and so no time.
        String nowTimeString = intent == null ? null : intent.getStringExtra(
                Constants.INTENT_EXTRA_STRING_NOW_TIME);

        update(nowTimeString);
    }

    @Override
    public void onDestroy() {

        if (Constants.LOG_DEBUG)
            AMLog.d(TAG, "onDestroy()");

        super.onDestroy();
    }
}
