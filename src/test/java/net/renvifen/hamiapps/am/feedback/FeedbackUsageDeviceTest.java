/*
 * Tests the feedback queue, the usage receiver and the device provider. Feedback requests are rows
 * in the Feedback provider, and FeedbackService sends the open rows and writes each one's status.
 * statuses() reads them in _id order so assertions follow insertion order. Failed sends raise
 * failure_count, arm a retry alarm handled by FeedbackReceiver, and are given up at
 * MAX_FAILURE_COUNT and then removed. The queue refuses requests once MAX_FEEDBACK_QUEUE_SIZE rows
 * are open. Usage rows exist only for store-downloaded apps: installs record a time, remove the
 * APK download and queue an install notice, and removals delete the row.
 */
package net.renvifen.hamiapps.am.feedback;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import net.renvifen.hamiapps.am.TestDevice;
import net.renvifen.hamiapps.am.device.Device;
import net.renvifen.hamiapps.am.usage.UsageInfo;
import net.renvifen.hamiapps.am.usage.UsageReceiver;
import net.renvifen.hamiapps.am.usage.UsageUtility;
import net.renvifen.hamiapps.am.utility.AMUtility;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class FeedbackUsageDeviceTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        TestDevice.setUp(app);
    }

    private int[] statuses() {
        // Ordering by _id keeps one status per row in insertion order.
        Cursor c = app.getContentResolver().query(Feedback.CONTENT_URI, new String[] { "status" }, null, null, "_id");
        int[] s = new int[c.getCount()];
        for (int i = 0; c.moveToNext(); i++) s[i] = c.getInt(0);
        c.close();
        return s;
    }

    private int failureCount() {
        // Reads the first row only; the test that uses it has exactly one row.
        Cursor c = app.getContentResolver().query(Feedback.CONTENT_URI, new String[] { "failure_count" }, null, null, null);
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    private void runService() {
        // Each call builds a new service instance and gives it one start.
        Robolectric.buildService(FeedbackService.class).create().startCommand(0, 1);
    }

    @Test
    public void anInstallNoticeAndARunningLogReachTheServer() {
        FeedbackUtility.sendInstallNotify(app, "com.example.chess", "alice", TestDevice.IMEI);
        // Arguments: user, package, IMEI, user agent, a time string and "1".
        FeedbackUtility.sendRunningLog(app, "alice", "com.example.chess", TestDevice.IMEI, AMUtility.getUserAgent(app), "2026121312:00:00", "1");
        assertEquals(FeedbackService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        runService();
        // Both queued rows, the notice and the log, must end in SUCCESS.
        TestDevice.waitFor(() -> java.util.Arrays.equals(new int[] { Feedback.Status.SUCCESS, Feedback.Status.SUCCESS }, statuses()));

        // The server's reply, indented, gives the package name alone.
        InstallNotifyResponse reply = new InstallNotifyResponse();
        // Newlines and indentation between elements must not stop parse from finding the package
        // name.
        assertTrue(reply.parse("<response>\n  <resultCode>00</resultCode>\n  <packageName>com.example.chess</packageName>\n</response>"));
        assertEquals("com.example.chess", reply.getData());
    }

    @Test
    public void anInsertLeavesAnotherCallersQueryOpenAndAPassWithoutTheQueueIsRunAgain() {
        FeedbackUtility.sendInstallNotify(app, "com.example.chess", "alice", TestDevice.IMEI);
        // A cursor opened before the second insert must stay usable after it; its count, read
        // afterwards, is 2.
        Cursor reading = app.getContentResolver().query(Feedback.CONTENT_URI, null, null, null, null);
        FeedbackUtility.sendInstallNotify(app, "com.example.notes", "alice", TestDevice.IMEI);
        assertEquals(2, reading.getCount());
        reading.close();

        // While the provider is away its query gives no cursor; a later start still sends the queue.
        Robolectric.buildContentProvider(UnavailableProvider.class).create(FeedbackProvider.AUTHORITY);
        org.robolectric.android.controller.ServiceController<FeedbackService> service = Robolectric.buildService(FeedbackService.class).create().startCommand(0, 1);
        // Waits for the service's worker field to become null, meaning that pass has ended; the
        // field name must match the service.
        TestDevice.waitFor(() -> org.robolectric.util.ReflectionHelpers.getField(service.get(), "mUpdateThread") == null);
        // Restores the real provider; the two rows inserted earlier must still be there for the
        // next pass.
        Robolectric.buildContentProvider(FeedbackProvider.class).create(FeedbackProvider.AUTHORITY);
        service.startCommand(0, 2);
        TestDevice.waitFor(() -> java.util.Arrays.equals(new int[] { Feedback.Status.SUCCESS, Feedback.Status.SUCCESS }, statuses()));
    }

    /** A provider that is not there: its queries give no cursor. */
    public static class UnavailableProvider extends android.content.ContentProvider {
        public boolean onCreate() { return true; }
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void aFailedSendIsRetriedByTheAlarmAndGivenUpAfterFifteenFailures() {
        ContentValues row = new ContentValues();
        row.put("type", Feedback.Type.INSTALL_NOTIFY);
        // An address this test expects the send to fail on, so the row ends FAILURE.
        row.put("URL", "http://store.example/buy/Missing?packageName=x");
        Uri rowUri = app.getContentResolver().insert(Feedback.CONTENT_URI, row);
        org.robolectric.android.controller.ServiceController<FeedbackService> service =
                Robolectric.buildService(FeedbackService.class).create().startCommand(0, 1);
        TestDevice.waitFor(() -> statuses()[0] == Feedback.Status.FAILURE);
        // The failure count starts at 0, so one failed send leaves it at 1.
        assertEquals(1, failureCount());
        // The failure's update starts the service again (as the provider asks), and it arms its
        // retry alarm with this PendingIntent.
        service.startCommand(0, 2);
        // The same intent the service uses for its retry PendingIntent; FLAG_NO_CREATE returns
        // non-null only once a matching one exists, so this waits for the alarm to be armed.
        Intent wakeup = new Intent(Constants.ACTION_RETRY).setClassName(app.getPackageName(), FeedbackReceiver.class.getName());
        TestDevice.waitFor(() -> android.app.PendingIntent.getBroadcast(app, 0, wakeup,
                android.app.PendingIntent.FLAG_NO_CREATE | android.app.PendingIntent.FLAG_ONE_SHOT) != null);
        // The retry alarm the service arms wakes FeedbackReceiver, which starts the service again.
        while (shadowOf(app).getNextStartedService() != null) { }
        new FeedbackReceiver().onReceive(app, new Intent(Constants.ACTION_RETRY));
        assertEquals(FeedbackService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        ContentValues failures = new ContentValues();
        // Raising the count to the maximum makes the next pass cancel the row, not send it.
        failures.put("failure_count", Constants.MAX_FAILURE_COUNT);
        app.getContentResolver().update(rowUri, failures, null, null);
        service.startCommand(0, 3);
        TestDevice.waitFor(() -> statuses()[0] == Feedback.Status.CANCELED);
        // A given-up row is removed when the service starts next.
        runService();
        assertEquals(0, statuses().length);
    }

    @Test
    public void theQueueTakesNoMoreThanTwoHundredOpenRows() {
        // Inserts running-log rows directly until the open count reaches the queue limit.
        while (FeedbackUtility.selectNotCompleteCount(app) < Constants.MAX_FEEDBACK_QUEUE_SIZE) {
            ContentValues row = new ContentValues();
            row.put("type", Feedback.Type.RUNNING_LOG);
            row.put("URL", "http://store.example/buy/ServiceLog.jsp?t=running_log");
            app.getContentResolver().insert(Feedback.CONTENT_URI, row);
        }
        int queued = statuses().length;
        // One more request at the limit must be dropped, leaving the row count unchanged.
        FeedbackUtility.sendInstallNotify(app, "com.example.chess", "alice", TestDevice.IMEI);
        assertEquals(queued, statuses().length);
    }

    @Test
    public void usageFollowsLaunchesInstallsAndRemovals() {
        UsageReceiver receiver = new UsageReceiver();
        // Only apps downloaded through the store have a row.
        receiver.onReceive(app, new Intent(net.renvifen.hamiapps.am.Constants.ACTION_APP_LAUNCH).putExtra("PACKAGE_NAME", "com.example.chess"));
        assertNull(UsageUtility.getUsageInfo(app, "com.example.chess"));

        // Once downloaded through the store, the package has a usage row, and a launch counts 1.
        AMUtility.downloadApp(app, "com.example.chess", 5, "http://shop.example/buy/apk/com.example.chess-5.apk", "com.example.chess", "Chess");
        receiver.onReceive(app, new Intent(net.renvifen.hamiapps.am.Constants.ACTION_APP_LAUNCH).putExtra("PACKAGE_NAME", "com.example.chess"));
        assertEquals(1, UsageUtility.getUsageInfo(app, "com.example.chess").useCount);

        TestDevice.install(app, "com.example.chess", 5);
        // The package URI names the installed app; installTime is then set above 0.
        receiver.onReceive(app, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.chess")));
        UsageInfo usage = UsageUtility.getUsageInfo(app, "com.example.chess");
        assertTrue(usage.installTime > 0);
        // The APK download is removed and the install notice queued.
        assertEquals(0, AMUtility.isDownloaded(app, "com.example.chess", 5));
        // Among rows of type "1", the first must be an install-notice URL for this package.
        Cursor c = app.getContentResolver().query(Feedback.CONTENT_URI, new String[] { "URL" }, "type = ?", new String[] { "1" }, null);
        assertTrue(c.moveToFirst());
        assertTrue(c.getString(0).startsWith(Constants.INSTALL_NOTIFY_URL + "packageName=com.example.chess"));
        c.close();

        // Removing the package deletes its usage row.
        receiver.onReceive(app, new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.chess")));
        assertNull(UsageUtility.getUsageInfo(app, "com.example.chess"));
    }

    @Test
    public void theDeviceProviderAnswersTheNetworkType() {
        Uri uri = Uri.withAppendedPath(Device.CONTENT_URI, "data_network");
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network must be reported as "WIFI".
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        Cursor c = app.getContentResolver().query(uri, null, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals("WIFI", c.getString(c.getColumnIndex(Device.DATA_NETWORK)));
        c.close();
        // With no active network the value is "NONE"; it is read from column 0.
        shadowOf(cm).setActiveNetworkInfo(null);
        c = app.getContentResolver().query(uri, null, null, null, null);
        c.moveToFirst();
        assertEquals("NONE", c.getString(0));
        c.close();
    }
}
