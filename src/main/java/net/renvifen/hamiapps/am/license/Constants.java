/*
 * Holds the license package's settings: log switches copied from the app-wide Constants, intent
 * names, a preference key, server endpoints and the retry intervals CheckLicenseService uses.
 */
package net.renvifen.hamiapps.am.license;

public class Constants {

    public static final boolean LOG_VERBOSE =
            net.renvifen.hamiapps.am.Constants.LOG_VERBOSE;
    public static final boolean LOG_DEBUG =
            net.renvifen.hamiapps.am.Constants.LOG_DEBUG;
    public static final boolean LOG_INFO =
            net.renvifen.hamiapps.am.Constants.LOG_INFO;
    public static final boolean LOG_WARN =
            net.renvifen.hamiapps.am.Constants.LOG_WARN;
    public static final boolean LOG_ERROR =
            net.renvifen.hamiapps.am.Constants.LOG_ERROR;

    public static final int INSTALL_LICENSE_TYPE = 0;

    /**
     * Extra key under which CleanService reads the caller's current time string.
     */
    public static final String INTENT_EXTRA_STRING_NOW_TIME = "NOW_TIME";

    /** Intent action to check license  */
    public static final String ACTION_CHECK_LICENSE_RETRY =
            "net.renvifen.hamiapps.am.action.CHECK_LICENSE_WAKEUP";

    public static final String PREFERENCE_NEXT_CHECK_LICENSE_TIME =
            "next_check_license_time";

    public static final String LICENSE_URL =
            "https://mall.renvifen.net/buy/DLV_LIC";

    /**
     * Endpoint to which CheckLicenseService posts each batch's XML request.
     */
    public static final String CHECK_LICENSE_URL =
            "https://mall.renvifen.net/buy/SoftCancel";

    public static final String USERID_FOR_MARKET_IN_MARKET =
            "iCouldNotGetUserId";

    /**
     * Delay after a fully successful pass. It is also the upper bound on a stored next check time
     * that is still honoured.
     */
    public static final long CHECK_LICENSE_SUCCESS_NEXT_INTERVAL =
        24 * 60 * 60 * 1000; // one day in milliseconds

    /**
     * Delay after any failed or skipped check.
     */
    public static final long CHECK_LICENSE_FAILURE_NEXT_INTERVAL =
        1 * 60 * 60 * 1000; // one hour in milliseconds
}
