/*
 * Connects the app manager to Android's package, download and activity services. A cached list of
 * store apps sits behind the Package content provider: updatePackages replaces that list and
 * getPackages reads it back. Callers then mark a list of AppInfo entries in place with
 * queryDownloadingPackages (downloaded = 1) and queryDownloadedPackages (downloaded = 2 plus a
 * content URI). get3thPartyApplications returns installed apps that are absent from that list.
 * Install-location answers come from each package's compiled manifest, and the current user id
 * lives in shared preferences.
 */
package net.renvifen.hamiapps.am.pm;

import android.app.ActivityManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

import net.renvifen.hamiapps.am.download.Download;
import net.renvifen.hamiapps.am.update.UpdateAppResponse.AppInfo;
import net.renvifen.hamiapps.am.user.UserInfo;
import net.renvifen.hamiapps.am.user.UserUtility;
import net.renvifen.hamiapps.am.utility.AMLog;
import net.renvifen.hamiapps.am.utility.AMUtility;
import net.renvifen.hamiapps.am.utility.PlatformUtility;

public class PackageManagerUtility {

    private static final String TAG = PackageManagerUtility.class.getSimpleName();

    /**
     * Values of the manifest installLocation attribute as getInstallLocation maps them.
     */
    private static final int auto = 0;
    private static final int internalOnly = 1;
    private static final int preferExternal = 2;

    /**
     * Returns null unless packageName is non-empty and a stored user passes UserUtility.checkValid
     * with a non-empty id. Otherwise the parameters are appended in a fixed order. For a 480x800
     * display and package com.foo, the result ends with
     * ?resolution=480x800&IMEI=...&userId=...&packageName=com.foo.
     */
    public static String getApkUrl(Context context, String packageName) {
        if (Constants.LOG_DEBUG) {
            AMLog.d(TAG, "getApkUrl()");
        }

        String result = null;

        if (packageName != null && packageName.length() > 0) {
            UserInfo userInfo = UserUtility.getUserInfo(context);
            if (userInfo != null && UserUtility.checkValid(context, userInfo)) {
                if (userInfo.mId != null && userInfo.mId.length() > 0) {
                    String userId = userInfo.mId;

                    result = Constants.PM_DOWNLOAD_APK_URL
                            + "?resolution=" + PlatformUtility.getDisplayWidth(context) + "x" + PlatformUtility.getDisplayHeight(context)
                            + "&IMEI=" + PlatformUtility.getIMEI(context)
                            + "&userId=" + userId
                            + "&packageName=" + packageName;
                }
            }
        }

        return result;
    }

    /**
     * Copies only the five stored columns into new AppInfo objects, and every other field keeps
     * its default. A null cursor gives an empty list, never null.
     */
    public static ArrayList<AppInfo> getPackages(Context context) {
        ArrayList<AppInfo> appInfos = new ArrayList<AppInfo>();

        Uri uri = Package.CONTENT_URI;

        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                AppInfo appInfo = new AppInfo();

                appInfo.mProductId = cursor.getString(cursor.getColumnIndex("product_id"));
                appInfo.mTitle = cursor.getString(cursor.getColumnIndex("title"));
                appInfo.mPackageName = cursor.getString(cursor.getColumnIndex("package_name"));
                appInfo.mVersion = cursor.getInt(cursor.getColumnIndex("version"));
                appInfo.mLogTime = cursor.getString(cursor.getColumnIndex("log_time"));

                appInfos.add(appInfo);
            }

