/*
 * Logging switches mirrored from the app-level Constants, plus the preference file name,
 * preference keys and numeric limits used across the utility package.
 */
package net.renvifen.hamiapps.am.utility;

public class Constants {

	/** Debug log. */
	public static final boolean LOG_VERBOSE = net.renvifen.hamiapps.am.Constants.LOG_VERBOSE;
	public static final boolean LOG_DEBUG = net.renvifen.hamiapps.am.Constants.LOG_DEBUG;
	public static final boolean LOG_INFO = net.renvifen.hamiapps.am.Constants.LOG_INFO;
	public static final boolean LOG_WARN = net.renvifen.hamiapps.am.Constants.LOG_WARN;
	public static final boolean LOG_ERROR = net.renvifen.hamiapps.am.Constants.LOG_ERROR;

    /**
     * Name of the private preferences file that AMUtility.getRunningInfoPreference opens.
     */
    public static final String PREFERENCE_NAME = "<<running-info>>";
    /**
     * 5 MiB (5,242,880 bytes). AMUtility compares free internal and external space against it and
     * requires strictly more before it downloads.
     */
    public static final long AVAILABLE_INTERNAL_MEMORY_THRESHOLD = 5 * 1024 * 1024;
    public static final int CONNECTION_TIME_OUT = 10000;

    // Shared preference for "settings"
    public static final String PREFERENCE_SETTINGS_LOCK_PIN = "settings_lock_pin";
    public static final String PREFERENCE_SETTINGS_LOCK_NEW_PIN = "settings_lock_new_pin";
    public static final String PREFERENCE_SETTINGS_CONTENT_FILTERING_CATEGORY = "settings_content_filtering_category";

    // Shared preference for "cover".
    public static final String PREFERENCE_UPDATE_APPS_INFO = "update_apps_info";
    public static final String PREFERENCE_UPDATE_COVERFLOW_INFO = "update_covers_info";
    public static final String PREFERENCE_SHOWCASE_VIEW_ID = "showcase_view_id";

    // Shared preference for message delivery info.
    public static final String PREFERENCE_MSG_DELIVERY_INFO = "msg_delivery_info";
}
