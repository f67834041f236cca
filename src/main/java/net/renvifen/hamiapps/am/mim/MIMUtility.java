/*
 * Builds a download URL for an ordered APK tagged with the device IMEI and screen size, and
 * records licenses through the License content provider. addLicense first looks for an existing
 * row for the same package and license type whose signature verifies and whose parsed data is
 * valid for this device, and inserts the supplied license only when none qualifies. Being static
 * synchronized, concurrent addLicense calls in one process run one at a time, so the check and
 * insert are not interleaved.
 */
package net.renvifen.hamiapps.am.mim;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import net.renvifen.hamiapps.am.DataChecker;
import net.renvifen.hamiapps.am.license.License;
import net.renvifen.hamiapps.am.utility.AMLog;
import net.renvifen.hamiapps.am.utility.MiscUtility;
import net.renvifen.hamiapps.am.utility.PlatformUtility;

public class MIMUtility {
    private static final String TAG = "MIMUtility";

    public static String getApkUrl(Context context, String orderId) {
        if (Constants.LOG_DEBUG) {
            AMLog.d(TAG, "getApkUrl()");
        }

        // Check the parameters
        if (null == orderId || orderId.length() <= 0) {
            // A null or empty orderId yields null instead of a URL.
            return null;
        }

        // For orderId "A1" on a 480x800 display this gives the base URL followed by
        // ?orderId=A1&IMEI=<imei>&resolution=480x800.
        return Constants.MIM_DOWNLOAD_APK_URL + "?orderId=" + orderId
                + "&IMEI=" + PlatformUtility.getIMEI(context)
                + "&resolution=" + PlatformUtility.getDisplayWidth(context) + "x" + PlatformUtility.getDisplayHeight(context);
    }

    public static synchronized void addLicense(Context context, String packageName, String userId, int licenseType, String data,
            String signature) {
        if (Constants.LOG_DEBUG) {
            AMLog.d(TAG, "addLicense()");
        }

        String imei = PlatformUtility.getIMEI(context);

        String licenseData = null;
        String licenseSignature = null;

        // Path is packageName/licenseType, e.g. "com.x/2"; a null packageName becomes "null"
        // through String.valueOf.
        Uri uri = Uri.withAppendedPath(License.CONTENT_URI, new StringBuilder(String.valueOf(packageName)).append("/").append(Integer.toString(
                licenseType)).toString());
        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
        if (null != cursor && cursor.moveToFirst()) {
            int licenseDataIndex = cursor.getColumnIndex("data");
            int licenseSignatureIndex = cursor.getColumnIndex("signature");

            while (cursor.isAfterLast() == false) {
                licenseData = cursor.getString(licenseDataIndex);
                licenseSignature = cursor.getString(licenseSignatureIndex);

                // Check signature
                if ((null != licenseData) && (null != licenseSignature) && (DataChecker.checkSignature(licenseData.getBytes(),
                        MiscUtility.hexStringToByteArray(licenseSignature)))) {
                    // Parse data
                    MIMLicenseInfo licenseInfo = new MIMLicenseInfo();
                    licenseInfo.parse(licenseData);

                    // Check data is valid
                    if (licenseInfo.isValid(packageName, imei, licenseType)) {
                        // Leaving here keeps licenseData and licenseSignature set to the matching
                        // row, which makes the later null test skip the insert.
                        break;
                    }
                }

                // Clearing per row ensures a row that failed either check is not mistaken for a
                // match when the loop runs out.
                licenseData = null;
                licenseSignature = null;
                cursor.moveToNext();
            }
            cursor.close();
        } else if (null != cursor) {
            cursor.close();
        }

        // Both are null when the cursor was null or empty, or no row passed both checks.
        if (null == licenseData || null == licenseSignature) {
            ContentValues values = new ContentValues();
            values.put("package_name", packageName);
            values.put("license_type", licenseType);
            values.put("user_id", userId);
            values.put("data", data);
            values.put("signature", signature);

            context.getContentResolver().insert(License.CONTENT_URI, values);
        }
    }
}