            cursor.close();
        }

        return appInfos;
    }

    /**
     * Deletes every cached row, removes duplicate package names from the caller's list in place,
     * then inserts one row per remaining entry. The class-level lock keeps this from interleaving
     * with the other synchronized methods, and the nested deletePackages call reenters that same
     * lock.
     */
    public static synchronized void updatePackages(Context context, ArrayList<AppInfo> appInfos) {
        deletePackages(context);        // clear old packages

        // Walking backward lets remove(i) run without shifting the indexes still to be checked,
        // and comparing only with lower indexes keeps the first occurrence. Example: [a, b, a]
        // matches at i = 2, j = 0, so index 2 goes, leaving [a, b]. Earlier entries need a
        // non-null package name because equals is called on them.
        for (int i = appInfos.size()-1; i >= 0; i--) {
            String duplicate = appInfos.get(i).mPackageName;
            for (int j = 0; j < i; j++) {
                if (appInfos.get(j).mPackageName.equals(duplicate)) {
                    appInfos.remove(i);
                    break;
                }
            }
        }

        for (AppInfo appInfo : appInfos) {
            ContentValues values = new ContentValues();
            values.put("product_id", appInfo.mProductId);
            values.put("title", appInfo.mTitle);
            values.put("package_name", appInfo.mPackageName);
            values.put("version", appInfo.mVersion);
            values.put("log_time", appInfo.mLogTime);

            context.getContentResolver().insert(Package.CONTENT_URI, values);
        }
    }

    public static synchronized void deletePackages(Context context) {
        context.getContentResolver().delete(Package.CONTENT_URI, null, null);
    }

    /**
     * Null until setNowUserId has stored a value.
     */
    public static synchronized String getNowUserId(Context context) {
        SharedPreferences pref = AMUtility.getRunningInfoPreference(context);
        return pref.getString(Constants.PREFERENCE_PACKAGE_NOW_USER_ID, null);
    }

    public static synchronized void setNowUserId(Context context, String nowUserId) {
        SharedPreferences pref = AMUtility.getRunningInfoPreference(context);

        SharedPreferences.Editor prefEditor = pref.edit();
        prefEditor.putString(Constants.PREFERENCE_PACKAGE_NOW_USER_ID, nowUserId);

        // commit writes synchronously, so a following getNowUserId sees the new value; its boolean
        // result is ignored.
        prefEditor.commit();
    }

    /**
     * Matches each running download's title against entry package names, ignoring case, and
     * changes every match, not just the first. Only entries with canUpdate get selected cleared
     * and downloaded set to 1. The current downloaded value is not checked, so calling this after
     * queryDownloadedPackages turns a 2 back into 1.
     */
    public static void queryDownloadingPackages(Context context, ArrayList<AppInfo> aAppInfos) {
        // Downloads with a status between 100 and 199 are still running
        String WHERE_RUNNING = "(status >= '100') AND (status <= '199') AND (visibility IS NULL OR visibility == '0' OR visibility == '1')";
        String[] WHERE_RUNNING_PROJECTION = { "_id", "title", "current_bytes", "total_bytes" };
        Cursor c = context.getContentResolver().query(Download.CONTENT_URI, WHERE_RUNNING_PROJECTION, WHERE_RUNNING, null,
                "_id");

        if (c == null) {
            return;
        }

        // On an empty cursor moveToFirst fails and isAfterLast is already true, so the loop never
        // runs.
        c.moveToFirst();
        while (!c.isAfterLast()) {
            String packageName = c.getString(c.getColumnIndex("title"));

            for (AppInfo appInfo : aAppInfos) {
                if (appInfo.mPackageName != null && appInfo.mPackageName.equalsIgnoreCase(packageName)) {
                    if (appInfo.canUpdate) {
                        appInfo.selected = false;
                        appInfo.downloaded = 1;
                    }
                }
            }

            c.moveToNext();
        }
        c.close();
    }

    /**
     * Rows come newest first (_id DESC), and an entry already at downloaded == 2 or already
     * holding an openUrl is skipped. Each entry therefore keeps the newest non-error download
     * whose title matches its package name, ignoring case. Entries without canUpdate are passed
     * over, and the search moves on to the next entry.
     */
    public static void queryDownloadedPackages(Context context, ArrayList<AppInfo> aAppInfos) {
        // Downloads with a status of 200 and above are finished
        String WHERE_COMPLETED = "(status >= '200') AND (visibility == '0' OR visibility == '1')";
        String[] WHERE_COMPLETED_PROJECTION = { "_id", "title", "status" };
        Cursor c = context.getContentResolver().query(Download.CONTENT_URI, WHERE_COMPLETED_PROJECTION, WHERE_COMPLETED, null,
                "_id DESC");

        if (c == null) {
            return;
        }

        c.moveToFirst();
        while (!c.isAfterLast()) {
            int rowId = c.getInt(c.getColumnIndex("_id"));
            String packageName = c.getString(c.getColumnIndex("title"));
            int statusCode = c.getInt(c.getColumnIndex("status"));

            if (!Download.isStatusError(statusCode)) {
                // For example, row 42 gives Download.CONTENT_URI followed by /42, which becomes
                // the entry's openUrl.
                Uri contentUri = Uri.parse(Download.CONTENT_URI + "/" + rowId);

                // only the first matching entry gets this download
                for (AppInfo appInfo : aAppInfos) {
                    if (appInfo.mPackageName != null && appInfo.mPackageName.equalsIgnoreCase(packageName)) {
                        if (appInfo.downloaded != 2 && appInfo.openUrl == null) {
                            if (appInfo.canUpdate) {
                                appInfo.downloaded = 2;
                                appInfo.openUrl = contentUri;
                                break;
                            }
                        }
                    }
                }
            }

            c.moveToNext();
        }
        c.close();
    }

    /**
     * Returns a new list of installed packages that pass the flag check and are not already named
     * in aAppInfos (exact, case-sensitive match); aAppInfos itself is left unchanged.
     * packageSizeHash must not be null, because it is queried for each package. Each new entry has
     * no product id and has isHamiApp set to false.
     */
    public static ArrayList<AppInfo> get3thPartyApplications(Context context, ArrayList<AppInfo> aAppInfos, HashMap<String, Long> packageSizeHash) {
        PackageManager pkgManager = context.getPackageManager();
        List<PackageInfo> packages = pkgManager.getInstalledPackages(0);
        int packagesSize = packages.size();
        ArrayList<AppInfo> packageList = new ArrayList<AppInfo>();

        for (int i = 0; i < packagesSize; i++) {
            PackageInfo pkg = packages.get(i);

            // skip system apps
            if ((pkg.applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 1
                    || (pkg.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 1) {
                continue;
            }

            boolean alreadyExisted = false;
            for (AppInfo appInfo : aAppInfos) {
                if (appInfo.mPackageName != null && appInfo.mPackageName.equals(pkg.packageName)) {
                    alreadyExisted = true;
                    break;
                }
            }

            if (alreadyExisted) {
                continue;
            }

            AppInfo appInfo = new AppInfo();

            appInfo.mProductId = null;
            appInfo.mTitle = pkg.applicationInfo.loadLabel(context.getPackageManager()).toString();
            appInfo.mPackageName = pkg.packageName;
            appInfo.mVersion = pkg.versionCode;
            appInfo.mIcon = AMUtility.drawableToBitmap(pkg.applicationInfo.loadIcon(context.getPackageManager()));
            appInfo.mVersionName = pkg.versionName;
            appInfo.isHamiApp = false;
            try {
                // A size from packageSizeHash wins; otherwise the APK file length is used, which
                // File.length reports as 0 for an unreadable file. Any exception leaves mSize and
                // mLastModify at their defaults, and the entry is still added.
                if (packageSizeHash.get(appInfo.mPackageName) != null) {
                    appInfo.mSize = packageSizeHash.get(appInfo.mPackageName);
                } else {
                    appInfo.mSize = new File(pkg.applicationInfo.publicSourceDir).length();
                }
                appInfo.mLastModify = new File(pkg.applicationInfo.publicSourceDir).lastModified();
            } catch (Exception e) {}
            if ((pkg.applicationInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0) {
                appInfo.inSDCard = true;
            }

            appInfo.installLocation = getInstallLocation(context, pkg.packageName);

            packageList.add(appInfo);
        }

        return packageList;
    }

    /**
     * The result starts at internalOnly (1) and stays there in several cases: the platform
     * predates FROYO, external storage is not mounted, the attribute is missing, or an exception
     * stops parsing before a value is read. Example: installLocation 2 in the manifest yields
     * preferExternal, while a value such as 5 matches no case and leaves 1.
     */
    public static int getInstallLocation(Context context, String packageName) {
        int installLocation = internalOnly;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                XmlResourceParser parser = null;
                try {
                    Context packageContext = context.createPackageContext(packageName, 0);
                    parser = packageContext.getAssets().openXmlResourceParser("AndroidManifest.xml");

                    for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.nextToken()) {
                        switch (eventType) {
                            case XmlPullParser.START_TAG:
                                // The manifest element is the document root, so its attributes
                                // come from the first start tag. The next start tag, whatever it
                                // is, ends parsing with the value found.
                                if (parser.getName().matches("manifest")) {
                                    for (int i = 0; i < parser.getAttributeCount(); i++) {
                                        if (parser.getAttributeName(i).matches("installLocation")) {
                                            String value = parser.getAttributeValue(i);
                                            // A non-integer value throws NumberFormatException,
                                            // which is caught below and returns the value held
                                            // before this parse.
                                            switch (Integer.parseInt(value)) {
                                                case auto:
                                                    installLocation = auto;
                                                    break;
                                                case internalOnly:
                                                    installLocation = internalOnly;
                                                    break;
                                                case preferExternal:
                                                    installLocation = preferExternal;
                                                    break;
                                            }

                                            break;
                                        }
                                    }
                                } else {
                                    return installLocation;
                                }

                                break;
                        }
                    }
                } catch (Exception e) {
                    return installLocation;
                } finally {
                    // Closed on every return, so no parser is left holding the package's assets.
                    if (parser != null) {
                        parser.close();
                    }
                }
            } else {
                return installLocation;
            }
        }

        return installLocation;
    }

    /**
     * True only when the package is installed, has FLAG_EXTERNAL_STORAGE set, and its manifest
     * location is not internalOnly. An unknown package leaves packageInfo null and gives false.
     * Example: an app on SD card declaring preferExternal gives true, while declaring internalOnly
     * gives false.
     */
    public static boolean newAppPreferExternal(Context context, String packageName) {
        boolean newAppPrefExternal = true;

        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
        }

        if (packageInfo == null || (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) == 0
                || getInstallLocation(context, packageName) == internalOnly) {
            newAppPrefExternal = false;
        }

        return newAppPrefExternal;
    }

    /**
     * One package name per recent task, up to Constants.MAX_RECENT_TASK, in the order
     * ActivityManager returns them. A package that owns several tasks appears several times.
     */
    public static ArrayList<String> getRecentTasks(Context context) {
        ArrayList<String> recentTasks = new ArrayList<String>();

        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RecentTaskInfo> rti = am.getRecentTasks(Constants.MAX_RECENT_TASK, 0);

        for (ActivityManager.RecentTaskInfo ti : rti) {
            // Copying the base intent keeps the task's own intent untouched, and when origActivity
            // is set its package is used instead.
            Intent intent = new Intent(ti.baseIntent);
            if (ti.origActivity != null) {
                intent.setComponent(ti.origActivity);
            }

            recentTasks.add(intent.getComponent().getPackageName());
        }

        return recentTasks;
    }

}
