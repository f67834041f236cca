package net.renvifen.hamiapps.am.mim;

/**
 * Operation codes carried in intents to the licensing service; only the values accepted by
 * isOpcodeDefined are valid.
 */
public abstract class MIMOpcode {

    // remove license
    public static final int REMOVE_LICENSE       = 0 ;

    // request apk
    public static final int REQUEST_APK          = 1 ;

    // request license
    public static final int REQUEST_LICENSE      = 2 ;

    // request apk and license
    public static final int REQUEST_APK_AND_LICENSE = 3;
    
    // check if a op code is defined
    public static boolean isOpcodeDefined(int opcode) {
    	// Values outside 0 to 3, such as the -1 default used when the extra is missing, return
    	// false.
    	return (opcode == REMOVE_LICENSE
    			|| opcode == REQUEST_APK
    			|| opcode == REQUEST_LICENSE
    			|| opcode == REQUEST_APK_AND_LICENSE);
    }
}
