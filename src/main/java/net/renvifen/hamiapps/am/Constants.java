/*
 * Holds shared compile-time values: service URLs, intent action names, extra keys, scoring limits,
 * date settings and logging switches. Every field is a static final primitive or String set by a
 * constant expression, so javac copies its value into each class that reads it, and changing one
 * means recompiling those readers too. The install interval, for example, is computed in int
 * arithmetic as 24 × 3600000 = 86,400,000 ms (one day) and only then widened to long.
 */
package net.renvifen.hamiapps.am;

public class Constants {

    public static final String APP_NAME = "Hami Apps";

    /**
     * Ends with '?', so text appended by a caller forms the query string; PURCHASE_LICENSE_URL,
     * GET_AM_URL, IN_APP_PURCHASE_URL, NOTIFY_STATUS_URL and BUY_URL end the same way.
     */
    public static final String LOGIN_URL = "http://account.example/member/Login.jsp?";

    public static final String HOME_URL = "http://store.example/plaza";

    /**
     * Carries fixed imei=0 and imsi=0 query values instead of taking them from the caller.
     */
    public static final String LOGOUT_URL = "http://account.example/member/Logout.jsp?imei=0&imsi=0";

    public static final String INFO_URL = "http://store.example/plaza/about.jsp";

    public static final String PURCHASE_LICENSE_URL = "http://shop.example/buy/SoftOrder?";

    public static final String GET_AM_URL = "http://shop.example/buy/GetHam?";

    /**
     * Ends with 'id=', so the identifier is appended directly; MONTH_SHELF_URL and BRAND_SHELF_URL
     * likewise end with 'shelfId='.
     */
    public static final String DETAILS_URL = "http://store.example/plaza/softIntro.jsp?id=";

    /**
     * Same string as MY_SOFTWARE_URL, but the two are separate constants, so editing one leaves
     * the other unchanged.
     */
    public static final String UPDATE_LIST_URL = "http://store.example/plaza/myApp.jsp";

    public static final String IN_APP_PURCHASE_URL = "http://shop.example/buy/SoftInAppOrder?";

    public static final String NOTIFY_STATUS_URL = "http://shop.example/buy/QueryServiceStatus?";

    /**
     * Same string as PURCHASE_LICENSE_URL and kept separate in the same way.
     */
    public static final String BUY_URL = "http://shop.example/buy/SoftOrder?";

    /**
     * The retUrl value is percent-encoded (%3A is ':' and %2F is '/') and decodes to the plaza
     * path on APPS_ROOT_DOMAIN. It is spelled out rather than built from that constant, so it
     * won't follow a domain change.
     */
    public static final String USER_URL = "http://account.example/member/Login.jsp?urlInfo=HamiMem001&retUrl=http%3A%2F%2Fstore.example%2Fplaza%2F";

    public static final String MY_SOFTWARE_URL = "http://store.example/plaza/myApp.jsp";

    public static final String MONTH_SHELF_URL = "http://store.example/plaza/rentIntro.jsp?shelfId=";

    public static final String BRAND_SHELF_URL = "http://store.example/plaza/brandSoftList.jsp?shelfId=";

    /**
     * Intent actions are compared as exact strings, so each value must stay identical to the one
     * used wherever the matching intent is sent or filtered.
     */
    public static final String ACTION_APP_LAUNCH = "net.renvifen.hamiapps.am.action.APP_LAUNCH";

    public static final String ACTION_CHECK_LICENSE = "net.renvifen.hamiapps.am.action.CHECK_LICENSE";

    public static final String ACTION_LOGIN = "net.renvifen.hamiapps.am.action.LOGIN";

    public static final String ACTION_PURCHASE_LICENSE = "net.renvifen.hamiapps.am.action.PURCHASE_LICENSE";

    public static final String ACTION_AM_LAUNCH = "net.renvifen.hamiapps.am.action.AM_LAUNCH";

    public static final String ACTION_UPDATE_AM = "net.renvifen.hamiapps.am.action.UPDATE_AM";

    public static final String ACTION_UPDATE_LIST = "net.renvifen.hamiapps.am.action.UPDATE_LIST";

    public static final String ACTION_IN_APP_PURCHASE = "net.renvifen.hamiapps.am.action.IN_APP_PURCHASE";

    public static final String ACTION_CLEAR_CACHE = "net.renvifen.hamiapps.am.action.CLEAR_CACHE";

    public static final String ACTION_MIM_INJECT = "net.renvifen.hamiapps.am.action.MIM_INJECT";

    /**
     * Equals the tail of ACTION_MIM_INJECT after 'net.renvifen.hamiapps.am', so joining that
     * package name with this string gives ACTION_MIM_INJECT.
     */
    public static final String PREFIX_MIM_INJECT = ".action.MIM_INJECT";

    public static final String ACTION_WIDGET_NEXT = "net.renvifen.hamiapps.am.action.WIDGET_NEXT";

    public static final String ACTION_WIDGET_PREVIOUS = "net.renvifen.hamiapps.am.action.WIDGET_PREVIOUS";

    public static final String ACTION_WIDGET_SMALL_REFRESH = "net.renvifen.hamiapps.am.action.WIDGET_SMALL_REFRESH";

