package net.renvifen.hamiapps.am.store;

/**
 * These codes are the first argument of the listener callbacks and reach clients across the
 * binder. Changing an existing value changes what clients receive.
 */
public interface ResultCode {
	
	public static final int SUCCESS = 0;
	
	// unknown
	public static final int ERROR_UNKNOWN = 1;
	
	// argument
	public static final int ERROR_ARGUMENT = 2;
	
	// get IMEI
	public static final int ERROR_NO_IMEI = 3;
	
	// get user credential
	public static final int ERROR_NOT_FOUND_USER_CREDENTIAL = 4;
	
	// data network
	public static final int ERROR_DATA_NETWORK_NOT_AVAILABLE = 5;
	
	// HTTP connection
	public static final int ERROR_HTTP_CONECTION = 6;
	
	// service
	public static final int ERROR_SERVICE_NOT_AVAILABLE = 7;
	
	// transaction not found
	public static final int ERROR_NOT_FOUND_TRANSACTION = 8;
	
}
