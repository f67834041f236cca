/*
 * Gives a caller a set of public methods that take and return only strings and ints: 1 and 0 stand
 * in for booleans, and "" stands in for null or empty strings. Queries are answered at once
 * through PlatformUtility, AMUtility, UsageUtility, LicenseUtility, SettingsUtility and
 * FeatureUtilityAccessor. Actions on the caller's page, cookies, history or purchase flow are not
 * carried out here. Instead they are posted as Message objects to the Handler given to the
 * constructor, with a numeric what code and sometimes an obj payload. The only state that changes
 * is mUserId, set by setUserId, cleared by resetUserId and read by getUserId. openApp and
 * uninstallApp start activities straight from mContext.
 */
package net.renvifen.hamiapps.am;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;

import net.renvifen.hamiapps.am.license.LicenseInfo;
import net.renvifen.hamiapps.am.license.LicenseUtility;
import net.renvifen.hamiapps.am.usage.UsageInfo;
import net.renvifen.hamiapps.am.usage.UsageUtility;
import net.renvifen.hamiapps.am.user.UserInfo;
import net.renvifen.hamiapps.am.user.UserUtility;
import net.renvifen.hamiapps.am.utility.AMLog;
import net.renvifen.hamiapps.am.utility.AMUtility;
import net.renvifen.hamiapps.am.utility.FeatureUtilityAccessor;
import net.renvifen.hamiapps.am.utility.MiscUtility;
import net.renvifen.hamiapps.am.utility.PlatformUtility;
import net.renvifen.hamiapps.am.utility.SettingsUtility;

/**
 * Handler what codes posted, by method: setUserId 1, resetUserId 2, notifyPurchase 3, downloadApp
 * 4, 5 or 14, closeAM 6, setPageCategory 7, installApp 8 or 11, setCookie 9, resetCookie 10,
 * goBackOrForward 12, clearHistory 13, notifyInAppPurchase 15, notifyStatus 16, removeAllCookie
 * 17, clearCache 18, checkAMLiteVersion 19, injectAMLiteClass 20, removeAMLiteLicense 21,
 * openQRCodeReader 22.
 */
public class JavaScript {
    
    private static final String TAG = "JavaScript";
    
    /**
     * Used for every platform lookup and to start activities directly in openApp and uninstallApp.
     */
    private Context mContext;
    /**
     * Fixed at construction and returned unchanged by getAMVersionCode.
     */
    private int mAMVersionCode;
    private String mUserAgent;
    /**
     * May be null, before any user is set or after resetUserId; getUserId turns null into "".
     */
    private String mUserId;
    /**
     * Methods that post messages call sendMessage on it with no null check, so it must be non-null
     * before any of them run.
     */
    private Handler mHandler;
    
    /**
     * Stores the arguments as given, with no checks.
     */
    public JavaScript(Context context, int AMVersionCode, String userAgent, String userId, Handler handler) {
        mContext = context;
        mAMVersionCode = AMVersionCode;
        mUserAgent = userAgent;
        mUserId = userId;
        mHandler = handler;
    }
    
    /**
     * Returns "" rather than null, so the caller always gets a string.
     */
    public String getUserId() {
        if (Constants.LOG_DEBUG) AMLog.d(TAG, "getUserId()");
        return (mUserId == null) ? "" : mUserId;
    }
    
    /**
     * Does nothing and reports nothing for a null or empty name, or when the package has no launch
     * intent; canOpenApp makes the same lookup without starting anything.
     */
    public void openApp(String packageName) {
        if (Constants.LOG_DEBUG) AMLog.d(TAG, "openApp()");
        if (packageName != null && packageName.length() > 0) {
            Intent launchIntent = PlatformUtility.getLaunchIntentForPackage(mContext, packageName);
            if (launchIntent != null) {
                mContext.startActivity(launchIntent);
            }
        }
    }
    
