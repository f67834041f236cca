/*
 * Runs queued downloads on one background thread. onStartCommand counts each request in mPending
 * and hands its row uri to the executor. download then reads the row, marks it running, streams
 * the response to a file while writing byte counts to the row and the notification, and finally
 * stores the status and result code. mPending and stopIfIdle share the service lock, so a finished
 * job ends the service only when nothing it submitted is still outstanding; notify turns a row's
 * state into its notification.
 */
package net.renvifen.hamiapps.am.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.renvifen.hamiapps.am.Constants;
import net.renvifen.hamiapps.am.R;
import net.renvifen.hamiapps.am.utility.AMLog;
import net.renvifen.hamiapps.am.utility.HTTPClient;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

/**
 * Fetches the download rows it is started for, one at a time: the row's uri with the row's user
 * agent into internal storage (destination 1) or external storage (0), keeping status, byte
 * counts, _data and the progress notification (id = row id + 10000) up to date.
 */
public class DownloadService extends Service {
    private static final String TAG = "DownloadService";

    public static final String ACTION_DOWNLOAD_OPEN = "net.renvifen.hamiapps.am.action.DOWNLOAD_OPEN";

    /**
     * Bytes between progress updates: with full 8192-byte reads, the row and notification are
     * updated every 8 reads, at 65536, 131072 bytes and so on, not on every read.
     */
    private static final int PROGRESS_STEP = 64 * 1024;

