/*
 * Keeps a local cache of widget cover images in line with a list served over HTTP, and reports
 * finished passes to bound clients. Each start request sets a pending flag under the service lock
 * and starts one background UpdateThread if none is running; the thread loops while requests keep
 * arriving. A pass with the widget active and a usable network fetches the list, deletes cached
 * files no longer offered, downloads missing ones and saves the cover list into settings. When no
 * request is pending, the thread may schedule a retry alarm to UpdateReceiver, stops the service
 * and ends, while results reach callbacks through a Handler message.
 */
package net.renvifen.hamiapps.am.update;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.Process;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import net.renvifen.hamiapps.am.update.UpdateCoverflowResponse.CoverInfo;
import net.renvifen.hamiapps.am.utility.AMLog;
import net.renvifen.hamiapps.am.utility.AMUtility;
import net.renvifen.hamiapps.am.utility.HTTPClient;
import net.renvifen.hamiapps.am.utility.PlatformUtility;
import net.renvifen.hamiapps.am.utility.SettingsUtility;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

/**
 * Service that downloads the coverflow images shown by the widget and notifies registered callbacks when an update has finished.
 */
public class UpdateCoverflowService extends Service {
    private static final String TAG = UpdateCoverflowService.class.getSimpleName();

    private static final int FINISHED_MSG = 1;

    /**
     * Built with the no-argument constructor, so messages run on the thread that created the
     * service rather than the worker; beginBroadcast and finishBroadcast must stay paired, and
     * locking on mCallbacks shares the lock used by registerCallback and unregisterCallback.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case FINISHED_MSG: {
                    synchronized (mCallbacks) {
                        int N = mCallbacks.beginBroadcast();
                        for (int i = 0; i < N; i++) {
                            try {
                                // A failed remote call is only logged, and the loop goes on to the
                                // next callback.
                                mCallbacks.getBroadcastItem(i).notifyResult();
                            } catch (RemoteException e) {
                                // The RemoteCallbackList will take care of removing
                                // the dead object for us.
                                if (Constants.LOG_ERROR) {
                                    AMLog.e(TAG, e.toString());
                                }
                            }
                        }
                        mCallbacks.finishBroadcast();
                    }
                    break;
                }
                default:
                    super.handleMessage(msg);
            }
        }
    };

    /**
     * Guarded by the service lock; non-null while a worker owns the update loop, and the worker
     * clears it itself under the same lock just before ending.
     */
    private UpdateThread mUpdateThread;

    /**
     * Set by update() and cleared by the worker at the start of each pass, so requests arriving
     * mid-pass cause one more pass instead of a second thread, and several such requests merge
     * into one pass.
     */
    private boolean mPendingUpdate;

    /**
     * Created in onCreate and killed in onDestroy; the handler and the binder methods all lock on
     * this object.
     */
    private RemoteCallbackList<IUpdateCoverflowServiceCallback> mCallbacks;

    /**
     * This is called the first time that the service is run, and only then.
     */
    @Override
    public void onCreate() {
        if (Constants.LOG_DEBUG) {
            AMLog.d(TAG, "onCreate()");
        }
        super.onCreate();

        mCallbacks = new RemoteCallbackList<IUpdateCoverflowServiceCallback>();
    }

    /**
     * Schedules an update.
     */
    @Override
    public void onStart(final Intent intent, final int startId) {
        if (Constants.LOG_DEBUG) {
            AMLog.d(TAG, "onStart()");
        }
        super.onStart(intent, startId);
        update();

    }

    @Override
    public void onDestroy() {
        if (Constants.LOG_DEBUG) {
            AMLog.d(TAG, "onDestroy()");
        }
        // kill unregisters every callback, so no later broadcast reaches a client.
        mCallbacks.kill();
        super.onDestroy();
    }

    /**
     * Schedules an update for this service and starts the update thread if it is not running.
     */
    private void update() {
        if (Constants.LOG_DEBUG) {
            AMLog.d(TAG, "update()");
        }

        // Setting the flag and testing the thread under one lock pairs with the worker's exit
        // check: a request seen before that check gets another pass, and one after it finds
        // mUpdateThread null and starts a fresh thread.
        synchronized (this) {
            mPendingUpdate = true;
            if (mUpdateThread == null) {
                mUpdateThread = new UpdateThread();
                mUpdateThread.start();
            }
        }
    }

    private class UpdateThread extends Thread {
        public UpdateThread() {
            super("Update Service");
        }

