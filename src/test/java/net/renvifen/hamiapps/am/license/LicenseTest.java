/*
 * Robolectric tests for licence handling: the check-licence activity flow, the content provider's
 * answers to a foreign caller, the cleanup and revocation-check services, and the parsing of
 * licence documents and revocation replies. Before each test, setUp prepares the application
 * through TestDevice.setUp. Every licence stored here goes in through LicenseUtility.addLicense
 * with BAD_SIGNATURE, so no stored row verifies. The assertions show that such rows are neither
 * used for a check nor deleted by cleanup or revocation. Work that finishes later is awaited with
 * TestDevice.waitFor and a condition, checked before any result is read.
 */
package net.renvifen.hamiapps.am.license;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.SystemClock;

import java.util.Arrays;

import net.renvifen.hamiapps.am.R;
import net.renvifen.hamiapps.am.TestDevice;
import net.renvifen.hamiapps.am.usage.UsageUtility;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBinder;

@RunWith(RobolectricTestRunner.class)
public class LicenseTest {

    /**
     * An unlimited type-0 licence for com.example.chess tied to the test device's IMEI; the
     * validity test below shows it matches only that package, that type and that device.
     */
    private static final String CHESS = "<license><packageName>com.example.chess</packageName><licenseType>0</licenseType>"
            + "<serviceType>unlimited</serviceType><userId>alice</userId><IMEI>" + TestDevice.IMEI + "</IMEI></license>";
    /** No key can sign for the app's public key: a signature of the right form that does not verify. */
    private static final String BAD_SIGNATURE = "302c0214" + "11".repeat(20) + "0214" + "22".repeat(20);

    private Application app;

    @Before
    public void setUp() {
        // A fresh application and device setup for each test, so rows and settings written by one
        // test are not counted in the next.
        app = RuntimeEnvironment.getApplication();
        TestDevice.setUp(app);
    }

    /**
     * Counts every stored licence row by querying the base URI with the test's own calling
     * identity; a foreign caller gets UnsupportedOperationException on this URI, as the provider
     * test shows.
     */
    private int rows() {
        Cursor c = app.getContentResolver().query(License.CONTENT_URI, null, null, null, null);
        int n = c.getCount();
        // Closed at once because only the count is needed.
        c.close();
        return n;
    }

