package net.renvifen.hamiapps.am.mim;

/**
 * Result codes for MIM requests; RESULT_OK and RESULT_CANCELED use the same values as
 * Activity.RESULT_OK and Activity.RESULT_CANCELED.
 */
public abstract class MIMResultCode {
	
	// Ok
	public static final int RESULT_OK = -1;
	
	// Request Canceled
	public static final int RESULT_CANCELED = 0;
	
	// MIM server returned no order
	public static final int RESULT_FAULIRE_NO_ORDER = 1;
	
	// The order is expired
	public static final int RESULT_FAULIRE_ORDER_EXPIRE = 2; 
	
	// other MIM return code
	public static final int RESULT_FAULIRE_OTHERS = 99; 

}
