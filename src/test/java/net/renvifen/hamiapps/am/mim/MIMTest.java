/*
 * Robolectric tests for the MIM injection path. MIMInjectActivity reads an opcode, comma-separated
 * order ids and display names from its intent. In the foreground it shows progress and ends in a
 * result dialog that sets the activity result; in background mode it passes the orders to
 * MIMLicensingService and finishes at once. The service's run ends in a notification that opens
 * MIMNotifyActivity. The retry there starts the service again with the same opcode and order and
 * clears the notification.
 */
package net.renvifen.hamiapps.am.mim;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import net.renvifen.hamiapps.am.R;
import net.renvifen.hamiapps.am.TestDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MIMTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        TestDevice.setUp(app);
    }

    /**
     * Builds the inject intent; an opcode of -1 leaves the opcode extra out altogether, which is
     * how the missing-parameter case is made, while orders and names stay comma-separated strings
     * such as "A1,A2" and "Chess,Notes".
     */
    private static Intent inject(int opcode, String orders, String names) {
        Intent intent = new Intent(Constants.ACTION_MIM_INJECT);
        if (opcode != -1) intent.putExtra(Constants.KEY_INT_OPCODE, opcode);
        return intent.putExtra(Constants.KEY_STRING_GLOBAL_ORDER_ID, orders).putExtra(Constants.KEY_STRING_DISPLAY_NAME, names);
    }

    /**
     * With orders A1 and A2, the screen starts at "0 / 2" with the first name and ends with the
     * no-order error once the server refuses.
     */
    @Test
    public void theForegroundModeShowsItsProgressAndEndsWithTheServersRefusal() {
        MIMInjectActivity activity = Robolectric.buildActivity(MIMInjectActivity.class,
                inject(MIMOpcode.REQUEST_LICENSE, "A1,A2", "Chess,Notes")).setup().get();
        // Zero of two orders done: the total comes from the two comma-separated ids.
        assertEquals("0 / 2", ((TextView) activity.findViewById(R.id.mim_process_textview)).getText().toString());
        // The first display name is shown while the first order is being processed.
        assertEquals("Chess", ((TextView) activity.findViewById(R.id.mim_display_name_textview)).getText().toString());
        TestDevice.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.license_no_order_error), shadowOf(dialog).getMessage().toString());
        // The failure result code is set before the dialog is dismissed.
        assertEquals(MIMResultCode.RESULT_FAULIRE_NO_ORDER, shadowOf(activity).getResultCode());
        // Confirming the dialog finishes the activity.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestDevice.waitFor(activity::isFinishing);
    }

    @Test
    public void aMissingOpcodeEndsWithTheParameterError() {
        MIMInjectActivity activity = Robolectric.buildActivity(MIMInjectActivity.class, inject(-1, "A1", null)).setup().get();
        TestDevice.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(app.getString(R.string.mim_parameter_error_msg), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(MIMResultCode.RESULT_FAULIRE_OTHERS, shadowOf(activity).getResultCode());

        // An opcode out of the defined set is refused the same way.
        assertFalse(MIMOpcode.isOpcodeDefined(4));
        // Opcode 4 is confirmed as undefined above, so this is the out-of-range case.
        MIMInjectActivity unknown = Robolectric.buildActivity(MIMInjectActivity.class, inject(4, "A1", null)).setup().get();
        assertEquals(MIMResultCode.RESULT_FAULIRE_OTHERS, shadowOf(unknown).getResultCode());
    }

    /**
     * Background mode hands order A1 to MIMLicensingService, and the notification it posts reopens
     * the work through MIMNotifyActivity's retry.
     */
    @Test
    public void theBackgroundModePostsARetryNotificationThatStartsTheServiceAgain() {
        // KEY_INT_BACKGROUND_SERVICE set to 1 selects background mode.
        MIMInjectActivity activity = Robolectric.buildActivity(MIMInjectActivity.class,
                inject(MIMOpcode.REQUEST_APK_AND_LICENSE, "A1", "Chess").putExtra(Constants.KEY_INT_BACKGROUND_SERVICE, 1)).setup().get();
        // In background mode the activity finishes right after starting the service.
        assertTrue(activity.isFinishing());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MIMLicensingService.class.getName(), started.getComponent().getClassName());
        // The comma-separated order string reaches the service as a String array, here of one
        // element.
        assertArrayEquals(new String[] { "A1" }, started.getStringArrayExtra(Constants.KEY_STRING_GLOBAL_ORDER_ID));

        // Runs the service with the very intent the activity started it with.
        Robolectric.buildService(MIMLicensingService.class, started).create().startCommand(0, 1);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        TestDevice.waitFor(() -> shadowOf(notifications).size() == 1);
        Notification n = shadowOf(notifications).getAllNotifications().get(0);
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MIMNotifyActivity.class.getName(), open.getComponent().getClassName());
        // The notification's intent carries the order id as a single string, not as an array.
        assertEquals("A1", open.getStringExtra(Constants.KEY_STRING_GLOBAL_ORDER_ID));

        MIMNotifyActivity notify = Robolectric.buildActivity(MIMNotifyActivity.class, open).setup().get();
        // Retry starts the service again from the notify screen.
        notify.findViewById(R.id.mim_notify_retry).performClick();
        Intent retry = shadowOf(app).getNextStartedService();
        assertEquals(MIMLicensingService.class.getName(), retry.getComponent().getClassName());
        // The opcode of the original request is carried through to the retry.
        assertEquals(MIMOpcode.REQUEST_APK_AND_LICENSE, retry.getIntExtra(Constants.KEY_INT_OPCODE, -1));
        assertArrayEquals(new String[] { "A1" }, retry.getStringArrayExtra(Constants.KEY_STRING_GLOBAL_ORDER_ID));
        // The retry also cancels the notification.
        assertEquals(0, shadowOf(notifications).size());
        assertTrue(notify.isFinishing());
    }
}
