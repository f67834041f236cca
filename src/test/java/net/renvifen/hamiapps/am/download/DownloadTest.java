/*
 * Tests the APK download path. AMUtility.downloadApp inserts a row, and the provider starts
 * DownloadService for it. runStartedDownload takes that start intent, builds the service and calls
 * download() on the row URI on the test thread, so the row already holds its final status when the
 * call returns. Tests then read the status column, check AMUtility.isDownloaded codes (2 while
 * queued, 1 once done, 3 after failure, 0 once removed elsewhere), and follow the file, the
 * notification and the installer or open intents.
 */
package net.renvifen.hamiapps.am.download;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;

import net.renvifen.hamiapps.am.TestDevice;
import net.renvifen.hamiapps.am.utility.AMUtility;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        TestDevice.setUp(app);
    }

    /** Runs the download that the provider started DownloadService for. */
    private Uri runStartedDownload() {
        // The provider's insert started DownloadService; its start intent carries the row URI as
        // data.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(DownloadService.class.getName(), started.getComponent().getClassName());
        // download() runs synchronously, not through onStartCommand, so there is nothing to wait
        // for afterwards.
        Robolectric.buildService(DownloadService.class, started).create().get().download(started.getData());
        return started.getData();
    }

    private int status(Uri row) {
        // Reads only the status column of the one row at this URI.
        Cursor c = app.getContentResolver().query(row, new String[] { "status" }, null, null, null);
        // The boolean result is ignored; on an empty cursor the getInt below would throw.
        c.moveToFirst();
        int status = c.getInt(0);
        c.close();
        return status;
    }

    @Test
    public void aQueuedDownloadArrivesAndOpensInTheInstaller() {
        // A return of 1 means the download was queued; the URL names the package and version 5.
        assertEquals(1, AMUtility.downloadApp(app, "com.example.chess", 5,
                "http://shop.example/buy/apk/com.example.chess-5.apk", "com.example.chess", "Chess"));
        assertEquals(2, AMUtility.isDownloaded(app, "com.example.chess", 5));
        Uri row = runStartedDownload();

        assertEquals(Download.STATUS_SUCCESS, status(row));
        assertEquals(1, AMUtility.isDownloaded(app, "com.example.chess", 5));
        ArrayList<APKDownloadInfo> infos = DownloadUtility.getAPKDownloadInfo(app, "com.example.chess", 5);
        File apk = new File(infos.get(0).mFilename);
        assertTrue(apk.length() > 0);
        // A successful download leaves exactly one notification.
        assertEquals(1, shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE)).size());

        // The bridge's installApp runs with its activity.
        android.app.Activity activity = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        // installApp must start the installer with the APK MIME type and the downloaded file's
        // path.
        assertTrue(AMUtility.installApp(activity, "com.example.chess", 5));
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(apk.getAbsolutePath(), install.getData().getPath());

        // The open broadcast for a finished row starts an ACTION_VIEW activity.
        new DownloadReceiver().onReceive(app, new Intent(DownloadService.ACTION_DOWNLOAD_OPEN, row));
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void rowsAreFoundByTheirPackageAndVersionOnly() {
        AMUtility.downloadApp(app, "com.example.chess", 5, "http://shop.example/buy/apk/com.example.chess-5.apk", "com.example.chess", "Chess");
        assertEquals(1, DownloadUtility.getAPKDownloadInfo(app, "com.example.chess", 5).size());
        // The same package at another version, or another package at the same version, finds no
        // row.
        assertEquals(0, DownloadUtility.getAPKDownloadInfo(app, "com.example.chess", 4).size());
        assertEquals(0, DownloadUtility.getAPKDownloadInfo(app, "com.example.notes", 5).size());
    }

    @Test
    public void anHttpErrorEndsTheRowFailed() {
        AMUtility.downloadApp(app, "com.example.unknown", 1, "http://shop.example/buy/apk/com.example.unknown-1.apk",
                "com.example.unknown", "Unknown");
        Uri row = runStartedDownload();
        assertTrue(Download.isStatusError(status(row)));
        // 3 is the failed state, unlike 2 (queued) before the run.
        assertEquals(3, AMUtility.isDownloaded(app, "com.example.unknown", 1));
        // A failed download must leave no file behind at the row's file name.
        assertFalse(new File(DownloadUtility.getAPKDownloadInfo(app, "com.example.unknown", 1).get(0).mFilename).exists());
        // No file to open: the receiver opens nothing.
        new DownloadReceiver().onReceive(app, new Intent(DownloadService.ACTION_DOWNLOAD_OPEN, row));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void deleteRemovesFileRowAndNotification() {
        AMUtility.downloadApp(app, "com.example.notes", 3, "http://shop.example/buy/apk/com.example.notes-3.apk", "com.example.notes", "Notes");
        runStartedDownload();
        APKDownloadInfo info = DownloadUtility.getAPKDownloadInfo(app, "com.example.notes", 3).get(0);
        // One delete call must remove the file, the row and the download's notification.
        DownloadUtility.deleteAPKDownload(app, info);
        assertFalse(new File(info.mFilename).exists());
        assertEquals(0, DownloadUtility.getAPKDownloadInfo(app, "com.example.notes", 3).size());
        assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE)).size());
    }
}
