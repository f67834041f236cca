/*
 * Static helpers that start the four background update services, cancel their notifications, and
 * keep scheduling state in the running-info SharedPreferences returned by AMUtility. Each stored
 * value is either a long time or an int count under its own key, and reads back as 0 when it has
 * never been written. The getters and setters are static synchronized, so they share the class
 * lock and never interleave with one another within one process. cancelMsgDeliveryNotification
 * uses the stored delivery count to decide how many notification ids to clear, then resets that
 * count to 0.
 */
package net.renvifen.hamiapps.am.update;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import net.renvifen.hamiapps.am.utility.AMLog;
import net.renvifen.hamiapps.am.utility.AMUtility;

public class UpdateUtility {
	private static final String TAG = UpdateUtility.class.getSimpleName();

	/**
	 * Fails fast with IllegalArgumentException on a null context. The other three start methods
	 * use the same check, and each only asks the system to start its service through an explicit
	 * Intent.
	 */
	public static void startUpdateAM(Context ctx) {
		if (Constants.LOG_DEBUG) AMLog.d(TAG, "startUpdateAM()");
		if (ctx == null) throw new IllegalArgumentException();
		ctx.startService(new Intent(ctx, UpdateAMService.class));
	}
	
	public static void startUpdateApp(Context ctx) {
		if (Constants.LOG_DEBUG) AMLog.d(TAG, "startUpdateApp()");
		if (ctx == null) throw new IllegalArgumentException();
		ctx.startService(new Intent(ctx, UpdateAppService.class));
	}
	
	public static void startMsgDelivery(Context ctx) {
		if (Constants.LOG_DEBUG) AMLog.d(TAG, "startMsgDelivery()");
		if (ctx == null) throw new IllegalArgumentException();
		ctx.startService(new Intent(ctx, MsgDeliveryService.class));
	}
	
	public static void startUpdateCoverflow(Context ctx) {
		if (Constants.LOG_DEBUG) AMLog.d(TAG, "startUpdateCoverflow()");
		if (ctx == null) throw new IllegalArgumentException();
		ctx.startService(new Intent(ctx, UpdateCoverflowService.class));
	}
	
	/**
	 * Unlike the start methods, this has no null check, so a null context fails at
	 * getSystemService with a NullPointerException.
	 */
	public static void cancelAppNewVersionNotification(Context ctx) {
		if (Constants.LOG_DEBUG) AMLog.d(TAG, "cancelAppNewVersionNotification()");
		NotificationManager notificationMgr = (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationMgr.cancel(Constants.NOTIFICATION_APP_NEW_VERSION_ID);
	}
	
	public static void cancelMsgDeliveryNotification(Context ctx) {
		if (Constants.LOG_DEBUG) AMLog.d(TAG, "cancelMsgDeliveryNotification()");
		NotificationManager notificationMgr = (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		
		// Message-delivery notifications use consecutive ids starting at
		// NOTIFICATION_MSG_DELIVERY_PLUS_ID. With a stored count of 3 the loop cancels that id and
		// the next two, and a count of 0 cancels nothing.
		int count = getLastMsgDeliveryCount(ctx);
		for (int i = Constants.NOTIFICATION_MSG_DELIVERY_PLUS_ID; i < Constants.NOTIFICATION_MSG_DELIVERY_PLUS_ID + count; i++) {
			notificationMgr.cancel(i);
		}
		// Resetting the count makes a repeated call cancel nothing until a new count is stored.
		setLastMsgDeliveryCount(ctx, 0);
	}

	/**
	 * A stored time of 0, the default for a missing key, is earlier than any current clock value.
	 */
	public synchronized static long getNextUpdateAMTime(Context ctx) {
		if (Constants.LOG_DEBUG) AMLog.d(TAG, "getNextUpdateAMTime()");
		SharedPreferences runningInfo = AMUtility.getRunningInfoPreference(ctx);
		return runningInfo.getLong(Constants.PREFERENCE_NEXT_UPDATE_AM_TIME, 0);
	}

	/**
	 * commit() writes synchronously and returns only after the value is stored. Every setter below
	 * follows the same pattern.
	 */
	public synchronized static void setNextUpdateAMTime(Context ctx, long nextCheckTime) {
		if (Constants.LOG_DEBUG) AMLog.d(TAG, "setNextUpdateAMTime()");
		SharedPreferences runningInfo = AMUtility.getRunningInfoPreference(ctx);
		SharedPreferences.Editor editor = runningInfo.edit();
		editor.putLong(Constants.PREFERENCE_NEXT_UPDATE_AM_TIME, nextCheckTime);
		editor.commit();
	}
	
	public synchronized static long getNextUpdateAppTime(Context ctx) {
		if (Constants.LOG_DEBUG) AMLog.d(TAG, "getNextUpdateAppTime()");
		SharedPreferences runningInfo = AMUtility.getRunningInfoPreference(ctx);
		return runningInfo.getLong(Constants.PREFERENCE_NEXT_UPDATE_APP_TIME, 0);
	}

	public synchronized static void setNextUpdateAppTime(Context ctx, long nextCheckTime) {
		if (Constants.LOG_DEBUG) AMLog.d(TAG, "setNextUpdateAppTime()");
		SharedPreferences runningInfo = AMUtility.getRunningInfoPreference(ctx);
		SharedPreferences.Editor editor = runningInfo.edit();
		editor.putLong(Constants.PREFERENCE_NEXT_UPDATE_APP_TIME, nextCheckTime);
		editor.commit();
	}
	
	public synchronized static long getNextMsgDeliveryTime(Context ctx) {
		if (Constants.LOG_DEBUG) AMLog.d(TAG, "getNextMsgDeliveryTime()");
		SharedPreferences runningInfo = AMUtility.getRunningInfoPreference(ctx);
		return runningInfo.getLong(Constants.PREFERENCE_NEXT_MSG_DELVIERY_TIME, 0);
	}

	public synchronized static void setNextMsgDeliveryTime(Context ctx, long nextCheckTime) {
		if (Constants.LOG_DEBUG) AMLog.d(TAG, "setNextMsgDeliveryTime()");
		SharedPreferences runningInfo = AMUtility.getRunningInfoPreference(ctx);
		SharedPreferences.Editor editor = runningInfo.edit();
		editor.putLong(Constants.PREFERENCE_NEXT_MSG_DELVIERY_TIME, nextCheckTime);
		editor.commit();
	}
	
	/**
	 * The count defaults to 0, so cancelMsgDeliveryNotification cancels nothing before a count has
	 * first been saved.
	 */
	public synchronized static int getLastMsgDeliveryCount(Context ctx) {
		if (Constants.LOG_DEBUG) AMLog.d(TAG, "getLastMsgDeliveryCount()");
		SharedPreferences runningInfo = AMUtility.getRunningInfoPreference(ctx);
		return runningInfo.getInt(Constants.PREFERENCE_LAST_MSG_DELIVERY_COUNT, 0);
	}

	public synchronized static void setLastMsgDeliveryCount(Context ctx, int lastCount) {
		if (Constants.LOG_DEBUG) AMLog.d(TAG, "setLastMsgDeliveryCount()");
		SharedPreferences runningInfo = AMUtility.getRunningInfoPreference(ctx);
		SharedPreferences.Editor editor = runningInfo.edit();
		editor.putInt(Constants.PREFERENCE_LAST_MSG_DELIVERY_COUNT, lastCount);
		editor.commit();
	}
}
