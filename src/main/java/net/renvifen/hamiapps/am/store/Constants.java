/*
 * Shared string constants for the in-app store code. They cover keys whose names carry the value
 * type, request parameter names sent to the store, three store query endpoints, Basic
 * authentication values and logging switches.
 */
package net.renvifen.hamiapps.am.store;

public class Constants {

    public static final String KEY_INT_SDK_VERSION = "SDK_VERSION";
    public static final String KEY_STRING_PACKAGE_NAME = "PACKAGE_NAME";
    public static final String KEY_INT_VERSION_CODE = "VERSION_CODE";
    public static final String KEY_STRING_ARRAY_PRODUCT_IDETIFIERS = "PRODUCT_IDENTIFIERS";
    public static final String KEY_STRING_TRANSACTION_IDENTIFIER = "TRANSACTION_IDENTIFIER";
    public static final String KEY_STRING_RECEIPT = "RECEIPT";

    public static final String PARAMETER_SDK_VERSION = "sdkVersion";
    public static final String PARAMETER_PACKAGE_NAME = "packageName";
    public static final String PARAMETER_VERSION_CODE = "versionCode";
    /**
     * Several wire names differ from the constant names: the product identifier is sent as
     * referenceName and the transaction identifier as orderID. To match the server, change the
     * value, not the name.
     */
    public static final String PARAMETER_PRODUCT_IDENTIFIER = "referenceName";
    public static final String PARAMETER_TRANSACTION_IDENTIFIER = "orderID";
    public static final String PARAMETER_TRANSACTION_RECEIPT = "authReceipt";
    public static final String PARAMETER_PRODUCT_TYPE = "type";
    public static final String PARAMETER_USER_ID = "userID";
    public static final String PARAMETER_ORDER_STATUS = "orderStatus";
    public static final String PARAMETER_IMEI = "IMEI";

    public static final String TRANSACTION_STATE_URL = "https://shop.example/inquire/inAppTransactionQuery";
    public static final String PRODUCT_URL = "https://shop.example/inquire/inAppProductQuery";
    public static final String RESTORE_URL = "https://shop.example/inquire/inAppUserTransactionQuery";

    public static final String STORE_BASIC_WWW_AUTH_USER_NAME = "CLr4qLIC8GU=";
    public static final String STORE_BASIC_WWW_AUTH_PASSWORD = "6nX8nJJIGm8=";

    /**
     * These mirror the application-wide logging flags, so switching logging there also switches it
     * for store code.
     */
    public static final boolean LOG_VERBOSE = net.renvifen.hamiapps.am.Constants.LOG_VERBOSE;
    public static final boolean LOG_DEBUG = net.renvifen.hamiapps.am.Constants.LOG_DEBUG;
    public static final boolean LOG_INFO = net.renvifen.hamiapps.am.Constants.LOG_INFO;
    public static final boolean LOG_WARN = net.renvifen.hamiapps.am.Constants.LOG_WARN;
    public static final boolean LOG_ERROR = net.renvifen.hamiapps.am.Constants.LOG_ERROR;
}
