/*
 * Keeps a per-package usage row up to date in the content provider at Usage.CONTENT_URI and
 * reports events through FeedbackUtility, choosing the work by the broadcast action. App-launch
 * and AM-launch add one to use_count. AM-launch and check-license create a missing row, with count
 * 1 and 0 respectively. Package-added refreshes installed_time on an existing row and deletes
 * stored APK download records. Package-removed deletes the row unless the removal is part of an
 * update. Each branch that queries closes its cursor before leaving.
 */
package net.renvifen.hamiapps.am.usage;

import static net.renvifen.hamiapps.am.Constants.LOG_DEBUG;
import static net.renvifen.hamiapps.am.Constants.LOG_ERROR;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.database.Cursor;
import android.net.Uri;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import net.renvifen.hamiapps.am.Constants;
import net.renvifen.hamiapps.am.download.APKDownloadInfo;
import net.renvifen.hamiapps.am.download.DownloadUtility;
import net.renvifen.hamiapps.am.feedback.FeedbackUtility;
import net.renvifen.hamiapps.am.user.UserInfo;
import net.renvifen.hamiapps.am.user.UserUtility;
import net.renvifen.hamiapps.am.utility.AMLog;
import net.renvifen.hamiapps.am.utility.PlatformUtility;

/**
 * 
 * UsageReceiver. Use for received Usage related Broadcast.
 */