    public int isInstalled(String packageName) {
        if (Constants.LOG_DEBUG) AMLog.d(TAG, "isInstalled()");
        // A null or empty name gives -1; any other name returns PlatformUtility's value unchanged.
        return (packageName != null && packageName.length() > 0) ? PlatformUtility.isPackageAlreadyInstalled(mContext, packageName) : -1;
    }
    
    /**
     * Passes every argument through, so null handling is whatever AMUtility.isDownloaded does.
     */
    public int isDownloaded(String packageName, int verCode) {
        if (Constants.LOG_DEBUG) AMLog.d(TAG, "isDownloaded()");
        return AMUtility.isDownloaded(mContext, packageName, verCode);
    }
    
    /**
     * Returns 1 when the app's usage record meets either threshold, and 0 for an empty name, a
     * missing record or neither threshold met.
     */
    public int isAllowScore(String packageName) {
        if (Constants.LOG_DEBUG) AMLog.d(TAG, "isAllowScore()");
        if (packageName != null && packageName.length() > 0) {
            UsageInfo usageInfo = UsageUtility.getUsageInfo(mContext, packageName);
            if (usageInfo != null) {
                long nowTime = System.currentTimeMillis();
                // An installTime of 0 or less is treated as unknown, so only the use count can
                // qualify; otherwise the install must be at least ALLOW_SCORE_INSTALLED_INTERVAL
                // milliseconds old.
                if ((usageInfo.installTime > 0 && usageInfo.installTime + Constants.ALLOW_SCORE_INSTALLED_INTERVAL <= nowTime)
                        || usageInfo.useCount >= Constants.ALLOW_SCORE_USED_COUNT) {
                    return 1;
                }
            }
        }
        return 0;
    }
    
    public void uninstallApp(String packageName) {
        if (Constants.LOG_DEBUG) AMLog.d(TAG, "uninstallApp()");
        if (packageName != null && packageName.length() > 0) {
            // The "package:" scheme URI names the app for the system ACTION_DELETE handler, which
            // shows the uninstall prompt to the user.
            Uri packageURI = Uri.parse("package:" + packageName);
            Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
            mContext.startActivity(uninstallIntent);
        }
    }
    
    public void downloadApp(String packageName, int verCode, String apkUrl, String title, String desc) {
        if (Constants.LOG_DEBUG) AMLog.d(TAG, "downloadApp()");
        int resultCode = AMUtility.downloadApp(mContext, packageName, verCode, apkUrl, title, desc);
        // non-zero result codes are reported to the handler
        if (resultCode != 0) {
            // The mapping is not one to one: result 2 posts what 5, result 3 posts 4, result 4
            // posts 14, and any other non-zero result posts nothing.
            if (resultCode == 2) {
                Message m = new Message();
                m.what = 5;
                mHandler.sendMessage(m);
            } else if (resultCode == 3) {
                Message m = new Message();
                m.what = 4;
                mHandler.sendMessage(m);
            } else if (resultCode == 4) {
                Message m = new Message();
                m.what = 14;
                mHandler.sendMessage(m);
            }
        }
    }
    
    /**
     * Returns 1 only when every check passes in turn: non-empty data and signature, a valid
     * signature, UserUtility.checkValid, and a non-empty parsed id. Any failure returns 0 and
     * leaves the current id as it was.
     */
    public int setUserId(String data, String signature) {
        if (Constants.LOG_DEBUG) AMLog.d(TAG, "setUserId()");
        if (data != null && data.length() > 0 && signature != null && signature.length() > 0) {
            // The signature is given as a hex string and decoded to bytes. It is checked against
            // data encoded in the platform default charset, so the signed bytes must match that
            // encoding.
            if (!DataChecker.checkSignature(data.getBytes(), MiscUtility.hexStringToByteArray(signature))) {
                if (Constants.LOG_ERROR) AMLog.e(TAG, "user signature error");
                return 0;
            }
            UserInfo userInfo = new UserInfo();
            userInfo.parse(data);
            if (UserUtility.checkValid(mContext, userInfo)) {
                if (userInfo.mId != null && userInfo.mId.length() > 0) {
                    // Stores the raw signed string and its signature rather than the parsed
                    // fields; the in-memory id and the what 1 message follow only after this.
                    UserUtility.setUser(mContext, data, signature);
                    mUserId = userInfo.mId;
                    Message m = new Message();
                    m.what = 1;
                    m.obj = mUserId;
                    mHandler.sendMessage(m);
                    return 1;
                }
            }
        }
        return 0;
    }
    
