package net.renvifen.hamiapps.am.mim;

/**
 * Constants for this package; most keys alias the parent package's constants so callers and the
 * service read the same Intent extras.
 */
public class Constants {
	/**
	 * MIM Service request service ACTION. 
	 */
	public static final String ACTION_MIM_INJECT = net.renvifen.hamiapps.am.Constants.ACTION_MIM_INJECT;	
	
	/**
	 * The KEY to put MIM operation code in Intent.
	 * @see {@link MIMOpcode#REQUEST_APK_AND_LICENSE}
	 * @see {@link MIMOpcode#REQUEST_APK}
	 * @see {@link MIMOpcode#REQUEST_LICENSE}
	 */
	public static final String KEY_INT_OPCODE = net.renvifen.hamiapps.am.Constants.KEY_INT_OPCODE;
	
	/**
	 * The KEY to put Global Order ID in Intent. The Global Order IDs are separated by comma. 
	 */
	public static final String KEY_STRING_GLOBAL_ORDER_ID = net.renvifen.hamiapps.am.Constants.KEY_STRING_GLOBAL_ORDER_ID;
	
	/**
	 * The KEY to put Display Name in Intent. The Display Names are separated by comma. If you put Global Order IDs 1,2,3, the number of display names has to be as same as the Global Order Ids: 1,2,3. 
	 */
	public static final String KEY_STRING_DISPLAY_NAME = net.renvifen.hamiapps.am.Constants.KEY_STRING_DISPLAY_NAME;
	
	/**
	 * The KEY to put if Service is in background in Intent. Put 1 for MIMService to proceed in background. Put 0 for Activity.
	 */
	public static final String KEY_INT_BACKGROUND_SERVICE = net.renvifen.hamiapps.am.Constants.KEY_INT_BACKGROUND_SERVICE;
	
	/**
	 * The KEY to get NOTIFY ID. 
	 */
	public static final String KEY_INT_MIM_NOTIFY_ID = "MIM_NOTIFY_ID";
	
	/**
	 * Request License URL for MIM. 
	 */
	public static final String MIM_LICENSE_URL = "https://store.example/buy/DLV_LIC_MIM";
	
	/**
	 * Request App URL for MIM. 
	 */
	public static final String MIM_DOWNLOAD_APK_URL = "https://store.example/buy/DLV_APK_MIM";
	
	/**
	 * These log switches mirror the parent package's values, so flipping them there changes
	 * logging here too.
	 */
	public static final boolean LOG_VERBOSE = net.renvifen.hamiapps.am.Constants.LOG_VERBOSE;
    public static final boolean LOG_DEBUG   = net.renvifen.hamiapps.am.Constants.LOG_DEBUG;
    public static final boolean LOG_INFO    = net.renvifen.hamiapps.am.Constants.LOG_INFO;
    public static final boolean LOG_WARN    = net.renvifen.hamiapps.am.Constants.LOG_WARN;
    public static final boolean LOG_ERROR   = net.renvifen.hamiapps.am.Constants.LOG_ERROR;
}
