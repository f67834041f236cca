/*
 * Static helpers over the same usage provider: reading one package's row into a UsageInfo,
 * inserting rows, and sending the explicit AM-launch and check-license broadcasts that
 * UsageReceiver handles. Every helper that touches the database builds the row URI or the table
 * URI the same way the receiver does.
 */
package net.renvifen.hamiapps.am.usage;

import static net.renvifen.hamiapps.am.usage.Constants.LOG_DEBUG;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import net.renvifen.hamiapps.am.Constants;
import net.renvifen.hamiapps.am.utility.AMLog;

public class UsageUtility {
	private static final String TAG = "UsageUtility";
	
	/**
	 * get UsageInfo according to package name
	 * 
	 * @param context
	 * @param name
	 * @return null if usage not exist
	 */
	public static UsageInfo getUsageInfo(Context context, String name) {
		if (LOG_DEBUG) AMLog.d(TAG, "getUsageInfo()");
		// A null context, or a null or empty name, is rejected before any query.
		if (context == null || name == null || name.length() <= 0)
			throw new IllegalArgumentException();
		
		Uri usageUri = Uri.withAppendedPath(Usage.CONTENT_URI, name);
		Cursor cursor = context.getContentResolver().query(usageUri, null, null, null, null);
		
		// Only the first row is read, and the cursor is closed on both the found and the not-found
		// paths before returning.
		if (cursor != null && cursor.moveToFirst()) {
			int colIdx = 0;
			
			colIdx = cursor.getColumnIndex("package_name");
			String pkgName = cursor.getString(colIdx);
			
			colIdx = cursor.getColumnIndex("installed_time");
			long instTime = cursor.getLong(colIdx);
			
			colIdx = cursor.getColumnIndex("use_count");
			int useCount = cursor.getInt(colIdx);
			
			UsageInfo usageInfo = new UsageInfo();
			usageInfo.packageName = pkgName;
			usageInfo.installTime = instTime;
			usageInfo.useCount = useCount;
			
			cursor.close();
			return usageInfo;
		} else {
			if (cursor != null)
				cursor.close();
			return null;
		}
	}
	
	/**
	 * insert usage info to Usage database
	 * 
	 * @param context
	 * @param name
	 * @return Uri of UsageInfo
	 */
	public static Uri addUsage(Context context, String name) {
		if (LOG_DEBUG) AMLog.d(TAG, "addUsage()");
		if (context == null || name == null || name.length() <= 0)
			throw new IllegalArgumentException();
		
		ContentValues values = new ContentValues();
        // Only package_name is supplied; installed_time and use_count are not set by this call.
        values.put("package_name", name);
		
		return context.getContentResolver().insert(Usage.CONTENT_URI, values);
	}
	
	/**
	 * insert usage info to Usage database with specific time
	 * 
	 * @param context
	 * @param name
	 * @param installTime
	 * @return Uri of UsageInfo
	 */
	public static Uri addUsage(Context context, String name, long installTime) {
		if (LOG_DEBUG) AMLog.d(TAG, "addUsage()");
		// The same checks as above, plus installTime must be positive, so 0 or a negative time
		// throws.
		if (context == null || name == null || name.length() <= 0 || installTime <= 0)
			throw new IllegalArgumentException();
		
		ContentValues values = new ContentValues();
        values.put("package_name", name);
        values.put("installed_time", installTime);
		
		return context.getContentResolver().insert(Usage.CONTENT_URI, values);
	}
	
	/**
	 * send intent for AM launch
	 * 
	 * @param context
	 */
	public static void AMLaunch(Context context) {
		if (LOG_DEBUG) AMLog.d(TAG, "AMLaunch()");
		final String packageName = context.getPackageName();
		
		Intent intent = new Intent();
		// The target class name is the app's package name plus ".usage.UsageReceiver", making this
		// an explicit broadcast to that one component.
		intent.setClassName(packageName, packageName + ".usage.UsageReceiver");
		intent.setAction(Constants.ACTION_AM_LAUNCH);
		// The extra carries this app's own package name, so the receiver's AM-launch branch counts
		// and reports this app itself.
		intent.putExtra(Constants.KEY_STRING_PACKAGE_NAME, packageName);
		context.sendBroadcast(intent);
	}
	
	/**
	 * send intent for AM check license
	 * 
	 * @param context
	 * @param packageName
	 */
	public static void checkLicense(Context context, String packageName) {
		if (LOG_DEBUG) AMLog.d(TAG, "CheckLicense()");
		final String pkg = context.getPackageName();
		
		Intent intent = new Intent();
		intent.setClassName(pkg, pkg + ".usage.UsageReceiver");
		intent.setAction(Constants.ACTION_CHECK_LICENSE);
		// Unlike AMLaunch, the package name comes from the caller and is not checked here; the
		// receiver uses it to build the row URI.
		intent.putExtra(Constants.KEY_STRING_PACKAGE_NAME, packageName);
		context.sendBroadcast(intent);
	}
}