    public void resetUserId() {
        if (Constants.LOG_DEBUG) AMLog.d(TAG, "resetUserId()");
        // Clears the stored user first and then the in-memory id, so getUserId returns "" from
        // then on; the what 2 message has no payload.
        UserUtility.removeUser(mContext);
        mUserId = null;
        Message m = new Message();
        m.what = 2;
        mHandler.sendMessage(m);
    }
    
    public String getIMEI() {
        if (Constants.LOG_DEBUG) AMLog.d(TAG, "getIMEI()");
        String IMEI = PlatformUtility.getIMEI(mContext);
        // Null and empty both become "".
        return (IMEI == null || IMEI.length() <= 0) ? "" : IMEI;
    }
    
    public String getIMSI() {
        if (Constants.LOG_DEBUG) AMLog.d(TAG, "getIMSI()");
        String IMSI = PlatformUtility.getIMSI(mContext);
        return (IMSI == null || IMSI.length() <= 0) ? "" : IMSI;
    }

    public void installApp(String packageName, int verCode) {
        if (Constants.LOG_DEBUG) AMLog.d(TAG, "installApp()");
        // If non-market installs are not allowed, posts 8 and never tries the install. Otherwise
        // only a failed install posts 11, and a successful one posts nothing.
        if (!PlatformUtility.isAllowInstallNonMarketApps(mContext)) {
            Message m = new Message();
            m.what = 8;
            mHandler.sendMessage(m);
        } else {
            boolean result = AMUtility.installApp(mContext, packageName, verCode);
            if (!result) {
                Message m = new Message();
                m.what = 11;
                mHandler.sendMessage(m);
            }
        }
    }
    
    public int checkLocalLicense(String packageName, int productId) {
        if (Constants.LOG_DEBUG) AMLog.d(TAG, "checkLocalLicnese()");
        // Returns 1 at the first license that is valid for this package, the device IMEI and the
        // install license type. The IMEI is read once, before the loop, and a null list gives 0.
        ArrayList<LicenseInfo> licenses = LicenseUtility.getLicenseInfo(mContext, packageName, productId);
        if (licenses != null) {
            String IMEI = PlatformUtility.getIMEI(mContext);
            for (int i = 0; i < licenses.size(); i++) {
                LicenseInfo license = licenses.get(i);
                if (license.isValid(packageName, IMEI, LicenseInfo.INSTALL_LICENSE_TYPE)) {
                    return 1;
                }
            }
        }
        return 0;
    }
    
    public void openDialer(String phoneNumber) {
        if (Constants.LOG_DEBUG) AMLog.d(TAG, "openDialer()");
        if (phoneNumber != null && phoneNumber.length() > 0) {
            PlatformUtility.openDialer(mContext, phoneNumber);
        }
    }
    
    public void openBrowser(String url) {
        if (Constants.LOG_DEBUG) AMLog.d(TAG, "openBrowser()");
        if (url != null && url.length() > 0) {
            PlatformUtility.openBrowser(mContext, url);
        }
    }
    
    public void openEmailClient(String to) {
        if (Constants.LOG_DEBUG) AMLog.d(TAG, "openBrowser()");
        if (to != null && to.length() > 0) {
            // The chooser title comes from app resources, not from the caller.
            String chooserTitle = mContext.getResources().getString(R.string.main_email_client_choosing_text);
            PlatformUtility.openEmailClient(mContext, to, chooserTitle);
        }
    }
    
    public void openSMSClient(String to) {
        if (Constants.LOG_DEBUG) AMLog.d(TAG, "openBrowser()");
        if (to != null && to.length() > 0) {
            PlatformUtility.openSMSClient(mContext, to);
        }
    }
    