        @Override
        public void run() {
            if (Constants.LOG_DEBUG) {
                AMLog.d(TAG, "UpdateThread.run()");
            }
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            // Delay in milliseconds for the retry alarm; Long.MAX_VALUE means no alarm. Each pass
            // resets it and then may set a success or failure interval.
            long wakeUp = Long.MAX_VALUE;

            while (true) {

                synchronized (UpdateCoverflowService.this) {
                    // Only the thread stored in mUpdateThread may run this loop; any other
                    // instance throws.
                    if (mUpdateThread != this) {
                        throw new IllegalStateException("multiple UpdateThreads in FeedbackService");
                    }
                    if (!mPendingUpdate) {
                        if (Constants.LOG_DEBUG) {
                            AMLog.d(TAG, "mPendingUpdate is false");
                        }
                        mUpdateThread = null;

                        // An alarm is set only if the last pass chose an interval and the widget
                        // is still active; a pass that found the widget inactive left wakeUp at
                        // Long.MAX_VALUE, which ends the retry chain.
                        if (wakeUp != Long.MAX_VALUE && SettingsUtility.isWidgetActive(UpdateCoverflowService.this)) {
                            if (Constants.LOG_DEBUG) {
                                AMLog.d(TAG, "wakeUP is " + wakeUp);
                            }
                            AlarmManager am = (AlarmManager) UpdateCoverflowService.this.getSystemService(Context.ALARM_SERVICE);
                            if (am == null) {
                                if (Constants.LOG_ERROR) {
                                    AMLog.e(TAG, "couldn't get alarm manager");
                                }
                            } else {
                                if (Constants.LOG_VERBOSE) {
                                    AMLog.v(TAG, "scheduling retry in " + wakeUp + "ms");
                                }
                                long nowMs = SystemClock.elapsedRealtime();
                                // Example: now 500000 ms and wakeUp 60000 give an alarm at 560000
                                // ms of elapsed time since boot, which wakes the device and
                                // broadcasts the retry action once to UpdateReceiver, which starts
                                // this service again.
                                long latestTimeMs = nowMs + wakeUp;
                                Intent checkIntent = new Intent(Constants.ACTION_UPDATE_COVERFLOW_RETRY);
                                checkIntent.setClassName("net.renvifen.hamiapps.am", UpdateReceiver.class.getName());
                                am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, latestTimeMs, PendingIntent.getBroadcast(UpdateCoverflowService.this, 0, checkIntent,
                                        PendingIntent.FLAG_ONE_SHOT));
                            }
                        }

                        // Stop the service
                        UpdateCoverflowService.this.stopSelf();
                        return;
                    } else {
                        // Cleared before the work starts, so a request arriving during this pass
                        // sets it again and gets its own pass.
                        mPendingUpdate = false;
                    }
                }

                PowerManager.WakeLock wakeLock = null;

                wakeUp = Long.MAX_VALUE;

                // Covers under external storage are deleted along with the saved list, so the
                // comparison below starts empty and every offered cover is fetched again into
                // internal storage.
                File oldCoverDir = new File(Environment.getExternalStorageDirectory().getPath() + "/HamiApps/covers");
                if (oldCoverDir.exists()) {
                    AMUtility.deleteFileOrDir(oldCoverDir);
                    SettingsUtility.setUpdateCoversInfo(UpdateCoverflowService.this, null);
                }

                File cacheDir = new File(getFilesDir().getPath() + "/covers");
                // An existing files/covers directory is renamed to files/.covers, the path every
                // read and write below uses.
                if (cacheDir.exists()) {
                    cacheDir.renameTo(new File(getFilesDir().getPath() + "/.covers"));
                }

                // With the widget inactive the pass ends with wakeUp still Long.MAX_VALUE, so
                // unless another request is pending the thread exits without an alarm.
                if (!SettingsUtility.isWidgetActive(UpdateCoverflowService.this)) {
                    continue;
                }

                // Without a network, or while roaming, nothing is fetched, wakeUp takes the
                // success interval and no FINISHED_MSG is sent.
                if (PlatformUtility.isNetworkAvailable(UpdateCoverflowService.this) && !PlatformUtility.isNetworkRoaming(UpdateCoverflowService.this)) {
                    HTTPClient client = HTTPClient.newInstance(AMUtility.getUserAgent(UpdateCoverflowService.this));
                    try {
                        PowerManager pm = (PowerManager) UpdateCoverflowService.this.getSystemService(Context.POWER_SERVICE);
                        // A partial wake lock keeps the CPU running during the download; the
                        // finally block releases it and closes the client on every exit from the
                        // try, the continue statements included.
                        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
                        wakeLock.acquire();

                        HttpGet httpget = new HttpGet(Constants.UPDATE_COVERFLOW_URL);
                        HttpResponse res = client.execute(httpget);
                        if (res.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                            String responseData = EntityUtils.toString(res.getEntity());
                            if (Constants.LOG_DEBUG) {
                                AMLog.d(TAG, "responseData=" + responseData);
                            }
                            // An empty body, like a non-OK status below, sets the failure interval
                            // and continues to the next loop turn; the finally block still runs
                            // but FINISHED_MSG is skipped, unlike the exception path, which falls
                            // through to send it.
                            if (responseData == null || responseData.length() <= 0) {
                                wakeUp = Constants.UPDATE_COVERFLOW_FAILURE_NEXT_INTERVAL;
                                continue;
                            } else {
                                UpdateCoverflowResponse response = new UpdateCoverflowResponse();
                                response.parse(responseData);

                                // Covers offered by the server
                                ArrayList<CoverInfo> coverInfo = response.getCoverInfos();
                                if (Constants.LOG_DEBUG) {
                                    AMLog.d(TAG, "coverInfo count=" + coverInfo.size());
                                }

                                // Read old download covers from setting
                                ArrayList<CoverInfo> oldCoverInfo = new ArrayList<CoverInfo>();
                                // The saved list holds entries split by ";", each with four fields
                                // joined by ",,,"; an entry with any other field count is dropped.
                                String oldCovers = SettingsUtility.getUpdateCoversInfo(UpdateCoverflowService.this);
                                if (oldCovers != null) {
                                    String[] oldItems = oldCovers.split(";");
                                    for (String item : oldItems) {
                                        if (item != null) {
                                            String[] value = item.split(",,,");
                                            if (value.length == 4) {
                                                CoverInfo newItem = new CoverInfo(value[0], value[1], value[2], value[3]);
                                                oldCoverInfo.add(newItem);
                                            }
                                        }
                                    }
                                }
                                // A saved cover whose id and title pair is no longer offered has
                                // its cached file deleted; the name is rebuilt from the id and the
                                // extension of the saved icon field, and only if it resolves
                                // inside the cover directory.
                                for (CoverInfo old : oldCoverInfo) {
                                    boolean found = false;
                                    for (CoverInfo in : coverInfo) {
                                        if (old.mId.equals(in.mId) && old.mTitle.equals(in.mTitle)) {
                                            found = true;
                                            break;
                                        }
                                    }
                                    if (!found) {
                                        String iconType = old.mIcon.substring(old.mIcon.lastIndexOf(".") + 1, old.mIcon.length());
                                        String iconPath = getFilesDir().getPath() + "/.covers/" + old.mId + "." + iconType;
                                        File f = new File(iconPath);
                                        if (isInCoverDir(f)) {
                                            f.delete();
                                        }
                                    }
                                }

                                String settingCoverInfo = "";
                                for (int i = 0; i < coverInfo.size(); i++) {
                                    CoverInfo info = coverInfo.get(i);
                                    // Covers with a missing or empty id, title or icon are
                                    // skipped, as is every cover when
                                    // AMUtility.canDownloadToInternalMemory returns false; skipped
                                    // covers are left out of the saved list.
                                    if (info.mId != null && info.mTitle != null && info.mIcon != null && info.mId.length() > 0 && info.mTitle.length() > 0
                                            && info.mIcon.length() > 0 && AMUtility.canDownloadToInternalMemory()) {

                                        // The extension is the text after the last dot: icon
                                        // "img/pic.png" with id "7" gives files/.covers/7.png, and
                                        // an icon with no dot yields the whole icon string as the
                                        // extension.
                                        String iconType = info.mIcon.substring(info.mIcon.lastIndexOf(".") + 1, info.mIcon.length());
                                        String iconPath = getFilesDir().getPath() + "/.covers/" + info.mId + "." + iconType;
                                        File f = new File(iconPath);
                                        // Only paths that resolve inside files/.covers are used,
                                        // so an id containing "../" is neither downloaded nor
                                        // saved.
                                        if (!isInCoverDir(f)) {
                                            continue;
                                        }
                                        // if file doesnot exist or size is zero
                                        if (!f.exists() || f.length() <= 0) {
                                            // A file that exists with content is reused; getImage
                                            // deletes the target on an exception, and the entry is
                                            // added to the saved list either way.
                                            f.getParentFile().mkdirs();
                                            // Get image from server
                                            getImage(info.mIcon, iconPath);
                                        }
                                        // Update settings info to cache
                                        settingCoverInfo += info.mId + ",,," + info.mTitle + ",,," + iconPath + ",,," + info.mUrl + ";";
                                    }
                                }
                                // Drops the trailing ";", so "7,,,T,,,p,,,u;" becomes
                                // "7,,,T,,,p,,,u"; an empty string is saved when no cover
                                // qualified.
                                if (settingCoverInfo.length() > 0) {
                                    settingCoverInfo = settingCoverInfo.substring(0, settingCoverInfo.length() - 1);
                                }
                                SettingsUtility.setUpdateCoversInfo(UpdateCoverflowService.this, settingCoverInfo);
                                wakeUp = Constants.UPDATE_COVERFLOW_SUCCESS_NEXT_INTERVAL;
                            }
                        } else {
                            wakeUp = Constants.UPDATE_COVERFLOW_FAILURE_NEXT_INTERVAL;
                            continue;
                        }

                    } catch (final Exception e) {
                        if (Constants.LOG_ERROR) {
                            AMLog.e(TAG, e.toString());
                        }
                        // Any exception in fetching, parsing or downloading sets the failure
                        // interval, then still reaches FINISHED_MSG after the finally block.
                        wakeUp = Constants.UPDATE_COVERFLOW_FAILURE_NEXT_INTERVAL;
                    } finally {
                        if (wakeLock != null) {
                            wakeLock.release();
                        }
                        if (client != null) {
                            client.close();
                        }
                    }
                    // Sent after a parsed response or an exception; the handler then notifies
                    // every registered callback on its own thread.
                    mHandler.sendEmptyMessage(FINISHED_MSG);
                } else {
                    wakeUp = Constants.UPDATE_COVERFLOW_SUCCESS_NEXT_INTERVAL;
                }
            }
        }

