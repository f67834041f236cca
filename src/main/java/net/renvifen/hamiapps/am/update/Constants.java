/*
 * Gathers the fixed values the update package shares. These are log switches taken from the
 * app-wide Constants, broadcast actions for retry alarms and notification events, intent extra
 * keys, notification ids, preference keys for next-run times, retry intervals in milliseconds,
 * server URLs and encrypted basic-auth credentials. UpdateAMService, for example, waits the
 * success interval after an answered check and the failure interval after a failed or skipped one.
 */
package net.renvifen.hamiapps.am.update;

public class Constants {

    /**
     * Each log flag copies the app-wide setting, so changing it there also changes logging in this
     * package.
     */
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

    /** Alarm actions that start a service again, sent to UpdateReceiver. */
    public static final String ACTION_UPDATE_AM_RETRY = "net.renvifen.hamiapps.am.action.UPDATE_AM_WAKEUP";
    /**
     * UpdateAMService sends its retry action with an explicit class name set on the intent, so the
     * alarm reaches UpdateReceiver.
     */
    public static final String ACTION_UPDATE_APP_RETRY = "net.renvifen.hamiapps.am.action.UPDATE_APP_WAKEUP";
    public static final String ACTION_MSG_DELIVERY_RETRY = "net.renvifen.hamiapps.am.action.MSG_DELIVERY_WAKEUP";
    public static final String ACTION_UPDATE_COVERFLOW_RETRY = "net.renvifen.hamiapps.am.action.UPDATE_COVERFLOW_WAKEUP";

    /** Notification actions: hidden (deleted) and opened (clicked). */
    public static final String ACTION_UPDATE_AM_HIDE = "net.renvifen.hamiapps.am.action.UPDATE_AM_HIDE";
    public static final String ACTION_UPDATE_APP_HIDE = "net.renvifen.hamiapps.am.action.UPDATE_APP_HIDE";
    public static final String ACTION_MSG_DELIVERY_HIDE = "net.renvifen.hamiapps.am.action.MSG_DELIVERY_HIDE";
    /**
     * Open and hide actions exist for the self-update, app-update and message kinds; coverflow has
     * only a retry action.
     */
    public static final String ACTION_UPDATE_AM_OPEN = "net.renvifen.hamiapps.am.action.UPDATE_AM_OPEN";
    public static final String ACTION_UPDATE_APP_OPEN = "net.renvifen.hamiapps.am.action.UPDATE_APP_OPEN";
    public static final String ACTION_MSG_DELIVERY_OPEN = "net.renvifen.hamiapps.am.action.MSG_DELIVERY_OPEN";

    /**
     * Extra keys shared by senders and receivers. MsgDeliveryActivity, for example, reads TITLE,
     * CONTENT, URL and NOTIFY_ID.
     */
    public static final String INTENT_EXTRA_STRING_TITLE = "TITLE";
    public static final String INTENT_EXTRA_STRING_CONTENT = "CONTENT";
    public static final String INTENT_EXTRA_STRING_URL = "URL";
    public static final String INTENT_EXTRA_INT_NOTIFY_ID = "NOTIFY_ID";
    public static final String INTENT_EXTRA_STRING_PACKAGE_NAME = "PACKAGE_NAME";
    public static final String INTENT_EXTRA_INT_VERSION_CODE = "VERSION_CODE";
    public static final String INTENT_EXTRA_STRING_APK_URL = "APK_URL";

    /**
     * Both fixed ids lie below NOTIFICATION_MSG_DELIVERY_PLUS_ID, so they never overlap the
     * per-message id range.
     */
    public static final int NOTIFICATION_AM_NEW_VERSION_ID = 1;
    public static final int NOTIFICATION_APP_NEW_VERSION_ID = 2;
    /** Message notifications use the ids from this one up, one per message. */
    public static final int NOTIFICATION_MSG_DELIVERY_PLUS_ID = 100;

    /** Preference keys, in elapsed-realtime milliseconds for the next times. */
    public static final String PREFERENCE_NEXT_UPDATE_AM_TIME = "next_update_am_time";
    public static final String PREFERENCE_NEXT_UPDATE_APP_TIME = "next_update_app_time";
    public static final String PREFERENCE_NEXT_MSG_DELVIERY_TIME = "next_msg_delivery_time";
    public static final String PREFERENCE_LAST_MSG_DELIVERY_COUNT = "last_msg_delivery_count";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in an int before widening to long.
     * UpdateAMService treats a stored next time more than this far ahead as already due.
     */
    public static final long UPDATE_AM_SUCCESS_NEXT_INTERVAL = 24 * 60 * 60 * 1000; // one day
    /**
     * 1 * 60 * 60 * 1000 = 3,600,000 ms, used after a failed check or when no usable network is
     * up.
     */
    public static final long UPDATE_AM_FAILURE_NEXT_INTERVAL = 1 * 60 * 60 * 1000; // one hour
    public static final long UPDATE_APP_SUCCESS_NEXT_INTERVAL = 24 * 60 * 60 * 1000;
    public static final long UPDATE_APP_FAILURE_NEXT_INTERVAL = 1 * 60 * 60 * 1000;
    public static final long MSG_DELIVERY_SUCCESS_NEXT_INTERVAL = 24 * 60 * 60 * 1000;
    public static final long MSG_DELIVERY_FAILURE_NEXT_INTERVAL = 1 * 60 * 60 * 1000;
    public static final long UPDATE_COVERFLOW_SUCCESS_NEXT_INTERVAL = 24 * 60 * 60 * 1000;
    public static final long UPDATE_COVERFLOW_FAILURE_NEXT_INTERVAL = 1 * 60 * 60 * 1000;

    public static final String UPDATE_AM_URL = "http://shop.example/buy/UpdateAM";
    /** The query ("userID=...&IMEI=...") is appended. */
    public static final String UPDATE_APP_URL = "http://store.example/plaza/UpdateApp?";
    /** The query ("userID=...&IMEI=...") is appended. */
    public static final String MSG_DELIVERY_URL = "http://store.example/plaza/MsgDelivery?";
    public static final String UPDATE_COVERFLOW_URL = "http://store.example/plaza/Coverflow";

    /**
     * DES+Base64 basic-auth credentials for the user-software calls. The encrypted values are
     * not known here.
     */
    public static final String USER_SOFT_BASIC_WWW_AUTH_USER_NAME = "";
    public static final String USER_SOFT_BASIC_WWW_AUTH_PASSWORD = "";
}