public class UsageReceiver extends BroadcastReceiver {
	private static final String TAG = "UsageReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		if (LOG_DEBUG)
			AMLog.d(TAG, "onReceive():action=" + intent.getAction());
		// Actions are compared in order and only the first matching branch runs.
		if (intent.getAction().equals(Constants.ACTION_APP_LAUNCH)) {
			String packageName = intent
					.getStringExtra(Constants.KEY_STRING_PACKAGE_NAME);
			// One package's row is addressed by appending its name to the table URI, so all query,
			// update and delete calls below act on that single row.
			Uri usageUri = Uri.withAppendedPath(Usage.CONTENT_URI, packageName);
			// query usage DB
			Cursor cursor = context.getContentResolver().query(usageUri, null,
					null, null, null);
			// With no cursor or no row, the launch is neither counted nor reported; this branch
			// never creates rows.
			if (cursor == null) {
				if (LOG_DEBUG)
					AMLog.d(TAG, "cursor is null");
			} else if (cursor.getCount() <= 0) {
				if (LOG_DEBUG)
					AMLog.d(TAG, "cursor.count is 0");
			} else {
				if (cursor.moveToFirst()) {
					// update APP count
					int idx = 0;
					idx = cursor.getColumnIndex("use_count");
					// Read-then-write increment: a stored use_count of 4 is written back as 5.
					int count = cursor.getInt(idx);

					ContentValues values = new ContentValues();
					values.put("use_count", count + 1);

					context.getContentResolver().update(usageUri, values, null,
							null);

					// send AM running log
					UserInfo userInfo = UserUtility.getUserInfo(context);
					String userId = null;
					// A missing or invalid user leaves userId null, and in this branch a stored
					// user that fails the check is also removed.
					if (userInfo != null
							&& UserUtility.checkValid(context, userInfo))
						userId = userInfo.mId;
					else
						UserUtility.removeUser(context);

					String imei = PlatformUtility.getIMEI(context);
					String deviceName = PlatformUtility.getDeviceModel();
					// The pattern puts the hour straight after the day digits with no separator,
					// then ":mm:ss", and the zone is fixed at UTC+8 whatever the device zone is.
					SimpleDateFormat formatter = new SimpleDateFormat(
							"yyyyMMddHH:mm:ss");
					formatter.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));
					String runningTime = formatter.format(Calendar
							.getInstance().getTime());
					FeedbackUtility.sendRunningLog(context, userId,
							packageName, imei, deviceName, runningTime, null);
				}
			}
			if (cursor != null)
				cursor.close();
		} else if (intent.getAction().equals(Constants.ACTION_AM_LAUNCH)) {
			String packageName = intent
					.getStringExtra(Constants.KEY_STRING_PACKAGE_NAME);
			// delete specific APK download infos
			int curVersion = PlatformUtility.isPackageAlreadyInstalled(context,
					packageName);
			ArrayList<APKDownloadInfo> list = DownloadUtility
					.getAPKDownloadInfo(context, packageName, curVersion);
			for (int i = 0; i < list.size(); i++)
				DownloadUtility.deleteAPKDownload(context, list.get(i));
			// get user info
			String userId = null;
			UserInfo userInfo = UserUtility.getUserInfo(context);
			// Unlike the app-launch branch, an invalid stored user is kept here; only userId stays
			// null.
			if (userInfo != null && UserUtility.checkValid(context, userInfo)) {
				userId = userInfo.mId;
			}
			String imei = PlatformUtility.getIMEI(context);
			SimpleDateFormat formatter = new SimpleDateFormat(
					"yyyyMMddHH:mm:ss");
			formatter.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));
			String runningTime = formatter.format(Calendar.getInstance()
					.getTime());
			String deviceName = PlatformUtility.getDeviceModel();
			// query usage DB
			Uri usageUri = Uri.withAppendedPath(Usage.CONTENT_URI, packageName);
			Cursor cursor = context.getContentResolver().query(usageUri, null,
					null, null, null);
			// A failed query skips all database writes and all feedback calls for this launch.
			if (cursor == null) {
				if (LOG_ERROR)
					AMLog.e(TAG, "cursor is null");
			} else if (cursor.getCount() <= 0) {
				if (LOG_DEBUG)
					AMLog.d(TAG, "cursor.count is 0");
				// insert to Usage Table
				ContentValues values = new ContentValues();
				values.put("package_name", packageName);
				values.put("installed_time",
						Long.valueOf(System.currentTimeMillis()));
				values.put("use_count", 1);
				context.getContentResolver().insert(Usage.CONTENT_URI, values);

				// send install notify
				// new APK
				FeedbackUtility.sendInstallNotify(context, packageName,
						userId, imei);
				// send AM running log
				FeedbackUtility.sendRunningLog(context, userId, packageName,
						imei, deviceName, runningTime, null);
			} else {
				// An existing row only gets its count incremented and a running log; no install
				// notify is sent.
				if (cursor.moveToFirst()) {
					// update APP count
					int idx = 0;
					idx = cursor.getColumnIndex("use_count");
					int count = cursor.getInt(idx);

					ContentValues values = new ContentValues();
					values.put("use_count", count + 1);

					context.getContentResolver().update(usageUri, values, null,
							null);

					// send AM running log
					FeedbackUtility.sendRunningLog(context, userId, packageName,
							imei, deviceName, runningTime, null);
				}
			}
			if (cursor != null)
				cursor.close();
		} else if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
			Uri data = intent.getData();
			// For a URI such as "package:a.b", the scheme-specific part gives "a.b".
			String packageName = data.getEncodedSchemeSpecificPart();
			Uri usageUri = Uri.withAppendedPath(Usage.CONTENT_URI, packageName);
			// query usage DB
			Cursor cursor = context.getContentResolver().query(usageUri, null,
					null, null, null);
			// Only packages that already have a usage row are handled; a newly added package
			// without one is ignored.
			if (cursor == null) {
				if (LOG_DEBUG)
					AMLog.d(TAG, "cursor is null");
			} else if (cursor.getCount() <= 0) {
				if (LOG_DEBUG)
					AMLog.d(TAG, "cursor.count is 0");
			} else {
				if (cursor.moveToFirst()) {
					int idx = 0;
					idx = cursor.getColumnIndex("installed_time");
					// The old install time is read only to be logged.
					long installedTime = cursor.getLong(idx);
					if (LOG_DEBUG)
						AMLog.d(TAG, "installedTime=" + installedTime);
					// update install time
					ContentValues values = new ContentValues();
					values.put("installed_time",
							Long.valueOf(System.currentTimeMillis()));
					// Only installed_time changes; use_count is kept across reinstalls.
					context.getContentResolver().update(usageUri, values, null,
							null);

					// reinstalled APK
					PackageInfo packageInfo = null;
					PackageManager pm = context.getPackageManager();
					try {
						// Flags 0 is enough here, since only versionCode is read. If the package
						// cannot be found, the exception skips the download cleanup and the
						// notify, but the install time was already updated above.
						packageInfo = pm
								.getPackageInfo(packageName, 0);
						// delete specific APK download infos
						ArrayList<APKDownloadInfo> list = DownloadUtility
								.getAPKDownloadInfo(context, packageName,
										packageInfo.versionCode);
						for (int i = 0; i < list.size(); i++)
							DownloadUtility.deleteAPKDownload(context,
									list.get(i));

						// send install notify
						String userId = null;
						UserInfo userInfo = UserUtility.getUserInfo(context);
						if (userInfo != null
								&& UserUtility.checkValid(context, userInfo))
							userId = userInfo.mId;
						String imei = PlatformUtility.getIMEI(context);

						FeedbackUtility.sendInstallNotify(context, packageName,
								userId, imei);
					} catch (NameNotFoundException e) {
						if (LOG_DEBUG)
							AMLog.d(TAG, e.toString());
					}
				}
			}
			if (cursor != null)
				cursor.close();
		} else if (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)) {
			// EXTRA_REPLACING is true when the removal is part of an update, so the row and its
			// count survive upgrades.
			if (intent.getBooleanExtra(Intent.EXTRA_REPLACING, false) == false) {
				final Uri data = intent.getData();
				String packageName = data.getEncodedSchemeSpecificPart();

				Uri usageUri = Uri.withAppendedPath(Usage.CONTENT_URI,
						packageName);
				context.getContentResolver().delete(usageUri, null, null);
			}
		} else if (intent.getAction().equals(Constants.ACTION_CHECK_LICENSE)) {
			// insert to database for check license
			String packageName = intent
					.getStringExtra(Constants.KEY_STRING_PACKAGE_NAME);
			// query usage DB
			Uri usageUri = Uri.withAppendedPath(Usage.CONTENT_URI, packageName);
			Cursor cursor = context.getContentResolver().query(usageUri, null,
					null, null, null);
			if (cursor == null) {
				if (LOG_DEBUG)
					AMLog.d(TAG, "cursor is null");
			} else if (cursor.getCount() <= 0) {
				if (LOG_DEBUG)
					AMLog.d(TAG, "cursor.count is 0");
				// insert to Usage Table
				ContentValues values = new ContentValues();
				values.put("package_name", packageName);
				values.put("installed_time",
						Long.valueOf(System.currentTimeMillis()));
				// A license-check row starts with use_count 0, so the first launch counted later
				// makes it 1. An existing row is left unchanged.
				values.put("use_count", 0);
				context.getContentResolver().insert(Usage.CONTENT_URI, values);
			}
			if (cursor != null)
				cursor.close();
		}
	}
}
