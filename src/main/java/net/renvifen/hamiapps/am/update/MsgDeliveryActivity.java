/*
 * Shows one pushed message as a dialog built from the intent extras. The title and content extras
 * fill the dialog, and the notification id, when one is present, is cancelled right away. A
 * positive button that opens the URL in a viewer is added only for a real link. Each way out of
 * the dialog, whether close, cancel or following the link, finishes the activity.
 */
package net.renvifen.hamiapps.am.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import net.renvifen.hamiapps.am.R;
import net.renvifen.hamiapps.am.utility.AMLog;

/**
 * Shows one pushed message (title, content) from its notification or the small widget, offers
 * its URL, and clears its notification.
 */
public class MsgDeliveryActivity extends Activity {

    private static final String TAG = "MsgDeliveryActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (Constants.LOG_DEBUG) { AMLog.d(TAG, "onCreate()"); }
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        final String url = intent.getStringExtra(Constants.INTENT_EXTRA_STRING_URL);
        // -1 marks a missing extra and skips the cancel. Any other value, 0 included, is
        // cancelled.
        int notifyId = intent.getIntExtra(Constants.INTENT_EXTRA_INT_NOTIFY_ID, -1);
        if (notifyId != -1) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(notifyId);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(intent.getStringExtra(Constants.INTENT_EXTRA_STRING_TITLE))
                .setMessage(intent.getStringExtra(Constants.INTENT_EXTRA_STRING_CONTENT))
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    // Cancelling the dialog, for example with the back key, also finishes the
                    // activity, so it does not stay open with nothing to show.
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                })
                .setNegativeButton(R.string.update_confirm_close_text, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
        // A message without a link is stored with the text "null".
        if (url != null && url.length() > 0 && !url.equals("null")) {
            builder.setPositiveButton(R.string.update_confirm_ok_text, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The viewer is started before finish, so the user lands in the opened link
                    // rather than back in this activity.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    finish();
                }
            });
        }
        // Without the URL check passing, the dialog has only the close button.
        builder.show();
    }
}
