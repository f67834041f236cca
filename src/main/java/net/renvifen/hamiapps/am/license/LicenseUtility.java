package net.renvifen.hamiapps.am.license;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;

import net.renvifen.hamiapps.am.DataChecker;
import net.renvifen.hamiapps.am.utility.AMLog;
import net.renvifen.hamiapps.am.utility.AMUtility;
import net.renvifen.hamiapps.am.utility.MiscUtility;

/**
 * Static helpers over the License content provider and the stored next-check time.
 */
public class LicenseUtility {
    
    private static final String TAG = "LicenseUtility";
    
    /**
     * Returns only rows whose data carries a valid signature over its bytes. Rows failing the
     * check are silently skipped. An empty or null cursor gives an empty list, never null.
     */
    private static ArrayList<LicenseInfo> getLicenseInfo(Context context, Uri uri) {
        if(Constants.LOG_DEBUG)AMLog.d(TAG, "getLicenseInfo(Context, Uri)");
        ArrayList<LicenseInfo> licenseInfoList = 
            new ArrayList<LicenseInfo>();
        
        // The projection is null, so every column is returned. The indexes below are looked up by
        // name.
        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
        if(cursor != null && cursor.moveToFirst()) {            
            int indexId = cursor.getColumnIndex("_id");
            int indexData = cursor.getColumnIndex("data");
            int indexSignature = cursor.getColumnIndex("signature");

            while(!cursor.isAfterLast()) {
                int id = cursor.getInt(indexId);
                String data = cursor.getString(indexData);
                String signature = cursor.getString(indexSignature);
                
                // Only licenses with a valid signature are returned
                if (data != null && signature != null) {
                    if (DataChecker.checkSignature(data.getBytes(),
                            MiscUtility.hexStringToByteArray(signature))) {
                        LicenseInfo info = new LicenseInfo();
                        info.mDBId = id;
                        // mDBId is set before parse(), so the row id is available for a later
                        // removeLicense(context, DBId).
                        info.parse(data);
                        licenseInfoList.add(info);
                    }
                }

                cursor.moveToNext();
            }            

            cursor.close();
        }
        else {
            if(cursor != null)
                cursor.close();
        }
        
        return licenseInfoList;
    }
    
    /**
     * With the base content URI this deletes every license row. It is only reached through
     * removeAllLicense.
     */
    private static void removeLicense(Context context, Uri uri) {
        if(Constants.LOG_DEBUG)AMLog.d(TAG, "removeLicense()");
        if(context == null || uri == null)
            throw new IllegalArgumentException();
        
        context.getContentResolver().delete(uri, null, null);
    }
    
    /**
     * Get all license information.
     * 
     * @param context       The context.
     * @return              The array list of license information.
     */
    public static ArrayList<LicenseInfo> getAllLicenseInfo(Context context) {
        if(Constants.LOG_DEBUG)AMLog.d(TAG, "getAllLicenseInfo()");
        if(context == null)
            throw new IllegalArgumentException();        
        
        return getLicenseInfo(context, License.CONTENT_URI);
    }
    
    /**
     * Get license information filtered by package name and product id.
     *  
     * @param context           The context.
     * @param packageName       The package name for license filter.
     * @param productId         The product id for license filter.
     * @return                  The array list of license information.
     */
    public static ArrayList<LicenseInfo> getLicenseInfo(Context context, String packageName, int productId) {
        if(Constants.LOG_DEBUG)AMLog.d(TAG, "getLicesneInfo()");
        if(context == null || packageName == null || packageName.length() <= 0 || productId < 0)
            throw new IllegalArgumentException();
        
        // The path has the form "<package>/<productId>", for example "com.x/12", and the provider
        // matches on it.
        Uri uri = Uri.withAppendedPath(License.CONTENT_URI, packageName + "/" + Integer.toString(productId));
        return getLicenseInfo(context, uri);
    }
    
    /**
     * Get license information filtered by package name.
     *  
     * @param context           The context.
     * @param packageName       The package name for license filter.
     * @return                  The array list of license information.
     */
    public static ArrayList<LicenseInfo> getLicenseInfo(Context context, String packageName) {
        if(Constants.LOG_DEBUG)AMLog.d(TAG, "getLicesneInfo()");
        if(context == null || packageName == null || packageName.length() <= 0)
            throw new IllegalArgumentException();
        
        Uri uri = Uri.withAppendedPath(License.CONTENT_URI, packageName);
        return getLicenseInfo(context, uri);
    }
    
