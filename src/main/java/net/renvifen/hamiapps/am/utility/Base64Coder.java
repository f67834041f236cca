package net.renvifen.hamiapps.am.utility;

import android.util.Base64;

/** Base64 in lines of 76 characters, as the stored user data and PIN use it. */
public class Base64Coder {

    /**
     * Base64.DEFAULT breaks lines and ends the output with a newline, and the decoder accepts
     * those line breaks.
     */
    public static String encodeLines(byte[] in) {
        return Base64.encodeToString(in, Base64.DEFAULT);
    }

    public static byte[] decodeLines(String s) {
        return Base64.decode(s, Base64.DEFAULT);
    }
}
