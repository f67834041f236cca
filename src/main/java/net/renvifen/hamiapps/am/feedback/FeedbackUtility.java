/*
 * Queues outgoing feedback requests as rows in the Feedback content provider. startFeedback starts
 * FeedbackService. The two send methods first count queued rows whose status is neither 4 nor 5.
 * Only while that count is below Constants.MAX_FEEDBACK_QUEUE_SIZE do they build a URL from a base
 * constant plus URL-encoded query parameters, then insert a row holding the type, the URL and the
 * device user agent. When the queue is full the request is dropped with only an error log, so
 * callers get no signal that nothing was stored.
 */
package net.renvifen.hamiapps.am.feedback;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import java.net.URLEncoder;

import net.renvifen.hamiapps.am.utility.AMLog;
import net.renvifen.hamiapps.am.utility.AMUtility;

/*
 * The utilities of the feedback package.
 */
public class FeedbackUtility {

	private static final String TAG = "FeedbackUtility";

	/**
	 * Selection clause for the count: rows with status 4 or 5 are left out, and every other status
	 * counts toward the queue limit.
	 */
	private static final String NOT_COMPLETE = "(status != 5) AND (status != 4)";

	public static void startFeedback(Context context) {
		if (Constants.LOG_DEBUG) {
			AMLog.d(TAG, "startFeedback()");
		}

		if (context == null) {
			throw new IllegalArgumentException();
		}

		context.startService(new Intent(context, FeedbackService.class));
	}

	/*
	 * Get the number of tasks that are not complete.
	 */
	public static int selectNotCompleteCount(Context context) {
		if (Constants.LOG_DEBUG) {
			AMLog.d(TAG, "selectNotCompleteCount()");
		}

		// Stays -1 when the provider returns no cursor, which is below any non-negative limit, so
		// the send methods still insert in that case.
		int count = -1;
		Cursor cursor = context.getContentResolver().query(Feedback.CONTENT_URI,
				new String[] { "_id" }, NOT_COMPLETE, null,
				"_id");
		if (cursor != null) {
			count = cursor.getCount();
			cursor.close();
		}

		if (Constants.LOG_DEBUG) {
			AMLog.d(TAG, "count=" + count);
		}

		return count;
	}

	/*
	 * Send the notification of the installing package.
	 */
	public static void sendInstallNotify(Context context, String packageName, String userId,
			String IMEI) {
		if (Constants.LOG_DEBUG) {
			AMLog.d(TAG, "sendInstallNotify()");
		}

		if (context == null) {
			throw new IllegalArgumentException();
		}

		int count = FeedbackUtility.selectNotCompleteCount(context);
		if (count >= Constants.MAX_FEEDBACK_QUEUE_SIZE) {
			if (Constants.LOG_ERROR) {
				AMLog.e(TAG, ">=MAX_FEEDBACK_QUEUE_SIZE");
			}
		} else {
			// Create the notification URL.
			StringBuilder URL = new StringBuilder();
			URL.append(Constants.INSTALL_NOTIFY_URL);

			// A null or empty argument leaves its parameter out of the URL entirely.
			if (packageName != null && packageName.length() > 0) {
				URL.append("packageName");
				URL.append("=");
				// The one-argument URLEncoder.encode uses the platform default charset.
				URL.append(URLEncoder.encode(packageName));
			}

			if (userId != null && userId.length() > 0) {
				// A separator is added only when the URL does not already end in '?'. With a base
				// ending in '?' and an empty packageName this yields ?userId=u, while with
				// packageName p it yields ?packageName=p&userId=u.
				if (URL.charAt(URL.length() - 1) != '?') {
					URL.append("&");
				}
				URL.append("userId");
				URL.append("=");
				URL.append(URLEncoder.encode(userId));
			}

			if (IMEI != null && IMEI.length() > 0) {
				if (URL.charAt(URL.length() - 1) != '?') {
					URL.append("&");
				}
				URL.append("IMEI");
				URL.append("=");
				URL.append(URLEncoder.encode(IMEI));
			}

			// The row goes into the Feedback provider and FeedbackService sends it later.
			ContentValues values = new ContentValues();
			values.put("type", Feedback.Type.INSTALL_NOTIFY);
			values.put("URL", URL.toString());
			values.put("user_agent", AMUtility.getUserAgent(context));
			context.getContentResolver().insert(Feedback.CONTENT_URI, values);
		}
	}

	/*
	 * Send the running log.
	 */
	public static void sendRunningLog(Context context, String userId, String packageName,
			String IMEI, String userAgent, String logDate, String license) {
		if (Constants.LOG_DEBUG) {
			AMLog.d(TAG, "sendRunningLog()");
		}

		if (context == null) {
			throw new IllegalArgumentException();
		}

		int count = FeedbackUtility.selectNotCompleteCount(context);
		if (count >= Constants.MAX_FEEDBACK_QUEUE_SIZE) {
			if (Constants.LOG_ERROR) {
				AMLog.e(TAG, ">=MAX_FEEDBACK_QUEUE_SIZE");
			}
		} else {
			// Create the running log URL
			StringBuilder URL = new StringBuilder();
			URL.append(Constants.RUNNING_LOG_URL);

			// Unlike sendInstallNotify, every parameter here is prefixed with '&' whatever
			// precedes it, so a set userId always makes the URL read base&userId=u.
			if (userId != null && userId.length() > 0) {
				URL.append("&");
				URL.append("userId");
				URL.append("=");
				URL.append(URLEncoder.encode(userId));
			}

			if (packageName != null && packageName.length() > 0) {
				URL.append("&");
				URL.append("packageName");
				URL.append("=");
				URL.append(URLEncoder.encode(packageName));
			}

			if (IMEI != null && IMEI.length() > 0) {
				URL.append("&");
				URL.append("IMEI");
				URL.append("=");
				URL.append(URLEncoder.encode(IMEI));
			}

			if (userAgent != null && userAgent.length() > 0) {
				URL.append("&");
				URL.append("UserAgent");
				URL.append("=");
				URL.append(URLEncoder.encode(userAgent));
			}

			if (logDate != null && logDate.length() > 0) {
				URL.append("&");
				URL.append("logDate");
				URL.append("=");
				URL.append(URLEncoder.encode(logDate));
			}

			if (license != null && license.length() > 0) {
				URL.append("&");
				URL.append("license");
				URL.append("=");
				URL.append(URLEncoder.encode(license));
			}

			// Add the running log task to the task queue.
			ContentValues values = new ContentValues();
			values.put("type", Feedback.Type.RUNNING_LOG);
			values.put("URL", URL.toString());
			// This column comes from AMUtility.getUserAgent, independent of the userAgent
			// argument, which only goes into the URL's UserAgent parameter.
			values.put("user_agent", AMUtility.getUserAgent(context));
			context.getContentResolver().insert(Feedback.CONTENT_URI, values);
		}
	}

}