    /**
     * Remove the license information.
     *  
     * @param context       The context.
     * @param DBId          The '_id' of license information in database.
     */
    public static void removeLicense(Context context, int DBId) {
        if(Constants.LOG_DEBUG)AMLog.d(TAG, "removeLicense()");
        // Zero is accepted as an id, and only negative values are rejected.
        if(context == null || DBId < 0)
            throw new IllegalArgumentException();
        
        Uri uri = Uri.withAppendedPath(License.CONTENT_URI, Integer.toString(DBId));
        context.getContentResolver().delete(uri, null, null);
    }

    /**
     * Remove license by packageName.
     * 
     * @param context           The context.
     * @param packageName       The packageName of License.
     * @return                  Is remove success or not.
     *                          
     */
    public static boolean removeLicense(Context context, String packageName) {
        if(Constants.LOG_DEBUG)AMLog.d(TAG, "removeLicense()");
        if(context == null || packageName == null || packageName.length() <= 0)
            throw new IllegalArgumentException();
        
        Uri uri = Uri.withAppendedPath(License.CONTENT_URI, packageName);
        int count = context.getContentResolver().delete(uri, null, null);
        // True only when at least one row was deleted, so a package with no licenses returns
        // false.
        return count > 0;
    }

    /**
     * Remove the license information.
     *  
     * @param context           The context.
     * @param packageName       The package name of a license.  
     * @param productId         The product id of a license.
     */
    public static void removeLicense(Context context, String packageName, int productId) {
        if(Constants.LOG_DEBUG)AMLog.d(TAG, "removeLicense()");
        if(context == null || packageName == null || packageName.length() <= 0 || productId < 0)
            throw new IllegalArgumentException();
        
        Uri uri = Uri.withAppendedPath(License.CONTENT_URI, packageName + "/" + Integer.toString(productId));
        context.getContentResolver().delete(uri, null, null);
    }

    /**
     * Remove all possible license information.
     *  
     * @param context       The context.
     */
    public static void removeAllLicense(Context context) {
        if(Constants.LOG_DEBUG)AMLog.d(TAG, "removeLicense()");
        if(context == null)
            throw new IllegalArgumentException();
        
        removeLicense(context, License.CONTENT_URI);
    }
    
    /**
     * Add a license information.
     *  
     * @param context                   The context.
     * @param packageName               The package name.
     * @param userId                    The user ID.
     * @param licenseType               The license type.
     * @param data                      The license data.
     * @param signature                 The signature of data.
     */
    public static void addLicense(Context context, String packageName, String userId, int licenseType
                                    , String data, String signature) {
        if(Constants.LOG_DEBUG)AMLog.d(TAG, "addLicense()");
        ContentValues values = new ContentValues();
        values.put("package_name", packageName);
        values.put("license_type", licenseType);      
        values.put("user_id", userId);
        values.put("data", data);
        values.put("signature", signature);
        
        context.getContentResolver().insert(License.CONTENT_URI, values);
    }
    
    /**
     * Clean expired licenses.
     * 
     * @param context
     * @param nowTime       
     */
    public static synchronized void cleanLicenseByTime(Context context, String nowTime) {
        if(Constants.LOG_DEBUG)AMLog.d(TAG, "cleanLicenseByTime()");
        Intent intent = new Intent(context, CleanService.class);
        intent.putExtra(Constants.INTENT_EXTRA_STRING_NOW_TIME, nowTime);
        context.startService(intent);
    }

    /**
     * Start service for checking all licenses.
     * 
     * @param context
     */
    public static synchronized void startCheckLicense(Context context) {
        if(Constants.LOG_DEBUG)AMLog.d(TAG, "startCheckLicense()");
        Intent intent = new Intent(context, CheckLicenseService.class);
        context.startService(intent);
    }

    /**
     * Returns 0 when no time has been stored yet.
     */
    public static synchronized long getNextCheckLicenseTime(Context context) {
        if(Constants.LOG_DEBUG)AMLog.d(TAG, "getNextCkeckLicenseTime()");
        SharedPreferences runningInfo = AMUtility.getRunningInfoPreference(context);
        return runningInfo.getLong(Constants.PREFERENCE_NEXT_CHECK_LICENSE_TIME, 0);
    }
    
    public static synchronized void setNextCheckLicenseTime(Context context, long nextCheckTime) {
        if(Constants.LOG_DEBUG)AMLog.d(TAG, "setNextCheckLicenseTime()");
        SharedPreferences runningInfo = AMUtility.getRunningInfoPreference(context);
        SharedPreferences.Editor editor = runningInfo.edit();
        editor.putLong(Constants.PREFERENCE_NEXT_CHECK_LICENSE_TIME, nextCheckTime);
        // commit() writes synchronously and blocks until the preference is saved.
        editor.commit();
    }
}
