/*
 * Holds the bundle keys used by the binding intent and by license provisioning requests, plus the
 * logging switches for this package.
 */
package net.renvifen.hamiapps.am.tunnel;

public class Constants {
	/**
	 * TunnelService.onBind reads only the SDK version key; LicenseProvisionTask reads the others.
	 */
	public static final String KEY_INT_SDK_VERSION = "SDK_VERSION";
	public static final String KEY_STRING_PACKAGE_NAME = "PACKAGE_NAME";
	public static final String KEY_INT_LICENSE_TYPE = "LICENSE_TYPE";
	public static final String KEY_STRING_LICENSE_DATA = "LICENSE_DATA";
	public static final String KEY_STRING_LICENSE_SIGNATURE = "LICENSE_SIGNATURE";
	public static final String KEY_STRING_USER_ID = "USER_ID";
	
    /* debug settings start */
    public static final boolean LOG_VERBOSE = net.renvifen.hamiapps.am.Constants.LOG_VERBOSE;
    /**
     * Each flag copies the application-wide setting, so the tunnel classes switch along with it.
     */
    public static final boolean LOG_DEBUG = net.renvifen.hamiapps.am.Constants.LOG_DEBUG;
    public static final boolean LOG_INFO = net.renvifen.hamiapps.am.Constants.LOG_INFO;
    public static final boolean LOG_WARN = net.renvifen.hamiapps.am.Constants.LOG_WARN;
    public static final boolean LOG_ERROR = net.renvifen.hamiapps.am.Constants.LOG_ERROR;
    /* debug settings end */
}