    public void closeAM() {
        if (Constants.LOG_DEBUG) AMLog.d(TAG, "closeAM()");
        Message m = new Message();
        m.what = 6;
        mHandler.sendMessage(m);
    }
    
    public void notifyPurchase(String packageName) {
        if (Constants.LOG_DEBUG) AMLog.d(TAG, "notifyPurchase()");
        if (packageName != null && packageName.length() > 0) {
            Message m = new Message();
            m.what = 3;
            // The payload is the package name string; empty or null names post nothing.
            m.obj = packageName;
            mHandler.sendMessage(m);
        }
    }
    
    public int getScreenHeight() {
        if (Constants.LOG_DEBUG) AMLog.d(TAG, "getScreenHeight()");
        return PlatformUtility.getDisplayHeight(mContext);
    }
    
    public int getScreenWidth() {
        if (Constants.LOG_DEBUG) AMLog.d(TAG, "getScreenWidth()");
        return PlatformUtility.getDisplayWidth(mContext);
    }
    
    public void setPageCategory(int category) {
        if (Constants.LOG_DEBUG) AMLog.d(TAG, "setPageCategory()");
        Message m = new Message();
        m.what = 7;
        // The int is autoboxed, so the handler receives an Integer in obj.
        m.obj = category;
        mHandler.sendMessage(m);
    }
    
    public void setNowTime(String nowTime) {
        if (Constants.LOG_DEBUG) AMLog.d(TAG, "setNowTime()");
        // Passes the caller's time string through unparsed; its format and the cleanup rule belong
        // to LicenseUtility.cleanLicenseByTime.
        LicenseUtility.cleanLicenseByTime(mContext, nowTime);
    }
    
    /**
     * Trims both arguments. An empty name after trimming returns 0 and posts nothing, while value
     * may stay null. For example, " a " and " b " post the array {"a", "b"} and return 1, but a
     * name of "   " returns 0.
     */
    public int setCookie(String name, String value) {
        if (Constants.LOG_DEBUG) AMLog.d(TAG, "setCookie()");
        if (name != null) {
            name = name.trim();
        }
        if (value != null) {
            value = value.trim();
        }
        if (name != null && name.length() > 0) {
            String[] keyValue = {name, value};
            Message m = new Message();
            m.what = 9;
            m.obj = keyValue;
            mHandler.sendMessage(m);
        } else {
            return 0;
        }
        return 1;
    }
    
    public int resetCookie(String name) {
        if (Constants.LOG_DEBUG) AMLog.d(TAG, "resetCookie()");
        if (name != null) {
            name = name.trim();
        }
        // Uses the same trimming rule as setCookie, and obj carries the trimmed name.
        if (name != null && name.length() > 0) {
            Message m = new Message();
            m.what = 10;
            m.obj = name;
            mHandler.sendMessage(m);
        } else {
            return 0;
        }
        return 1;
    }
    
    public void goBackOrForward(int steps) {
        if (Constants.LOG_DEBUG) AMLog.d(TAG, "goBackOrForward()");
        Message m = new Message();
        m.what = 12;
        // Boxed as an Integer; the sign and size of steps are not checked here.
        m.obj = steps;
        mHandler.sendMessage(m);
    }
    
    public int getAMVersionCode() {
        if (Constants.LOG_DEBUG) AMLog.d(TAG, "getAMVersionCode()");
        return mAMVersionCode;
    }
    
    /**
     * Parses the SDK version string to an int, returning -1 when it is null or empty.
     */
    public int getAPILevel() {
        if (Constants.LOG_DEBUG) AMLog.d(TAG, "getAPILevel()");
        String APILevel = PlatformUtility.getSDKVersion();
        if (APILevel != null && APILevel.length() > 0) {
            return Integer.parseInt(APILevel);
        }
        return -1;
    }
    
    public void clearHistory() {
        if (Constants.LOG_DEBUG) AMLog.d(TAG, "clearHistory()");
        Message m = new Message();
        m.what = 13;
        mHandler.sendMessage(m);
    }
    