    /**
     * A check for a licence that does not verify ends in the no-order dialog, whose OK offers the
     * purchase screen; cancelling the purchase finishes the check with RESULT_CANCELED.
     */
    @Test
    public void aClientAppsCheckIsRefusedOffersThePurchaseAndEndsCancelled() {
        // A stored licence that does not verify is not used.
        LicenseUtility.addLicense(app, "com.example.chess", "alice", 0, CHESS, BAD_SIGNATURE);
        // The check action with the client's package name, licence type 0 and SDK version 1 as
        // extras, built and brought up to resumed by setup().
        org.robolectric.android.controller.ActivityController<LicenseActivity> controller = Robolectric.buildActivity(LicenseActivity.class,
                new Intent(net.renvifen.hamiapps.am.Constants.ACTION_CHECK_LICENSE).putExtra("PACKAGE_NAME", "com.example.chess")
                .putExtra("LICENSE_TYPE", 0).putExtra("SDK_VERSION", 1)).setup();
        LicenseActivity activity = controller.get();
        // The condition also compares the message, so the wait ends only on the no-order error and
        // not on any other dialog shown first.
        TestDevice.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && app.getString(R.string.license_no_order_error).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));

        // The positive button is the one that starts the purchase.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestDevice.waitFor(() -> true);
        // The purchase is started for a result, so its intent is read from the started-for-result
        // queue.
        Intent purchase = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(PurchaseActivity.class.getName(), purchase.getComponent().getClassName());
        assertEquals("com.example.chess", purchase.getStringExtra("PACKAGE_NAME"));

        // Back from the purchase screen, cancelled.
        controller.pause().stop();
        shadowOf(activity).receiveResult(purchase, Activity.RESULT_CANCELED, null);
        controller.restart();
        TestDevice.waitFor(activity::isFinishing);
        // The cancel from the purchase screen is passed on unchanged as the check's own result.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    /**
     * Three rows are stored: two for chess (types 0 and 1) and one for notes.
     */
    @Test
    public void theProviderAnswersAClientAppWithItsOwnRowsOnly() {
        LicenseUtility.addLicense(app, "com.example.chess", "alice", 0, CHESS, BAD_SIGNATURE);
        LicenseUtility.addLicense(app, "com.example.chess", "alice", 1, "<license/>", BAD_SIGNATURE);
        LicenseUtility.addLicense(app, "com.example.notes", "alice", 0, "<notes/>", BAD_SIGNATURE);

        // A pid other than the test's own makes the provider treat the query as coming from
        // another app.
        ShadowBinder.setCallingPid(android.os.Process.myPid() + 1);
        // The uid of the client app calling the provider.
        ShadowBinder.setCallingUid(10123);
        try {
            Cursor c = app.getContentResolver().query(Uri.withAppendedPath(License.CONTENT_URI, "com.example.chess"), null, null, null, null);
            // Only the data, signature and IMEI columns are exposed, in that order.
            assertEquals(Arrays.asList("data", "signature", "IMEI"), Arrays.asList(c.getColumnNames()));
            // Both chess rows come back and the notes row does not.
            assertEquals(2, c.getCount());
            while (c.moveToNext()) {
                assertNotEquals("<notes/>", c.getString(0));
                // The IMEI matches even for the row whose data is only <license/>, so this column
                // is not read from the licence data.
                assertEquals(TestDevice.IMEI, c.getString(2));
            }
            c.close();
            // Adding the type after the package, as in chess/1, narrows the answer to the one row
            // of that type.
            c = app.getContentResolver().query(Uri.withAppendedPath(License.CONTENT_URI, "com.example.chess/1"), null, null, null, null);
            assertEquals(1, c.getCount());
            c.close();
            try {
                // The base URI would return every app's rows, so a foreign caller gets an
                // exception instead of a cursor.
                app.getContentResolver().query(License.CONTENT_URI, null, null, null, null);
                fail("all rows are for the app itself only");
            } catch (UnsupportedOperationException expected) {
            }
        } finally {
            // Reset in finally so the usage check below and later tests run with the test's own
            // identity.
            ShadowBinder.reset();
        }
        // A client's query counts as a use of that client.
        TestDevice.waitFor(() -> UsageUtility.getUsageInfo(app, "com.example.chess") != null);
    }

    @Test
    public void cleanupAndTheRevocationCheckKeepRowsThatDoNotVerify() {
        // A time-interval licence for notes whose end time is before the now time given to the
        // cleanup service below.
        String expired = "<license><packageName>com.example.notes</packageName><licenseType>0</licenseType>"
                + "<serviceType>time interval</serviceType><userId>alice</userId><IMEI>" + TestDevice.IMEI + "</IMEI>"
                + "<beginTime>2020-01-01 00:00:00</beginTime><endTime>2020-02-01 00:00:00</endTime></license>";
        LicenseUtility.addLicense(app, "com.example.notes", "alice", 0, expired, BAD_SIGNATURE);
        LicenseUtility.addLicense(app, "com.example.chess", "alice", 0, CHESS, BAD_SIGNATURE);

        // The now time travels as an intent extra; start id 1 is the first start.
        org.robolectric.android.controller.ServiceController<CleanService> clean = Robolectric.buildService(CleanService.class,
                new Intent().putExtra(Constants.INTENT_EXTRA_STRING_NOW_TIME, "2026-12-13 12:00:00")).create().startCommand(0, 1);
        TestDevice.waitFor(() -> true);
        // Both rows stay, the expired one included, because it does not verify.
        assertEquals(2, rows());
        // The system restarts the service after its process is killed: no intent, no time.
        clean.get().onStartCommand(null, 0, 2);
        TestDevice.waitFor(() -> true);
        assertEquals(2, rows());

        // A next-check time of zero makes the revocation check due at once.
        LicenseUtility.setNextCheckLicenseTime(app, 0);
        Robolectric.buildService(CheckLicenseService.class).create().startCommand(0, 1);
        // The service writing a new positive next-check time marks the end of its run.
        TestDevice.waitFor(() -> LicenseUtility.getNextCheckLicenseTime(app) > 0);
        assertEquals(2, rows());
        // The remaining delay, measured on the elapsed-realtime clock the stored time uses.
        long next = LicenseUtility.getNextCheckLicenseTime(app) - SystemClock.elapsedRealtime();
        // Allows up to 60000 ms (one minute) between the service scheduling and this reading.
        assertTrue(next > Constants.CHECK_LICENSE_SUCCESS_NEXT_INTERVAL - 60000);
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The scheduled alarm's PendingIntent carries the retry action for the next check.
        assertEquals(Constants.ACTION_CHECK_LICENSE_RETRY,
                shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent().getAction());
    }

    /**
     * A licence is valid only when the package, the IMEI and the licence type all match and, for a
     * time interval, the current time is inside it.
     */
    @Test
    public void aLicenceIsValidOnlyOnItsDeviceForItsPackageTypeAndTime() {
        LicenseInfo unlimited = new LicenseInfo();
        unlimited.parse(CHESS);
        assertTrue(unlimited.isValid("com.example.chess", TestDevice.IMEI, 0));
        // A different IMEI fails even though the package and type match.
        assertFalse(unlimited.isValid("com.example.chess", "000000000000001", 0));
        assertFalse(unlimited.isValid("com.example.notes", TestDevice.IMEI, 0));
        // Type 1 fails against a type-0 licence.
        assertFalse(unlimited.isValid("com.example.chess", TestDevice.IMEI, 1));

        LicenseInfo current = new LicenseInfo();
        // Changed to a time interval whose end is still ahead, so it counts as valid now.
        current.parse(CHESS.replace("unlimited", "time interval").replace("</IMEI>",
                "</IMEI><beginTime>2020-01-01 00:00:00</beginTime><endTime>2099-01-01 00:00:00</endTime>"));
        assertTrue(current.isValid("com.example.chess", TestDevice.IMEI, 0));
        LicenseInfo expired = new LicenseInfo();
        // The same kind of interval with an end already past, so it is not valid.
        expired.parse(CHESS.replace("unlimited", "time interval").replace("</IMEI>",
                "</IMEI><beginTime>2020-01-01 00:00:00</beginTime><endTime>2021-01-01 00:00:00</endTime>"));
        assertFalse(expired.isValid("com.example.chess", TestDevice.IMEI, 0));
    }

    /**
     * A revocation reply with result code 0 succeeds and lists the licence ids to remove; code -1
     * does not succeed.
     */
    @Test
    public void aRevocationReplyNamesTheIdsToRemove() {
        CheckLicenseResponse response = new CheckLicenseResponse();
        response.parse("<checkLicenseResponse><resultCode>0</resultCode><licenses><id>3</id><id>7</id></licenses></checkLicenseResponse>");
        assertTrue(response.isSuccess());
        // The ids come back as integers in the order of the reply's id elements: 3 then 7.
        assertEquals(Arrays.asList(3, 7), response.getInvalidLicenses());
        CheckLicenseResponse failed = new CheckLicenseResponse();
        failed.parse("<checkLicenseResponse><resultCode>-1</resultCode></checkLicenseResponse>");
        assertFalse(failed.isSuccess());
    }
}
