/*
 * Validates and stores a license sent in by a bound client. run() reads the package name, license
 * type, user id, license data and its hex signature from the bundle, then verifies the signature
 * over the data. It parses the data and checks that it names the requested package and type and is
 * valid for this device's IMEI. On success it records first usage for an installed package and
 * replaces the stored license. The callback receives 0 on success and 1 for every failure.
 */
package net.renvifen.hamiapps.am.tunnel;

import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;

import net.renvifen.hamiapps.am.DataChecker;
import net.renvifen.hamiapps.am.license.LicenseInfo;
import net.renvifen.hamiapps.am.license.LicenseUtility;
import net.renvifen.hamiapps.am.usage.UsageInfo;
import net.renvifen.hamiapps.am.usage.UsageUtility;
import net.renvifen.hamiapps.am.utility.AMLog;
import net.renvifen.hamiapps.am.utility.MiscUtility;
import net.renvifen.hamiapps.am.utility.PlatformUtility;

public class LicenseProvisionTask implements Runnable {
	private static final String TAG = "AddLicenseTask";
	
	private Context mContext;
	private Bundle mBundle;
	private ILicenseProvisionRequestListener mCallback;
	
	public LicenseProvisionTask(
			Context context,
			Bundle bundle,
			ILicenseProvisionRequestListener callback)
	{
		mContext = context;
		mBundle = bundle;
		mCallback = callback;
	}

	@Override
	public void run() {
		if (Constants.LOG_DEBUG) {
			AMLog.d(TAG, "run()");
		}
		
		if (mCallback != null) {
			try {
				if (mBundle == null) {
					mCallback.onResponse(1);
					return;
				}
				
				String package_name = mBundle.getString(Constants.KEY_STRING_PACKAGE_NAME);
				int license_type = mBundle.getInt(Constants.KEY_INT_LICENSE_TYPE);
				String user_id = mBundle.getString(Constants.KEY_STRING_USER_ID);
				String data = mBundle.getString(Constants.KEY_STRING_LICENSE_DATA);
				String signature = mBundle.getString(Constants.KEY_STRING_LICENSE_SIGNATURE);
				
				if (Constants.LOG_DEBUG) {
					AMLog.d(TAG, "packageName=" + package_name);
					AMLog.d(TAG, "licenseType=" + license_type);
					AMLog.d(TAG, "userId=" + user_id);
					AMLog.d(TAG, "data=" + data);
					AMLog.d(TAG, "signature=" + signature);
				}
				
				// The license type is not checked here, because a missing int reads as 0.
				if (package_name == null ||
						user_id == null ||
						data == null ||
						signature == null)
				{
					if (Constants.LOG_ERROR) {
						AMLog.e(TAG, "parameter error");
					}
					mCallback.onResponse(1);
					return;
				}
				
				// The signature arrives as hex and is decoded to bytes, then checked against the
				// bytes of the data string.
				if (data != null &&
						signature != null &&
						DataChecker.checkSignature(data.getBytes(), MiscUtility.hexStringToByteArray(signature)))
				{
					LicenseInfo license_info = new LicenseInfo();
					license_info.parse(data);
					
					// A license with a valid signature still fails unless it names the same
					// package and type the caller asked for.
					if (license_info.mPackageName != null &&
							license_info.mPackageName.length() > 0 &&
							package_name.equals(license_info.mPackageName) &&
							license_type == license_info.mLicenseType)
					{
						String IMEI = PlatformUtility.getIMEI(mContext);
						if (IMEI == null) {
							if (Constants.LOG_ERROR) {
								AMLog.e(TAG, "IMEI null");
							}
							mCallback.onResponse(1);
						}
						else if (license_info.isValid(package_name, IMEI, license_type) == false) {
							if (Constants.LOG_ERROR) {
								AMLog.e(TAG, "license invalid");
							}
							mCallback.onResponse(1);
						}
						else {
							// A usage record is created only for an installed package that has
							// none yet, stamped with the current time.
							if (PlatformUtility.isPackageAlreadyInstalled(mContext, package_name) > 0) {
								UsageInfo usage_info = UsageUtility.getUsageInfo(mContext, package_name);
								if (usage_info == null) {
									UsageUtility.addUsage(mContext, package_name, System.currentTimeMillis());
								}
							}
							
							// The entry for this package and type is removed before the new one is
							// added, so provisioning again replaces it.
							LicenseUtility.removeLicense(mContext, license_info.mPackageName, license_info.mLicenseType);
							LicenseUtility.addLicense(
									mContext, license_info.mPackageName, user_id, license_info.mLicenseType, data, signature);
							
							mCallback.onResponse(0);
						}
					}
					else {
						if (Constants.LOG_ERROR) {
							AMLog.e(TAG, "data error");
						}
						mCallback.onResponse(1);
					}
				}
				else {
					if (Constants.LOG_ERROR) {
						AMLog.e(TAG, "signature error");
					}
					mCallback.onResponse(1);
				}
			}
			catch (Exception ex) {
				if (Constants.LOG_ERROR) {
					AMLog.e(TAG, ex.toString());
				}
				try {
					mCallback.onResponse(1);
				}
				catch (RemoteException e) {
					if (Constants.LOG_ERROR) {
						AMLog.e(TAG, e.toString());
					}
				}
			}
		}
	}
}