    public void notifyInAppPurchase(String packageName, String transactionIdentifier, String productIdentifier, int quantity, String receipt, String date, String refundDueDate) {
        if (Constants.LOG_DEBUG) AMLog.d(TAG, "notifyInAppPurchase()");
        // All seven values are bundled under Constants keys without checks, with quantity stored
        // as an int and the rest as strings.
        Bundle bundle = new Bundle();
        bundle.putString(Constants.KEY_STRING_PACKAGE_NAME, packageName);
        bundle.putString(Constants.KEY_STRING_TRANSACTION_IDENTIFIER, transactionIdentifier);
        bundle.putString(Constants.KEY_STRING_PRODUCT_IDENTIFIER, productIdentifier);
        bundle.putInt(Constants.KEY_INT_QUANTITY, quantity);
        bundle.putString(Constants.KEY_STRING_RECEIPT, receipt);
        bundle.putString(Constants.KEY_STRING_DATE, date);
        bundle.putString(Constants.KEY_STRING_REFUND_DUE_DATE, refundDueDate);
        
        Message m = new Message();
        m.what = 15;
        m.obj = bundle;
        mHandler.sendMessage(m);
    }

    public int notifyStatus(int status) {
        if (Constants.LOG_DEBUG) AMLog.d(TAG, "notifyStatus()");
        Message m = new Message();
        m.what = 16;
        // Unlike setPageCategory, the status is sent as a decimal String, not an Integer; the
        // method always returns 1.
        m.obj = String.valueOf(status);
        mHandler.sendMessage(m);
        return 1;
    }
    
    public String getSystemAvailableFeatures() {
        if (Constants.LOG_DEBUG) AMLog.d(TAG, "getSystemAvailableFeatures()");
        FeatureUtilityAccessor accessor = FeatureUtilityAccessor.getInstance();
        // When no accessor instance exists, the string feature queries return "" and the GL ES
        // version queries return -1.
        return (accessor != null) ? accessor.getSystemAvailableFeatures(mContext) : "";
    }
    
    public int getGlEsMajorVersion() {
        if (Constants.LOG_DEBUG) AMLog.d(TAG, "getGlEsMajorVersion()");
        FeatureUtilityAccessor accessor = FeatureUtilityAccessor.getInstance();
        return (accessor != null) ? accessor.getGlEsMajorVersion(mContext) : -1;
    }
    
    public int getGlEsMinorVersion() {
        if (Constants.LOG_DEBUG) AMLog.d(TAG, "getGlEsMinorVersion()");
        FeatureUtilityAccessor accessor = FeatureUtilityAccessor.getInstance();
        return (accessor != null) ? accessor.getGlEsMinorVersion(mContext) : -1;
    }
    
    public String getSystemSharedLibraryNames() {
        if (Constants.LOG_DEBUG) AMLog.d(TAG, "getSystemSharedLibraryNames()");
        String libraryNames = PlatformUtility.getSystemSharedLibraryNames(mContext);
        // Null and empty both become "".
        return (libraryNames == null || libraryNames.length() <= 0) ? "" : libraryNames;
    }
    
    public int getTouchScreenType() {
        if (Constants.LOG_DEBUG) AMLog.d(TAG, "getTouchScreenType()");
        return PlatformUtility.getTouchScreenType(mContext);
    }
    
    public int getKeyboardType() {
        if (Constants.LOG_DEBUG) AMLog.d(TAG, "getKeyboardType()");
        return PlatformUtility.getKeyboardType(mContext);
    }
    
    public int getNavigationType() {
        if (Constants.LOG_DEBUG) AMLog.d(TAG, "getNavigationType()");
        return PlatformUtility.getNavigationType(mContext);
    }
    
    public void removeAllCookie() {
        if (Constants.LOG_DEBUG) AMLog.d(TAG, "removeAllCookie()");
        Message m = new Message();
        m.what = 17;
        mHandler.sendMessage(m);
    }
    
