package net.renvifen.hamiapps.am.feedback;

public class Constants {

	// Debug Utils
	public static final boolean LOG_VERBOSE = net.renvifen.hamiapps.am.Constants.LOG_VERBOSE;
	public static final boolean LOG_DEBUG   = net.renvifen.hamiapps.am.Constants.LOG_DEBUG;
	public static final boolean LOG_INFO    = net.renvifen.hamiapps.am.Constants.LOG_INFO;
	public static final boolean LOG_WARN    = net.renvifen.hamiapps.am.Constants.LOG_WARN;
	public static final boolean LOG_ERROR   = net.renvifen.hamiapps.am.Constants.LOG_ERROR;
	
	/**
	 * Intent action string; whatever raises it and whatever listens for it must use this exact
	 * value.
	 */
	public static final String ACTION_RETRY = "net.renvifen.hamiapps.am.action.FEEDBACK_WAKEUP";

	// The maximum number of rows in the database
	public static final int MAX_FEEDBACK_QUEUE_SIZE = 200;
	
	public static final String INSTALL_NOTIFY_URL = 
		"http://store.example/buy/InstallNotify?";
	
	public static final String RUNNING_LOG_URL = 
		"http://store.example/buy/ServiceLog.jsp?t=running_log";

	// How early we are willing to re-retry
	public static final long RETRY_FIRST_DELAY = 60000L; // milliseconds
	
	// Constants used to control the number of MAX_FAILURE_COUNT
	public static final int MAX_FAILURE_COUNT = 15;
}
