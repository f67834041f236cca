/*
 * Reads and writes the app's settings and runtime state through static helpers that each take a
 * Context. Boolean switches come from the default shared preferences, each with its own default.
 * The PIN, update info, cover info, message delivery info and showcase view id live in the store
 * returned by AMUtility.getRunningInfoPreference. The PIN is kept encrypted with DESEncryption,
 * and a plain value under the older key is moved to the encrypted key the first time the PIN is
 * read or set. Every synchronized method shares the class lock, so those reads and writes do not
 * interleave with each other.
 */
package net.renvifen.hamiapps.am.utility;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;

import net.renvifen.hamiapps.am.R;
import net.renvifen.hamiapps.am.WidgetProvider;
import net.renvifen.hamiapps.am.WidgetSmallProvider;

public class SettingsUtility {
	
	private static final String TAG = "SettingUtility";
	
	/**
	 * Returns true when the key was never stored. Each boolean getter here returns false only when
	 * no preferences object is available.
	 */
	public static boolean isUpdateNotify (Context context) {
		if (Constants.LOG_DEBUG) { AMLog.d(TAG, "isUpdateNotify()"); }
		
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		
		if (settings == null) {
			return false;
		} else {
			return settings.getBoolean("update_notify_preference", true);
		}		
	}
	
	public static boolean isRecordCache (Context context) {
		if (Constants.LOG_DEBUG) { AMLog.d(TAG, "isRecordCache()"); }
		
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
				
		if (settings == null) { 
			return false;
		} else {
			return settings.getBoolean("record_cache_preference", true);
		}
	}
	
	/**
	 * Defaults to false, so the PIN lock stays off until it is switched on.
	 */
	public static boolean isPINLock (Context context) {
		if (Constants.LOG_DEBUG) { AMLog.d(TAG, "isPINLock()"); }
		
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
				
		if (settings == null) { 
			return false;
		} else {
			return settings.getBoolean("use_pin_preference", false);
		}
	}
	
	/**
	 * When no value is stored, builds a default that marks every item of content_filtering_items
	 * as enabled. It writes one "1" per item joined by commas, so three items give "1,1,1" and an
	 * empty array gives an empty string.
	 */
	public synchronized static String getContentFilteringCategory(Context context) {
		if (Constants.LOG_DEBUG) { AMLog.d(TAG, "getContentFilteringCategory()"); }
		
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		StringBuilder defVal = new StringBuilder();
		// The count is read from the resource array on each call, so adding items there lengthens
		// the default.
		int size = context.getResources().getStringArray(R.array.content_filtering_items).length;
		for (int i=0; i<size; i++)
		{
			defVal.append("1");
			// Leaves out the comma after the last item, so the string splits back into exactly
			// size entries.
			if (i+1 != size)
			{
				defVal.append(",");
			}
		}
		return settings.getString(Constants.PREFERENCE_SETTINGS_CONTENT_FILTERING_CATEGORY, defVal.toString());
	}
	
	/**
	 * Stores the comma-separated flags as given, without checking their count or values.
	 * contentFilteringIndex later counts only entries equal to "1" as enabled.
	 */
	public synchronized static void setContentFilteringCategory (Context context, String categoryStr) {
		if (Constants.LOG_DEBUG) { AMLog.d(TAG, "setLockPIN()"); }
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		Editor editor = preferences.edit();
		editor.putString(Constants.PREFERENCE_SETTINGS_CONTENT_FILTERING_CATEGORY, categoryStr);
		editor.commit();
	}
	