    /**
     * One worker thread, so downloads run strictly one after another in submission order.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    /**
     * Downloads submitted but not yet finished; changed and read only under the service lock.
     */
    private int mPending = 0;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // A null intent or one without data has no row to fetch; stopIfIdle is still called so
        // this start id can end the service when nothing else is pending.
        final Uri rowUri = intent == null ? null : intent.getData();
        if (rowUri == null) {
            stopIfIdle(startId);
            return START_NOT_STICKY;
        }
        synchronized (this) {
            // Counted before the job is queued, so the job's own decrement can never run first.
            mPending++;
        }
        mExecutor.submit(new Runnable() {
            public void run() {
                try {
                    // An exception from download is logged instead of escaping, so the count below
                    // still drops.
                    download(rowUri);
                } catch (Exception e) {
                    if (Constants.LOG_ERROR) AMLog.e(TAG, e.toString());
                }
                synchronized (DownloadService.this) {
                    mPending--;
                }
                // stopSelf(startId) only stops the service when startId is the latest one
                // delivered, so an older job finishing after a newer start leaves the service
                // running.
                stopIfIdle(startId);
            }
        });
        return START_NOT_STICKY;
    }

    private synchronized void stopIfIdle(int startId) {
        if (mPending == 0) {
            stopSelf(startId);
        }
    }

    @Override
    public void onDestroy() {
        // shutdown refuses new jobs but lets already queued downloads finish on the worker thread.
        mExecutor.shutdown();
        super.onDestroy();
    }

    void download(Uri rowUri) {
        // The getters below read these columns by position, 0 to 6 in this order, so reordering
        // the array means changing them too.
        Cursor c = getContentResolver().query(rowUri, new String[] { "_id", "uri", "entity", "destination", "title",
                "description", "useragent" }, null, null, null);
        // No cursor or no row, for example a row deleted before its turn came, ends the job
        // without touching any notification.
        if (c == null) {
            return;
        }
        if (!c.moveToFirst()) {
            c.close();
            return;
        }
        int id = c.getInt(0);
        String url = c.getString(1);
        String entity = c.getString(2);
        int destination = c.getInt(3);
        // The notification title is the description when the row has one, otherwise the title.
        String title = c.getString(5) != null ? c.getString(5) : c.getString(4);
        String userAgent = c.getString(6);
        c.close();

        // Destination 1 means the app's private files directory; every other value, not just 0,
        // means the external storage directory.
        File dir = (destination == 1) ? new File(getFilesDir(), "download")
                : new File(Environment.getExternalStorageDirectory(), "HamiApps/download");
        // The file is named after the entity column plus .apk, so two rows with the same entity
        // write the same file.
        File file = new File(dir, entity + ".apk");
        ContentValues values = new ContentValues();
        values.put("status", Download.STATUS_RUNNING);
        values.put("_data", file.getAbsolutePath());
        getContentResolver().update(rowUri, values, null, null);
        // A total of -1 gives an indeterminate progress bar until byte counts are known.
        notify(id, rowUri, title, 0, -1, Download.STATUS_RUNNING);

        HTTPClient client = HTTPClient.newInstance(userAgent);
        // Only the HTTP branch and a completed copy change this, so any exception, from the
        // network or the disk, ends as STATUS_FILE_ERROR.
        int status = Download.STATUS_FILE_ERROR;
        // Stays null when execute throws, and is then written to result_code as null.
        String resultCode = null;
        try {
            HttpResponse response = client.execute(new HttpGet(url));
            int httpStatus = response.getStatusLine().getStatusCode();
            resultCode = Integer.toString(httpStatus);
            HttpEntity body = response.getEntity();
            // Anything but 200, or a response without a body, is an HTTP error, and no file is
            // opened.
            if (httpStatus != HttpStatus.SC_OK || body == null) {
                status = Download.STATUS_HTTP_ERROR;
            } else {
                // Negative when the server sends no length; the progress bar then stays
                // indeterminate.
                long total = body.getContentLength();
                long current = 0;
                long reported = 0;
                dir.mkdirs();
                InputStream in = body.getContent();
                OutputStream out = new FileOutputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                        current += n;
                        if (current - reported >= PROGRESS_STEP) {
                            reported = current;
                            progress(rowUri, current, total);
                            notify(id, rowUri, title, current, total, Download.STATUS_RUNNING);
                        }
                    }
                } finally {
                    // Both streams are closed even when a read or write throws; that exception
                    // then reaches the catch below.
                    out.close();
                    in.close();
                }
                // The package installer of internal storage reads the file as another app.
                file.setReadable(true, false);
                // total_bytes becomes the bytes actually written, so a row whose length was
                // unknown ends with equal current and total.
                progress(rowUri, current, current);
                status = Download.STATUS_SUCCESS;
            }
        } catch (Exception e) {
            if (Constants.LOG_ERROR) AMLog.e(TAG, e.toString());
        } finally {
            client.close();
        }
        // Any failure removes the partial file, while _data keeps the path written earlier.
        if (!Download.isStatusSuccess(status)) {
            file.delete();
        }
        values = new ContentValues();
        values.put("status", status);
        values.put("result_code", resultCode);
        // A row deleted while it was fetched stays deleted, with no notification left behind.
        if (getContentResolver().update(rowUri, values, null, null) > 0) {
            // The same notification id as the running one, so the final notification replaces the
            // progress one.
            notify(id, rowUri, title, 0, -1, status);
        }
    }

    private void progress(Uri rowUri, long current, long total) {
        ContentValues values = new ContentValues();
        values.put("current_bytes", current);
        values.put("total_bytes", total);
        getContentResolver().update(rowUri, values, null, null);
    }

    private void notify(int id, Uri rowUri, String title, long current, long total, int status) {
        Notification.Builder builder = new Notification.Builder(this)
                .setSmallIcon(R.drawable.icon)
                .setContentTitle(title)
                .setWhen(System.currentTimeMillis());
        // Example: 65536 of 262144 bytes gives 25 percent; the product is taken in long before the
        // cast, so large files do not overflow. With no known total, max 0 and the indeterminate
        // flag are used.
        if (status == Download.STATUS_RUNNING) {
            builder.setOngoing(true).setContentText(getString(R.string.download_running_text))
                    .setProgress(total > 0 ? 100 : 0, total > 0 ? (int) (current * 100 / total) : 0, total <= 0);
        } else if (Download.isStatusSuccess(status)) {
            // A tap broadcasts ACTION_DOWNLOAD_OPEN with the row uri to DownloadReceiver; the row
            // id as request code keeps each row's pending intent separate.
            Intent open = new Intent(ACTION_DOWNLOAD_OPEN, rowUri);
            open.setClassName(getPackageName(), DownloadReceiver.class.getName());
            builder.setAutoCancel(true).setContentText(getString(R.string.download_done_text))
                    .setContentIntent(PendingIntent.getBroadcast(this, id, open, 0));
        } else {
            builder.setAutoCancel(true).setContentText(getString(R.string.download_failed_text));
        }
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(id + 10000, builder.getNotification());
    }
}
