package net.renvifen.hamiapps.am.feedback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.renvifen.hamiapps.am.utility.AMLog;

/**
 * Receives the FEEDBACK_WAKEUP alarm that FeedbackService arms for rows to retry, and starts the
 * service again.
 */
public class FeedbackReceiver extends BroadcastReceiver {

	private static final String TAG = FeedbackReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Constants.LOG_DEBUG) {
			AMLog.d(TAG, "onReceive():action=" + intent.getAction());
		}
		// Any other action is logged and ignored. Starting the service again lets it pick up the
		// rows left to retry.
		if (Constants.ACTION_RETRY.equals(intent.getAction())) {
			context.startService(new Intent(context, FeedbackService.class));
		}
	}

}
