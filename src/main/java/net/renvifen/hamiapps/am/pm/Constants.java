/*
 * Settings shared by the package manager code: the log switches mirrored from the app-wide
 * Constants, sort modes, broadcast actions, the APK download address, a preference key and a limit
 * on recent tasks.
 */
package net.renvifen.hamiapps.am.pm;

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

    /**
     * Sort modes are told apart only by these distinct values, 0 to 4.
     */
    public static final int VALUE_SORT_BY_SIZE = 0;
    public static final int VALUE_SORT_BY_NAME = 1;
    public static final int VALUE_SORT_BY_TIME = 2;
    public static final int VALUE_SORT_BY_RUN = 3;
    /** Updatable first, then as listed. */
    public static final int VALUE_SORT_BY_DEFAULT_UPDATE = 4;

    public static final String BROADCAST_PROGRESS_BAR_NEED_UPDATE =
            "net.renvifen.hamiapps.am.action.PROGRESS_BAR_NEED_UPDATE";
    public static final String BROADCAST_PROGRESS_BAR_NEED_RESTART =
            "net.renvifen.hamiapps.am.action.PROGRESS_BAR_NEED_RESTART";

    /** The query ("?resolution=...") is appended. */
    public static final String PM_DOWNLOAD_APK_URL = "http://shop.example/buy/DownloadApk";

    public static final String PREFERENCE_PACKAGE_NOW_USER_ID = "package_now_user_id";

    public static final int MAX_RECENT_TASK = 20;
}