	//Index of the last enabled category, or 4 if none is enabled
	public static int contentFilteringIndex(Context context) {
		int result = 4;
		String ss = getContentFilteringCategory(context);
		if (ss != null) {
			String[] s = ss.split(",");
			// Scans from the end, so the first match is the highest enabled index. For example,
			// "1,0,1,0" splits into four entries and yields 2, "0,0" never matches and keeps 4,
			// and the all-enabled default of n items yields n-1.
			for (int i=s.length-1; i>=0; i--)
			{
				if (s[i].equals("1"))
				{
					result = i;
					break;
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Returns the decrypted PIN from the newer key. A value still under the older key is plain
	 * text, so it is encrypted into the newer key and removed from the older one before the read.
	 * After the first call, only the encrypted form remains.
	 */
	public synchronized static String getLockPIN(Context context) {
		if (Constants.LOG_DEBUG) { AMLog.d(TAG, "getLockPIN()"); }
		SharedPreferences preference = AMUtility.getRunningInfoPreference(context);
		String plainPin = preference.getString(Constants.PREFERENCE_SETTINGS_LOCK_PIN, null);
		
		if (plainPin != null)
		{
			Editor editor = preference.edit();
			editor.remove(Constants.PREFERENCE_SETTINGS_LOCK_PIN);
			editor.putString(Constants.PREFERENCE_SETTINGS_LOCK_NEW_PIN, DESEncryption.encrypt(plainPin));
			editor.commit();
		}
		
		// Reads after the commit, so a just-migrated PIN is returned. When neither key holds a
		// value, null is passed to decrypt.
		return DESEncryption.decrypt(preference.getString(Constants.PREFERENCE_SETTINGS_LOCK_NEW_PIN, null));
	}
	
	/**
	 * Removes any plain value under the older key first, so a later getLockPIN cannot migrate it
	 * over the new PIN. Then it writes the encrypted password to the newer key.
	 */
	public synchronized static void setLockPIN(Context context, String password) {
		if (Constants.LOG_DEBUG) { AMLog.d(TAG, "setLockPIN()"); }
		SharedPreferences preference = AMUtility.getRunningInfoPreference(context);
		String plainPin = preference.getString(Constants.PREFERENCE_SETTINGS_LOCK_PIN, null);
		
		if (plainPin != null)
		{
			Editor editor = preference.edit();
			editor.remove(Constants.PREFERENCE_SETTINGS_LOCK_PIN);
			editor.commit();
		}
		Editor editor = preference.edit();
		
		editor.putString(Constants.PREFERENCE_SETTINGS_LOCK_NEW_PIN, DESEncryption.encrypt(password));
		editor.commit();
	}
	
	/**
	 * The update, cover and message delivery info values are plain strings here, and each getter
	 * returns null until its setter has stored something.
	 */
	public synchronized static String getUpdateAppsInfo(Context context) {
		if (Constants.LOG_DEBUG) { AMLog.d(TAG, "getUpdateAppsInfo()"); }
		SharedPreferences preference = AMUtility.getRunningInfoPreference(context);
		return preference.getString(Constants.PREFERENCE_UPDATE_APPS_INFO, null);
	}
	
	public synchronized static void setUpdateAppsInfo(Context context, String appsInfo) {
		if (Constants.LOG_DEBUG) { AMLog.d(TAG, "setUpdateAppsInfo()"); }
		SharedPreferences preference = AMUtility.getRunningInfoPreference(context);
		Editor editor = preference.edit();
		editor.putString(Constants.PREFERENCE_UPDATE_APPS_INFO, appsInfo);
		editor.commit();
	}
	
	public static boolean isMsgDelivery (Context context) {
		if (Constants.LOG_DEBUG) { AMLog.d(TAG, "isMsgDelivery()"); }
		
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		
		if (settings == null) {
			return false;
		} else {
			return settings.getBoolean("msg_delivery_preference", true);
		}
	}
	
	public synchronized static String getUpdateCoversInfo(Context context) {
		if (Constants.LOG_DEBUG) { AMLog.d(TAG, "getUpdateCoversInfo()"); }
		SharedPreferences preference = AMUtility.getRunningInfoPreference(context);
		return preference.getString(Constants.PREFERENCE_UPDATE_COVERFLOW_INFO, null);
	}
	
	public synchronized static void setUpdateCoversInfo(Context context, String coversInfo) {
		if (Constants.LOG_DEBUG) { AMLog.d(TAG, "setUpdateCoversInfo()"); }
		SharedPreferences preference = AMUtility.getRunningInfoPreference(context);
		Editor editor = preference.edit();
		editor.putString(Constants.PREFERENCE_UPDATE_COVERFLOW_INFO, coversInfo);
		editor.commit();
	}
	
	/**
	 * Returns true when at least one instance of WidgetProvider is placed, judged by the ids
	 * AppWidgetManager reports for that provider. isWidgetSmallActive does the same for
	 * WidgetSmallProvider.
	 */
	public synchronized static boolean isWidgetActive(Context context) {
		boolean active = false;
		if (Constants.LOG_DEBUG) { AMLog.d(TAG, "isWidgetActive()"); }
		AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
		ComponentName name = new ComponentName(context, WidgetProvider.class);
		int[] appWidgetIds = widgetManager.getAppWidgetIds(name);
		if (appWidgetIds.length > 0) {
			active = true;
		}
		return active;
	}
	
	/**
	 * Off by default, unlike the update and message delivery switches.
	 */
	public static boolean isPurchaseReconfirm (Context context) {
		if (Constants.LOG_DEBUG) { AMLog.d(TAG, "isPurchaseReconfirm()"); }
		
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		
		if (settings == null) {
			return false;
		} else {
			return settings.getBoolean("purchase_reconfirm_preference", false);
		}
	}
	
	/**
	 * Returns 1 when no id has been stored yet.
	 */
	public synchronized static int getShowcaseViewId(Context context) {
		if (Constants.LOG_DEBUG) { AMLog.d(TAG, "getShowcaseViewId()"); }
		
		SharedPreferences preference = AMUtility.getRunningInfoPreference(context);
		return preference.getInt(Constants.PREFERENCE_SHOWCASE_VIEW_ID, 1);
	}
	
	public synchronized static void setShowcaseViewId(Context context, int viewId) {
		if (Constants.LOG_DEBUG) { AMLog.d(TAG, "setShowcaseViewId()"); }
		
		SharedPreferences preference = AMUtility.getRunningInfoPreference(context);
		Editor editor = preference.edit();
		editor.putInt(Constants.PREFERENCE_SHOWCASE_VIEW_ID, viewId); 
		editor.commit();
	}
	
	public synchronized static String getMsgDeliveryInfo(Context context) {
		if (Constants.LOG_DEBUG) { AMLog.d(TAG, "getMsgDeliveryInfo()"); }
		SharedPreferences preference = AMUtility.getRunningInfoPreference(context);
		return preference.getString(Constants.PREFERENCE_MSG_DELIVERY_INFO, null);
	}
	
	public synchronized static void setMsgDeliveryInfo(Context context, String msgInfo) {
		if (Constants.LOG_DEBUG) { AMLog.d(TAG, "setMsgDeliveryInfo()"); }
		SharedPreferences preference = AMUtility.getRunningInfoPreference(context);
		Editor editor = preference.edit();
		editor.putString(Constants.PREFERENCE_MSG_DELIVERY_INFO, msgInfo);
		editor.commit();
	}
	
	public synchronized static boolean isWidgetSmallActive(Context context) {
		boolean active = false;
		if (Constants.LOG_DEBUG) { AMLog.d(TAG, "isWidgetSmallActive()"); }
		AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
		ComponentName name = new ComponentName(context, WidgetSmallProvider.class);
		int[] appWidgetIds = widgetManager.getAppWidgetIds(name);
		if (appWidgetIds.length > 0) {
			active = true;
		}
		return active;
	}
}