    public void clearCache() {
        if (Constants.LOG_DEBUG) AMLog.d(TAG, "clearCache()");
        Message m = new Message();
        m.what = 18;
        mHandler.sendMessage(m);
    }
    
    /**
     * Returns 1 when the installed version code is at least versionCode. Otherwise it posts 19
     * with the package, required version and APK URL, and returns 0. For example, installed 5 and
     * required 7 posts and returns 0, while installed 7 returns 1.
     */
    public int checkAMLiteVersion(String packageName, int versionCode, String apkUrl) {
        if (Constants.LOG_DEBUG) AMLog.d(TAG, "checkAMLiteVersion()");
        int code = AMUtility.getVersionCode(mContext, packageName);
        // A version code of -1 is treated as not installed, so it always triggers the message.
        if (code == -1 || code < versionCode) {
            Bundle bundle = new Bundle();
            bundle.putString(Constants.KEY_STRING_PACKAGE_NAME, packageName);
            bundle.putInt(Constants.KEY_INT_VERSION_CODE, versionCode);
            bundle.putString(Constants.KEY_STRING_APK_URL, apkUrl);
            
            Message m = new Message();
            m.what = 19;
            m.obj = bundle;
            mHandler.sendMessage(m);
        } else {
            return 1;
        }
        return 0;
    }
    
    /**
     * Posts 20 and returns 1 only when the installed version code is at least mimVersion;
     * mimVersion itself is not put in the bundle.
     */
    public int injectAMLiteClass(String packageName, String className, String globalOrderId, String displayName, int mimVersion) {
        if (Constants.LOG_DEBUG) AMLog.d(TAG, "injectAMLiteClass()");
        int code = AMUtility.getVersionCode(mContext, packageName);
        // The explicit -1 test matters when mimVersion is -1 or lower, because code >= mimVersion
        // alone would then let an uninstalled package through. For example, with code 3 and
        // mimVersion 4, it returns 0.
        if (code != -1 && code >= mimVersion) {
            Bundle bundle = new Bundle();
            bundle.putString(Constants.KEY_STRING_PACKAGE_NAME, packageName);
            bundle.putString(Constants.KEY_STRING_CLASS_NAME, className);
            bundle.putString(Constants.KEY_STRING_GLOBAL_ORDER_ID, globalOrderId);
            bundle.putString(Constants.KEY_STRING_DISPLAY_NAME, displayName);
            
            Message m = new Message();
            m.what = 20;
            m.obj = bundle;
            mHandler.sendMessage(m);
        } else {
            return 0;
        }
        return 1;
    }
    
    public int removeAMLiteLicense(String packageName, String className, String removePackage, int mimVersion) {
        if (Constants.LOG_DEBUG) AMLog.d(TAG, "removeAMLiteLicense()");
        int code = AMUtility.getVersionCode(mContext, packageName);
        // Uses the same version gate as injectAMLiteClass, but posts 21.
        if (code != -1 && code >= mimVersion) {
            Bundle bundle = new Bundle();
            bundle.putString(Constants.KEY_STRING_PACKAGE_NAME, packageName);
            bundle.putString(Constants.KEY_STRING_CLASS_NAME, className);
            bundle.putString(Constants.KEY_STRING_REMOVE_PACKAGE, removePackage);
            
            Message m = new Message();
            m.what = 21;
            m.obj = bundle;
            mHandler.sendMessage(m);
        } else {
            return 0;
        }
        return 1;
    }
    
    public int checkAppUsedStatus(String packageName) {
        if (Constants.LOG_DEBUG) AMLog.d(TAG, "checkAppUsedStatus()");        
        // Looks up licenses for the package across all products, unlike checkLocalLicense, which
        // also filters by productId.
        ArrayList<LicenseInfo> licenses = LicenseUtility.getLicenseInfo(mContext, packageName);
        if (licenses != null) {
            String IMEI = PlatformUtility.getIMEI(mContext);
            for (int i = 0; i < licenses.size(); i++) {
                LicenseInfo license = licenses.get(i);
                if (license.isValid(packageName, IMEI, LicenseInfo.INSTALL_LICENSE_TYPE)) {
                    // Returns 2 when the first valid license belongs to the market-in-market user
                    // id, 1 for any other valid license, and 0 when none is valid.
                    return (license.mUserId.equals(net.renvifen.hamiapps.am.license.Constants.USERID_FOR_MARKET_IN_MARKET)) ? 2 : 1;
                }
            }
        }
        return 0;
    }
    