    public static final String ACTION_UPDATE_LIST_MSG = "net.renvifen.hamiapps.am.action.UPDATE_LIST_MSG";

    /**
     * String key lookups are case-sensitive; most keys here are upper-case, but later ones such as
     * 'Opcode', 'GlobalOrderId' and 'isBackground' are not, so copy each value exactly.
     */
    public static final String KEY_STRING_USER_ID = "USER_ID";

    public static final String KEY_STRING_PACKAGE_NAME = "PACKAGE_NAME";

    public static final String KEY_INT_LICENSE_TYPE = "LICENSE_TYPE";

    public static final String KEY_INT_SERVICE_TYPE = "SERVICE_TYPE";

    public static final String KEY_INT_SDK_VERSION = "SDK_VERSION";

    public static final String KEY_STRING_LICENSE_DATA = "LICENSE_DATA";

    public static final String KEY_STRING_LICENSE_SIGNATURE = "LICENSE_SIGNATURE";

    public static final String KEY_STRING_IMEI = "IMEI";

    public static final String KEY_INT_VERSION_CODE = "VERSION_CODE";

    public static final String KEY_STRING_PRODUCT_IDENTIFIER = "PRODUCT_IDENTIFIER";

    public static final String KEY_INT_QUANTITY = "QUANTITY";

    public static final String KEY_STRING_TRANSACTION_IDENTIFIER = "TRANSACTION_IDENTIFIER";

    public static final String KEY_STRING_RECEIPT = "RECEIPT";

    public static final String KEY_STRING_DATE = "DATE";

    public static final String KEY_STRING_REFUND_DUE_DATE = "REFUND_DUE_DATE";

    public static final String KEY_STRING_CLASS_NAME = "CLASS_NAME";

    public static final String KEY_INT_OPCODE = "Opcode";

    public static final String KEY_STRING_GLOBAL_ORDER_ID = "GlobalOrderId";

    public static final String KEY_STRING_DISPLAY_NAME = "DisplayName";

    public static final String KEY_INT_BACKGROUND_SERVICE = "isBackground";

    public static final String KEY_STRING_REMOVE_PACKAGE = "REMOVE_PACKAGE";

    public static final String KEY_STRING_APK_URL = "APK_URL";

    /*
     * How long in ms after an app is first installed should we allow ratings and comments to be submitted
     */
    public static final long ALLOW_SCORE_INSTALLED_INTERVAL = 24 * 3600000;

    /*
     * How many times an app must be used to allow ratings and comments to be submitted
     */
    public static final int ALLOW_SCORE_USED_COUNT = 5;

    /**
     * A fixed offset eight hours ahead of GMT, written in the ID form TimeZone.getTimeZone
     * accepts; a fixed offset never shifts for daylight saving.
     */
    public static final String TIME_ZONE_ID = "GMT+08:00";

    /**
     * SimpleDateFormat pattern in which HH is the 24-hour clock, MM is the month and mm is
     * minutes, so changing a letter's case changes its meaning.
     */
    public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    public static final String RUNNING_INFO_CONFIRM_OPEN_WARNING = "confirm_open_warning";

    /**
     * Bare host names; the *_ROOT_URL constants below add the scheme, while the full URLs above
     * spell their hosts out literally and won't follow a change here.
     */
    public static final String MALL_ROOT_DOMAIN = "shop.example";

    public static final String APPS_ROOT_DOMAIN = "store.example";

    public static final String HAMIFANS_ROOT_DOMAIN = "account.example";

    /**
     * Joined at compile time into a URL with no trailing slash, so any path appended to it needs
     * its own leading '/'.
     */
    public static final String MALL_ROOT_URL = "http://" + MALL_ROOT_DOMAIN;

    public static final String APPS_ROOT_URL = "http://" + APPS_ROOT_DOMAIN;

    public static final String HAMIFANS_ROOT_URL= "http://" + HAMIFANS_ROOT_DOMAIN;

    public static final String COOKIE_RESET_VALUE = "-----";

    public static final String MALL_BASIC_WWW_AUTH_USER_NAME = "8zIaaS5bs7k=";

    public static final String MALL_BASIC_WWW_AUTH_PASSWORD = "L7oGekM1c8BoNHLJ14ZSWg==";

    public static final String URL_INFO_HAMISOFT_LOGIN = "HamiSoft001";

    public static final String URL_INFO_HAMISOFT_LOGOUT = "HamiSoft002";

    /**
     * LOG_VERBOSE starts a chain: LOG_DEBUG copies it, LOG_INFO copies LOG_DEBUG and LOG_WARN
     * copies LOG_INFO. With false here all four are false, and setting it to true turns all four
     * on.
     */
    public static final boolean LOG_VERBOSE = false;

    public static final boolean LOG_DEBUG = LOG_VERBOSE;

    public static final boolean LOG_INFO = LOG_DEBUG;

    public static final boolean LOG_WARN = LOG_INFO;

    /**
     * Set directly rather than through the chain, so error logging stays on whatever LOG_VERBOSE
     * holds.
     */
    public static final boolean LOG_ERROR = true;

}
