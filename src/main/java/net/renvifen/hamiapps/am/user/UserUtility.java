/*
 * Reads, stores and validates the user record kept by UserProvider. setUser encrypts the data with
 * DESEncryption before inserting, which replaces any earlier record. getUserInfo decrypts the
 * first row, verifies it against the stored signature with DataChecker and parses it into a
 * UserInfo. checkValid compares the record's IMEI and IMSI with the device's current values.
 * setUser and removeUser also drive UpdateUtility, scheduling or cancelling app update work.
 */
package net.renvifen.hamiapps.am.user;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import net.renvifen.hamiapps.am.DataChecker;
import net.renvifen.hamiapps.am.update.UpdateUtility;
import net.renvifen.hamiapps.am.utility.AMLog;
import net.renvifen.hamiapps.am.utility.DESEncryption;
import net.renvifen.hamiapps.am.utility.MiscUtility;
import net.renvifen.hamiapps.am.utility.PlatformUtility;

public class UserUtility {

    private static final String TAG = UserUtility.class.getSimpleName();

    public static UserInfo getUserInfo(Context context) {
        if (Constants.LOG_DEBUG) {
            AMLog.d(TAG, "getUserInfo()");
        }
        if (context == null) {
            throw new IllegalArgumentException();
        }
        // With a null sort order the provider returns newest first, and only the first row is
        // read.
        Cursor cursor = context.getContentResolver().query(User.CONTENT_URI, null, null, null, null);
        if (cursor == null || cursor.moveToFirst() == false) {
            if (cursor != null) {
                cursor.close();
            }
            return null;
        }
        int dataIndex = cursor.getColumnIndex(User.DATA);
        int signatureIndex = cursor.getColumnIndex(User.SIGNATURE);
        // Only DATA is stored encrypted; SIGNATURE is read as stored. A null from either is
        // rejected below.
        String data = DESEncryption.decrypt(cursor.getString(dataIndex));
        String signature = cursor.getString(signatureIndex);
        cursor.close();
        if (data == null || signature == null) {
            return null;
        }
        // The signature is kept as a hex string and turned back into bytes. It is checked against
        // the decrypted text's bytes in the platform default charset.
        if (DataChecker.checkSignature(data.getBytes(), MiscUtility.hexStringToByteArray(signature)) == false) {
            return null;
        }
        if (Constants.LOG_DEBUG) {
            AMLog.d(TAG, "data length=" + data.length());
        }
        if (Constants.LOG_DEBUG) {
            AMLog.d(TAG, "signature=" + signature);
        }
        UserInfo userInfo = new UserInfo();
        userInfo.parse(data);
        // A record that parses without a non-empty id is treated as absent.
        if (userInfo.mId != null && userInfo.mId.length() > 0) {
            return userInfo;
        } else {
            return null;
        }
    }

    public static void removeUser(Context context) {
        if (Constants.LOG_DEBUG) {
            AMLog.d(TAG, "removeUser()");
        }
        context.getContentResolver().delete(User.CONTENT_URI, null, null);
        UpdateUtility.cancelAppNewVersionNotification(context);
    }

    public static void setUser(Context context, String data, String signature) {
        if (Constants.LOG_DEBUG) {
            AMLog.d(TAG, "setUser()");
        }
        ContentValues values = new ContentValues();
        // The plaintext signature is stored alongside the encrypted data, so getUserInfo can
        // verify the decrypted text against it.
        values.put(User.DATA, DESEncryption.encrypt(data));
        values.put(User.SIGNATURE, signature);
        context.getContentResolver().insert(User.CONTENT_URI, values);
        // Sets the next update time to 0 and then starts the update run right after the new user
        // is stored.
        UpdateUtility.setNextUpdateAppTime(context, 0);
        UpdateUtility.startUpdateApp(context);
    }

    public static boolean checkValid(Context context, UserInfo userInfo) {
        if (Constants.LOG_DEBUG) {
            AMLog.d(TAG, "checkValid()");
        }
        String nowIMEI = PlatformUtility.getIMEI(context);
        String nowIMSI = PlatformUtility.getIMSI(context);
        // IMEI is required, but a missing IMSI is tolerated below.
        if (userInfo.mId == null || userInfo.mId.length() <= 0 || nowIMEI == null || nowIMEI.length() <= 0) {
            return false;
        }
        // A null IMSI becomes an empty string, so it matches only a record whose mIMSI is also
        // empty.
        if (nowIMSI == null) {
            nowIMSI = new String();
        }
        if (nowIMSI.equals(userInfo.mIMSI) == false || nowIMEI.equals(userInfo.mIMEI) == false) {
            return false;
        }
        return true;
    }
}
