/*
 * Collects device, display, storage and network facts and launches common system screens, all
 * through static methods that look up an Android system service or resource from the Context
 * passed in. Many lookups report absence as null or -1 instead of throwing, and most open helpers
 * catch and log startActivity failures. getIMEI falls back to getWifiMacAddress, and
 * getDisplayDensityPixel builds on getDisplayWidth and getDisplayHeight. The only shared state is
 * the build model and SDK string captured once when the class loads.
 */
package net.renvifen.hamiapps.am.utility;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

public class PlatformUtility {

	private static final String TAG = "PlatformUtility";

	/**
	 * Captured once at class load; Build.VERSION.SDK is the API level as a string, returned
	 * unchanged by getSDKVersion.
	 */
	private static final String sSDKVersion = Build.VERSION.SDK;
	private static final String sDeviceModel = Build.MODEL;

	public static String getLocaleString(Context context) {
		if ( Constants.LOG_DEBUG ) AMLog.d(TAG, "getLocale()");
		return context.getResources().getConfiguration().locale.toString();
	}

	/**
	 * Returns true if any network the connectivity manager lists is CONNECTED, not only the active
	 * one; a missing manager or null list gives false.
	 */
	public static boolean isNetworkAvailable(Context context) {
		if ( Constants.LOG_DEBUG ) AMLog.d(TAG, "isNetworkAvailable()");
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if ( cm == null ) {
			if ( Constants.LOG_WARN ) AMLog.w(TAG, "couldn't get connectivity manager");
		} else {
			NetworkInfo[] info = cm.getAllNetworkInfo();
			if ( info != null ) {
				for ( int i = 0 ; i < info.length ; i++ ) {
					if ( info[i].getState() == NetworkInfo.State.CONNECTED ) {
						if ( Constants.LOG_VERBOSE ) AMLog.v(TAG, "network is available");
						return true;
					}
				}
			}
		}
		if ( Constants.LOG_VERBOSE ) AMLog.v(TAG, "network is not available");
		return false;
	}
	
	/**
	 * True only when the active network is of mobile type and the telephony service reports
	 * roaming; Wi-Fi or no active network gives false.
	 */
	public static boolean isNetworkRoaming(Context context) {
		if ( Constants.LOG_DEBUG ) AMLog.d(TAG, "isNetworkRoaming()");
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if ( cm == null ) {
			if ( Constants.LOG_WARN ) AMLog.w(TAG, "couldn't get connectivity manager");
		} else {
			NetworkInfo info = cm.getActiveNetworkInfo();
			if ( info != null && info.getType() == ConnectivityManager.TYPE_MOBILE ) {
				TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
				if ( tm.isNetworkRoaming() ) {
					if ( Constants.LOG_VERBOSE ) AMLog.v(TAG, "network is roaming");
					return true;
				} else {
					if ( Constants.LOG_VERBOSE ) AMLog.v(TAG, "network is not roaming");
				}
			} else {
				if ( Constants.LOG_VERBOSE ) AMLog.v(TAG, "not using mobile network");
			}
		}
		return false;
	}

