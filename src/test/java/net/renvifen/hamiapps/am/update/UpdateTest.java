/*
 * Robolectric tests that drive the update package end to end: the self-update check, the
 * app-update service, message delivery, the cover service and the boot receiver. Each test takes
 * the application from RuntimeEnvironment after TestDevice.setUp has prepared it. Work that runs
 * off the test thread is awaited with TestDevice.waitFor before anything is asserted. Results are
 * read back from the shadows of NotificationManager, AlarmManager and the application, which
 * record notifications, alarms and started components. A notification's content or delete intent
 * is unwrapped from its PendingIntent and replayed by hand, so the receiver and the screens it
 * opens are tested without a real system.
 */
package net.renvifen.hamiapps.am.update;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import net.renvifen.hamiapps.am.R;
import net.renvifen.hamiapps.am.TestDevice;
import net.renvifen.hamiapps.am.utility.AMUtility;
import net.renvifen.hamiapps.am.utility.HTTPClient;
import net.renvifen.hamiapps.am.utility.SettingsUtility;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    private Application app;
    /**
     * Fetched again in setUp for each test; its shadow holds every notification posted during that
     * test, keyed by ID.
     */
    private NotificationManager notifications;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Must run before any service or activity is built, because the tests read device state
        // that this call prepares.
        TestDevice.setUp(app);
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void selfUpdateFindsTheNewerVersionAndTheConfirmScreenOffersIt() throws Exception {
        // setup() takes the activity through create, start and resume, so the update check starts
        // here; SDK_VERSION is set to 1.
        UpdateAMActivity activity = Robolectric.buildActivity(UpdateAMActivity.class,
                new Intent(net.renvifen.hamiapps.am.Constants.ACTION_UPDATE_AM).putExtra("SDK_VERSION", 1)).setup().get();
        // Both conditions are awaited together because the notification and the dialog come from
        // work that does not run on the test thread.
        TestDevice.waitFor(() -> shadowOf(notifications).getNotification(Constants.NOTIFICATION_AM_NEW_VERSION_ID) != null
                && ShadowAlertDialog.getLatestAlertDialog() != null);
        // A dialog can exist before its message changes, so a second wait holds until the message
        // is the downloading text, and only then is the download checked.
        TestDevice.waitFor(() -> app.getString(R.string.update_am_downloading_text).equals(
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        // The catalogue's version 2 is queued for download.
        assertEquals(2, AMUtility.isDownloaded(app, app.getPackageName(), 2));

        // The notification opens the confirm screen through UpdateReceiver.
        Notification n = shadowOf(notifications).getNotification(Constants.NOTIFICATION_AM_NEW_VERSION_ID);
        // getSavedIntent reads the Intent wrapped in the PendingIntent without firing it; passing
        // it straight to onReceive takes the place of the system delivering it.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        new UpdateReceiver().onReceive(app, open);
        // Returns the earliest activity start the shadow has recorded and not yet handed out,
        // which here is the one the receiver made.
        Intent confirm = shadowOf(app).getNextStartedActivity();
        assertEquals(UpdateAMConfirmActivity.class.getName(), confirm.getComponent().getClassName());
        // The confirm screen is built from the intent the receiver produced, so it gets the same
        // extras a real tap would give it.
        UpdateAMConfirmActivity screen = Robolectric.buildActivity(UpdateAMConfirmActivity.class, confirm).setup().get();
        assertEquals(app.getString(R.string.update_confirm_downloading_text),
                ((TextView) screen.findViewById(R.id.update_confirm_content_textview)).getText().toString());
        activity.finish();

        // Swiping the notification away hides it.
        n.deleteIntent.send();
        // Under Robolectric, sending the delete PendingIntent queues its broadcast on the main
        // looper; idling runs it so the notification is gone before the check.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(shadowOf(notifications).getNotification(Constants.NOTIFICATION_AM_NEW_VERSION_ID));
    }

    @Test
    public void versionComparisonGivesTheResultCodes() throws Exception {
        UpdateAMState same = new UpdateAMState();
        // UpdateAMThread works in the background and reports through the shared UpdateAMState;
        // asking about the version the server already lists yields FAILURE with the no-new-version
        // text.
        new UpdateAMThread(app, same, "com.example.chess", 5).start();
        // getResult and getResultData are only read once the state reaches FINISHED, because the
        // thread sets them as it ends.
        TestDevice.waitFor(() -> same.getState() == UpdateAMState.State.FINISHED);
        assertEquals(UpdateAMState.Result.FAILURE, same.getResult());
        assertEquals(app.getString(R.string.update_am_no_new_version_text, AMUtility.getVersionName(app)), same.getResultData());

        UpdateAMState unknown = new UpdateAMState();
        // An empty package name gives the request-argument error text, not the no-new-version
        // text.
        new UpdateAMThread(app, unknown, "", 1).start();
        TestDevice.waitFor(() -> unknown.getState() == UpdateAMState.State.FINISHED);
        assertEquals(app.getString(R.string.update_am_request_argument_error), unknown.getResultData());

        // Each newer version found renews what the notification opens.
        for (String[] found : new String[][] { { "com.example.notes", "3" }, { "com.example.chess", "5" } }) {
            UpdateAMState newer = new UpdateAMState();
            new UpdateAMThread(app, newer, found[0], 1).start();
            TestDevice.waitFor(() -> newer.getState() == UpdateAMState.State.FINISHED);
            // The notification is looked up again on every pass because each newer version posts
            // it anew under the same ID.
            Intent open = shadowOf(shadowOf(notifications).getNotification(Constants.NOTIFICATION_AM_NEW_VERSION_ID).contentIntent).getSavedIntent();
            assertEquals(found[0], open.getStringExtra(Constants.INTENT_EXTRA_STRING_PACKAGE_NAME));
            assertEquals(Integer.parseInt(found[1]), open.getIntExtra(Constants.INTENT_EXTRA_INT_VERSION_CODE, 0));
        }
    }

    @Test
    public void appUpdateCheckWithoutAUserSchedulesItsNextRunAndTheServersListParses() throws Exception {
        // A next-run time of 0 makes the check due now, and any later value above 0 proves the
        // service stored a new one.
        UpdateUtility.setNextUpdateAppTime(app, 0);
        Robolectric.buildService(UpdateAppService.class).create().startCommand(0, 1);
        TestDevice.waitFor(() -> UpdateUtility.getNextUpdateAppTime(app) > 0);
        // The remaining delay is the stored elapsed-realtime value minus the current one.
        long next = UpdateUtility.getNextUpdateAppTime(app) - SystemClock.elapsedRealtime();
        // A one-minute margin allows for the time between storing and reading. For example, a read
        // made 2000 ms after storing gives the interval minus 2000, which passes; the delay can
        // never exceed the interval.
        assertTrue(next > Constants.UPDATE_APP_SUCCESS_NEXT_INTERVAL - 60000 && next <= Constants.UPDATE_APP_SUCCESS_NEXT_INTERVAL);
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The alarm the service set must fire the retry action, which is how the next check is
        // reached.
        assertEquals(Constants.ACTION_UPDATE_APP_RETRY,
                shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent().getAction());

        // What the check does for a signed-in user: the server's list, parsed.
        HTTPClient client = HTTPClient.newInstance(AMUtility.getUserAgent(app));
        // Asks the update URL directly for a user, so the parser is tested on the server's real
        // reply rather than on a hand-written string.
        String reply = EntityUtils.toString(client.execute(new HttpGet(Constants.UPDATE_APP_URL + "userID=alice&IMEI=" + TestDevice.IMEI)).getEntity());
        // The body has already been read into a string, so closing the client here loses nothing.
        client.close();
        UpdateAppResponse response = new UpdateAppResponse();
        assertTrue(response.parse(reply));
        ArrayList<UpdateAppResponse.AppInfo> apps = response.getAppInfos();
        assertEquals(2, apps.size());
        // Apps keep the order of the reply, so the second entry is Chess at version 5.
        assertEquals("com.example.chess", apps.get(1).mPackageName);
        assertEquals(5, apps.get(1).mVersion);
    }

    @Test
    public void messagesAreFilteredPostedAndShown() throws Exception {
        // Installing Chess at version 5 is what makes the message that names Chess as a blocked
        // package drop out.
        TestDevice.install(app, "com.example.chess", 5);
        Robolectric.buildService(MsgDeliveryService.class).create().startCommand(0, 1);
        // Waits for the first post only; the count of exactly one is then asserted on its own.
        TestDevice.waitFor(() -> shadowOf(notifications).size() > 0);
        // The sale is for everyone; Notes is not installed; Chess is installed, which hides the third.
        assertEquals(1, shadowOf(notifications).size());
        Notification n = shadowOf(notifications).getNotification(Constants.NOTIFICATION_MSG_DELIVERY_PLUS_ID);
        assertEquals("Weekend sale", n.extras.getString(Notification.EXTRA_TITLE));
        // Stored message info joins its fields with ",,,", so the saved record begins with the
        // title, then the content.
        assertTrue(SettingsUtility.getMsgDeliveryInfo(app).startsWith("Weekend sale,,,Chess is half price"));

        // Swiping it away hides it; a tap opens the message.
        n.deleteIntent.send();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(0, shadowOf(notifications).size());
        // The tap is replayed through UpdateReceiver, which must start MsgDeliveryActivity; that
        // activity then shows the content in a dialog.
        new UpdateReceiver().onReceive(app, shadowOf(n.contentIntent).getSavedIntent());
        Intent open = shadowOf(app).getNextStartedActivity();
        Robolectric.buildActivity(MsgDeliveryActivity.class, open).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Chess is half price this weekend.", shadowOf(dialog).getMessage().toString());
        // Opening the message must not post the notification again.
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void coversAndTheirImagesAreStored() {
        // Covers are fetched only while a big widget is placed.
        shadowOf(android.appwidget.AppWidgetManager.getInstance(app)).createWidget(net.renvifen.hamiapps.am.WidgetProvider.class, R.layout.widget);
        // The shadow AppWidgetManager now reports a placed widget, so the service goes ahead and
        // fetches covers.
        Robolectric.buildService(UpdateCoverflowService.class).create().startCommand(0, 1);
        TestDevice.waitFor(() -> SettingsUtility.getUpdateCoversInfo(app) != null);
        // Stored cover info uses ";" between covers and ",,," between fields: the first field is
        // the ID, the third is the local path of the saved image.
        String[] covers = SettingsUtility.getUpdateCoversInfo(app).split(";");
        assertEquals(3, covers.length);
        String[] first = covers[0].split(",,,");
        assertEquals("1000", first[0]);
        // A non-empty file proves the image bytes were written, not just the path recorded.
        assertTrue(new File(first[2]).length() > 0);
    }

    @Test
    public void bootStartsTheServicesAndNextRunTimesAreKept() {
        // getNextStartedService returns starts in the order they were made, so the four assertions
        // below also fix the order the receiver starts the services.
        new UpdateReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(UpdateAMService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(UpdateAppService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(MsgDeliveryService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(UpdateCoverflowService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(Constants.UPDATE_AM_FAILURE_NEXT_INTERVAL, UpdateUtility.getNextUpdateAMTime(app));

        // A self-update that is not due yet waits for its time, and stores it again.
        long due = SystemClock.elapsedRealtime() + 5000;
        UpdateUtility.setNextUpdateAMTime(app, due);
        Robolectric.buildService(UpdateAMService.class).create().startCommand(0, 1);
        assertEquals(due, UpdateUtility.getNextUpdateAMTime(app));
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The alarm is set for the stored time itself, not for a fresh interval from now.
        assertEquals(due, shadowOf(alarms).getNextScheduledAlarm().triggerAtTime);
    }
}