    public String getWifiMacAddress() {
        if (Constants.LOG_DEBUG) AMLog.d(TAG, "getWifiMacAddress()");
        String mac = PlatformUtility.getWifiMacAddress(mContext);
        // Null and empty become "", as in the other device identifier getters below.
        return (mac == null || mac.length() <= 0) ? "" : mac;
    }
    
    public String getSerialNumber() {
        if (Constants.LOG_DEBUG) AMLog.d(TAG, "getSerialNumber()");
        String serial = PlatformUtility.getSerialNumber();
        return (serial == null || serial.length() <= 0) ? "" : serial;
    }
    
    public String getAndroidId() {
        if (Constants.LOG_DEBUG) AMLog.d(TAG, "getAndroidId()");
        String id = PlatformUtility.getAndroidId(mContext);
        return (id == null || id.length() <= 0) ? "" : id;
    }
    
    public String getGoogleAccount() {
        if (Constants.LOG_DEBUG) AMLog.d(TAG, "getGoogleAccount()");
        String account = PlatformUtility.getGoogleAccount(mContext);
        return (account == null || account.length() <= 0) ? "" : account;
    }
    
    public String getUUID() {
        if (Constants.LOG_DEBUG) AMLog.d(TAG, "getUUID()");
        String uuid = PlatformUtility.getUUID();
        return (uuid == null || uuid.length() <= 0) ? "" : uuid;
    }
    
    /**
     * Returns 1 exactly when openApp would find a launch intent to start.
     */
    public int canOpenApp(String packageName) {
        if (Constants.LOG_DEBUG) AMLog.d(TAG, "canOpenApp()");
        if (packageName != null && packageName.length() > 0) {
            Intent launchIntent = PlatformUtility.getLaunchIntentForPackage(mContext, packageName);
            if (launchIntent != null) {
                return 1;
            }
        }
        return 0;
    }

    public int getContentFilteringCategory() {
        if (Constants.LOG_DEBUG) AMLog.d(TAG, "getContentFilteringCategory()");
        return SettingsUtility.contentFilteringIndex(mContext);
    }
    
    public String updateAppsInfo() {
        if (Constants.LOG_DEBUG) AMLog.d(TAG, "updateAppsInfo()");
        String appsInfo = SettingsUtility.getUpdateAppsInfo(mContext);
        // Null and empty both become "".
        return (appsInfo == null || appsInfo.length() <= 0) ? "" : appsInfo;
    }
    
    public int getDensityDpi() {
        if (Constants.LOG_DEBUG) AMLog.d(TAG, "getDensityDpi()");
        return PlatformUtility.getDensityDpi(mContext);
    }
    
    public String getDisplayDensityPixel() {
        if (Constants.LOG_DEBUG) AMLog.d(TAG, "getDisplayDensityPixel()");
        // Returned unchanged, with no null-to-"" step, unlike the other string getters.
        return PlatformUtility.getDisplayDensityPixel(mContext);
    }
    
    public void openQRCodeReader() {
        if (Constants.LOG_DEBUG) AMLog.d(TAG, "openQRCodeReader()");
        Message m = new Message();
        m.what = 22;
        mHandler.sendMessage(m);
    }

    public int isPurchaseConfirm() {
        if (Constants.LOG_DEBUG) AMLog.d(TAG, "isPurchaseConfirm()");
        boolean result = SettingsUtility.isPurchaseReconfirm(mContext);
        // The boolean setting is mapped to 1 or 0 for the caller.
        return result ? 1 : 0;
    }
}