	/**
	 * Returns the installed package's versionCode, or -1 when no package by that name exists, so
	 * callers compare against -1 rather than test a boolean.
	 */
	public static int isPackageAlreadyInstalled(Context context, String pkgName) {
		if ( Constants.LOG_DEBUG ) AMLog.d(TAG, "isPackageAlreadyInstalled()");
		int versionCode = -1;
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(pkgName, 0);
			versionCode = info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// do nothing
		}
		return versionCode;
	}

	/**
	 * Scans every launcher-category activity and returns an ACTION_MAIN intent aimed at the first
	 * one in the given package, or null if it has none. FLAG_ACTIVITY_NEW_TASK lets the intent be
	 * started from a Context that is not an activity.
	 */
	public static Intent getLaunchIntentForPackage(Context ctx, String packageName) {
		if ( Constants.LOG_DEBUG ) AMLog.d(TAG, "getLaunchIntentForPackage()");
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		final PackageManager pm = ctx.getPackageManager();
		Intent intentToResolve = new Intent(Intent.ACTION_MAIN, null);
		intentToResolve.addCategory(Intent.CATEGORY_LAUNCHER);
		List<ResolveInfo> apps = pm.queryIntentActivities(intentToResolve, 0);
		for ( ResolveInfo app : apps ) {
			if ( app.activityInfo.packageName.equals(packageName) ) {
				intent.setClassName(packageName, app.activityInfo.name);
				return intent;
			}
		}
		return null;
	}
	
	public static String getIMEI(Context context) {
		if ( Constants.LOG_DEBUG ) AMLog.d(TAG, "getIMEI()");
		String imei = null;
		TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		// Without a telephony service the result stays null; the MAC fallback below is tried only
		// inside this branch.
		if ( tm != null ) {
			imei = tm.getDeviceId();
			// A null device ID or one of fifteen zeros counts as missing and is replaced by the
			// colon-free Wi-Fi MAC, which may itself be null.
			if ( imei == null || imei.equals("000000000000000") ) {
				imei = PlatformUtility.getWifiMacAddress(context);
			}
		}
		return imei;
	}

	public static String getIMSI(Context context) {
		if ( Constants.LOG_DEBUG ) AMLog.d(TAG, "getIMSI()");
		String imsi = null;
		TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		if ( tm != null ) {
			imsi = tm.getSubscriberId();
		}
		return imsi;
	}

	/**
	 * Free bytes on the data partition as available blocks times block size, both long, so 1,000
	 * blocks of 4096 bytes give 4,096,000.
	 */
	public static long getAvailableInternalMemory() {
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		return availableBlocks * blockSize;
	}

	/**
	 * Same block arithmetic as getAvailableInternalMemory, applied to the external storage
	 * directory.
	 */
	public static long getAvailabeExternalStorageSize() {
		File path = Environment.getExternalStorageDirectory();
		StatFs stat = new StatFs(path.getPath());
		long block_size = stat.getBlockSize();
		long available_blocks = stat.getAvailableBlocks();
		return available_blocks * block_size;
	}
	
	/**
	 * Returns the longer side of the default display, so the value does not change with
	 * orientation; an 800x480 landscape screen gives 800.
	 */
	public static int getDisplayHeight(Context context) {
		if ( Constants.LOG_DEBUG ) AMLog.d(TAG, "getDisplayHeight()");
		WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		int w = display.getWidth();
		int h = display.getHeight();
		return h >= w ? h : w;
	}

	/**
	 * Returns the shorter side, the counterpart of getDisplayHeight; 800x480 in either orientation
	 * gives 480.
	 */
	public static int getDisplayWidth(Context context) {
		if ( Constants.LOG_DEBUG ) AMLog.d(TAG, "getDisplayWidth()");
		WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		int w = display.getWidth();
		int h = display.getHeight();
		return w <= h ? w : h;
	}
	
	public static void openDialer(Context context, String phoneNumber) {
        if ( Constants.LOG_DEBUG ) AMLog.d(TAG, "openDialer()");
        // ACTION_DIAL only opens the dialer with the number filled in and places no call; failures
        // such as no handling activity are logged and swallowed.
        Intent dial = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber));
        try {
            context.startActivity(dial);
        } catch (Exception e) {
            if ( Constants.LOG_DEBUG ) AMLog.d(TAG, e.toString());
        }
    }

    public static void openBrowser(Context context, String url) {
    	if (Constants.LOG_DEBUG )AMLog.d(TAG, "openBrowser()");
    	Uri uri = Uri.parse(url);
    	Intent it = new Intent(Intent.ACTION_VIEW, uri);
    	// NEW_TASK lets the browser be launched from a Context that is not an activity.
    	it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	try {
    		context.startActivity(it);
    	} catch (Exception e) {
    		if (Constants.LOG_ERROR )AMLog.e(TAG, e.toString());
    	}
    }

    public static void openEmailClient(Context context, String to, String chooserTitle) {
    	if (Constants.LOG_DEBUG )AMLog.d(TAG, "openEmailClient()");
    	Intent it = new Intent(Intent.ACTION_SEND);
    	String[] tos = { to };
    	it.putExtra(Intent.EXTRA_EMAIL, tos);
    	// The rfc822 type limits the chooser to apps that handle mail messages, and the recipient
    	// goes in as a one-element array because EXTRA_EMAIL takes a String array.
    	it.setType("message/rfc822");
    	try {
    		context.startActivity(Intent.createChooser(it, chooserTitle));
    	} catch (Exception e) {
    		if (Constants.LOG_ERROR )AMLog.e(TAG, e.toString());
    	}
    }
    
    public static void openSMSClient(Context context, String to) {
    	if (Constants.LOG_DEBUG) AMLog.d(TAG, "openSMSClient()");
    	// The smsto: scheme with ACTION_SENDTO opens a messaging app addressed to the given
    	// recipient.
    	Uri uri = Uri.parse("smsto:" + to);
    	Intent it = new Intent(Intent.ACTION_SENDTO, uri);
		try {
			context.startActivity(it);
		} catch (Exception e) {
			if (Constants.LOG_ERROR )AMLog.e(TAG, e.toString());
		}
    }
    
    public static String getDeviceModel() {
    	if ( Constants.LOG_DEBUG ) AMLog.d(TAG, "getDeviceModel()");
    	return sDeviceModel;
    }
    
    public static String getSDKVersion() {
    	if ( Constants.LOG_DEBUG ) AMLog.d(TAG, "getSDKVersion()");
    	return sSDKVersion;
    }
    
    public static boolean isAllowInstallNonMarketApps(Context context) {
        if ( Constants.LOG_DEBUG ) AMLog.d(TAG, "isAllowInstallNonMarketApps()");
        // A missing setting reads as the default 0, which counts as not allowed.
        int result = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS, 0);
        return result != 0;
    }

    public static void openApplicationSettings(Context context) {
    	if ( Constants.LOG_DEBUG ) AMLog.d(TAG, "openApplicationSettings()");
    	Intent intent = new Intent();
    	// From Ice Cream Sandwich on the security settings screen is opened, before it the
    	// application settings screen. There is no try/catch here, so a startActivity exception
    	// reaches the caller.
    	if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ) {
    		intent.setAction(Settings.ACTION_SECURITY_SETTINGS);
    	} else {
    		intent.setAction(Settings.ACTION_APPLICATION_SETTINGS);
    	}
    	context.startActivity(intent);
    }
    
    /**
     * Returns the system shared library names, sorted and joined with ",".
     */
    public static String getSystemSharedLibraryNames(Context context) {
    	// Null entries sort first under the comparator and are then skipped, so they never reach
    	// the result; an empty array yields an empty string.
    	if ( Constants.LOG_DEBUG ) AMLog.d(TAG, "getSystemSharedLibraryNames()");
    	PackageManager pm = context.getPackageManager();
    	String[] slns = pm.getSystemSharedLibraryNames();
    	List<String> list = new ArrayList<String>();
    	for ( int i = 0 ; i < slns.length ; i++ ) {
    		list.add(slns[i]);
    	}
    	Collections.sort(list, new Comparator<String>() {
			public int compare(String o1, String o2) {
				return o1 == o2 ? 0
							: o1 == null ? -1
							: o2 == null ? 1
							: o1.compareTo(o2);
			}
		});
    	StringBuilder sharedLibraryNames = new StringBuilder();
    	for ( int i = 0 ; i < list.size() ; i++ ) {
    		String sln = list.get(i);
    		if ( sln != null ) {
    			sharedLibraryNames.append(sln);
    			sharedLibraryNames.append(",");
    		}
    	}
    	if ( sharedLibraryNames.length() > 1 ) {
    		sharedLibraryNames.deleteCharAt(sharedLibraryNames.length()-1);
    	}
    	return sharedLibraryNames.toString();
    }

    public static int getTouchScreenType(Context context) {
    	if ( Constants.LOG_DEBUG ) AMLog.d(TAG, "getTouchScreenType()");
    	ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
    	ConfigurationInfo ci = am.getDeviceConfigurationInfo();
    	// -1 signals that the activity manager returned no configuration info; getKeyboardType and
    	// getNavigationType follow the same rule.
    	return ci != null ? ci.reqTouchScreen : -1;
    }
    
    public static int getKeyboardType(Context context) {
    	if ( Constants.LOG_DEBUG ) AMLog.d(TAG, "getKeyboardType()");
    	ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
    	ConfigurationInfo ci = am.getDeviceConfigurationInfo();
    	return ci != null ? ci.reqKeyboardType : -1;
    }
    
    public static int getNavigationType(Context context) {
    	if ( Constants.LOG_DEBUG ) AMLog.d(TAG, "getNavigationType()");
    	ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
    	ConfigurationInfo ci = am.getDeviceConfigurationInfo();
    	return ci != null ? ci.reqNavigation : -1;
    }
    
    public static String getWifiMacAddress(Context context) {
    	if ( Constants.LOG_DEBUG ) AMLog.d(TAG, "getWifiMacAddress()");
    	WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
    	if ( wm != null ) {
    		WifiInfo wi = wm.getConnectionInfo();
    		// No WifiManager, no connection info or no MAC each give null.
    		if ( wi == null ) {
    			return null;
    		}
    		String macAddress = wi.getMacAddress();
        	if ( macAddress != null ) {
        		// Colons are stripped and letters lowercased, so AB:CD:EF becomes abcdef, the form
        		// getIMEI uses as its fallback.
        		String wifiMacAddress = macAddress.replace(":", "").toLowerCase();
        		if ( Constants.LOG_VERBOSE ) AMLog.v(TAG, "wifi mac address = " + wifiMacAddress);
    			return wifiMacAddress;
    		}
    	}
    	return null;
    }
    
    public static String getSerialNumber() {
    	if ( Constants.LOG_DEBUG ) AMLog.d(TAG, "getSerialNumber()");
    	String serial = null;
    	try {
    		// android.os.SystemProperties is reached by reflection; get is static, so the Class
    		// object passed as receiver is ignored. Any failure, including a missing class or
    		// method, leaves the result null.
    		Class<?> c = Class.forName("android.os.SystemProperties");
    		Method get = c.getMethod("get", String.class);
    		serial = (String)get.invoke(c, "ro.serialno");
    	} catch ( Exception e ) {
    		// do nothing
    	}
    	return serial;
    }
    
    public static String getAndroidId(Context context) {
    	if ( Constants.LOG_DEBUG ) AMLog.d(TAG, "getAndroidId()");
    	String android_id = null;
    	try {
    		// Any exception from the settings lookup is swallowed and yields null.
    		android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    	} catch ( Exception e ) {
    		// do nothing
    	}
    	return android_id;
    }
    
    public static String getGoogleAccount(Context context) {
    	if ( Constants.LOG_DEBUG ) AMLog.d(TAG, "getGoogleAccount()");
    	String google_account = null;
    	AccountManager am = AccountManager.get(context);
    	// Only the first account of type com.google is used; no such account gives null.
    	Account[] googleaccounts = am.getAccountsByType("com.google");
    	if ( googleaccounts.length != 0 ) {
    		Account account = googleaccounts[0];
    		google_account = account.name;
    	}
    	return google_account;
    }

    public static String getUUID() {
    	if ( Constants.LOG_DEBUG ) AMLog.d(TAG, "getUUID()");
    	// A new random UUID on every call, so it is stable only if the caller stores it.
    	return UUID.randomUUID().toString();
    }

    public static int getDensityDpi(Context context) {
    	if ( Constants.LOG_DEBUG ) AMLog.d(TAG, "getDensityDpi()");
    	return context.getResources().getDisplayMetrics().densityDpi;
    }
    
    public static String getDisplayDensityPixel(Context context) {
    	if ( Constants.LOG_DEBUG ) AMLog.d(TAG, "getDisplayDensityPixel()");
        float scale = context.getResources().getDisplayMetrics().density;
        // Converts the short and long display sides to density-independent units, rounding half
        // up: 480x800 at density 1.5 gives 320*533.
        return (int) ((getDisplayWidth(context) / scale) + 0.5f)
        		+ "*" + (int) ((getDisplayHeight(context) / scale) + 0.5f);
    }
    
    public static int getDensityWidth(Context context) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
	    DisplayMetrics metrics = new DisplayMetrics();
	    wm.getDefaultDisplay().getMetrics(metrics);
	    
        int width = 72;
        // Maps display density to 36 for low, 48 for medium and 72 for high, extra-high and any
        // other value; the initial 72 is always overwritten by the switch.
        switch (metrics.densityDpi) {
            case DisplayMetrics.DENSITY_LOW:    width = 36; break;
            case DisplayMetrics.DENSITY_MEDIUM: width = 48; break;
            case DisplayMetrics.DENSITY_HIGH:
            case DisplayMetrics.DENSITY_XHIGH:
            default:                            width = 72; break;
	    }
		return width;
	}

    /**
     * Total size of the data partition as block count times block size, the counterpart of
     * getAvailableInternalMemory.
     */
    public static long getTotalInternalMemory() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long totalBlocks = stat.getBlockCount();
        return totalBlocks * blockSize;
    }
}