        /**
         * Downloads iconUrl into iconFilename with a fresh client and no user agent. A non-OK
         * status returns with nothing written; a declared length above the free internal memory
         * also returns, while an unknown length of -1 passes the check. On an exception the partly
         * written file is deleted, and the finally block closes whichever streams and the client
         * remain.
         */
        private void getImage(String iconUrl, String iconFilename) {
            InputStream is = null;
            FileOutputStream os = null;
            HTTPClient client = null;
            try {
                client = HTTPClient.newInstance(null);
                HttpGet httpGet = new HttpGet(iconUrl);
                HttpResponse response = client.execute(httpGet);
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    long iconLen = response.getEntity().getContentLength();

                    if (iconLen > PlatformUtility.getAvailableInternalMemory()) {
                        return;
                    }

                    is = response.getEntity().getContent();
                    os = new FileOutputStream(iconFilename);

                    byte[] buf = new byte[4096];
                    int len;
                    while ((len = is.read(buf)) != -1) {
                        os.write(buf, 0, len);
                    }
                    if (os != null) {
                        os.flush();
                    }
                    is.close();
                    os.close();

                    return;
                }
            } catch (Exception e) {
                if (Constants.LOG_ERROR) {
                    AMLog.e(TAG, e.toString());
                }
                File includeFile = new File(iconFilename);
                includeFile.delete();
            } finally {
                if (os != null || is != null) {
                    try {
                        if (os != null) {
                            os.close();
                        }
                        if (is != null) {
                            is.close();
                        }
                    } catch (IOException e) {
                        if (Constants.LOG_ERROR) {
                            AMLog.e(TAG, e.toString());
                        }
                    }
                }
                if (client != null) {
                    client.close();
                }
            }
        }
    }

    /**
     * Compares canonical paths, so "..", links and redundant separators are resolved before the
     * prefix test; the appended separator keeps a sibling such as files/.coversX from matching. If
     * a path cannot be resolved, the file counts as outside.
     */
    private boolean isInCoverDir(File file) {
        try {
            String base = new File(getFilesDir(), ".covers").getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (Constants.LOG_DEBUG) {
            AMLog.d(TAG, "onBind()");
        }
        // Only a bind intent whose action is the interface's class name gets the binder; any other
        // action gets null, so that bind yields no interface.
        if (IUpdateCoverflowService.class.getName().equals(intent.getAction())) {
            return mBinder;
        }
        return null;
    }

    /**
     * Both methods ignore a null callback and use the same lock on mCallbacks as the
     * finished-broadcast handler.
     */
    private IUpdateCoverflowService.Stub mBinder = new IUpdateCoverflowService.Stub() {

        private static final String TAG = "IRemoteService.Stub";

        @Override
        public void registerCallback(IUpdateCoverflowServiceCallback cb) {
            if (Constants.LOG_DEBUG) {
                AMLog.d(TAG, "registerCallback()");
            }
            if (cb != null) {
                synchronized (mCallbacks) {
                    mCallbacks.register(cb);
                }
            }
        }

        @Override
        public void unregisterCallback(IUpdateCoverflowServiceCallback cb) {
            if (Constants.LOG_DEBUG) {
                AMLog.d(TAG, "unregisterCallback()");
            }
            if (cb != null) {
                synchronized (mCallbacks) {
                    mCallbacks.unregister(cb);
                }
            }
        }
    };
}
