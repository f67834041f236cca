package net.renvifen.hamiapps.am.utility;

public class MiscUtility {

    /** "0a1B" gives {0x0a, 0x1b}: two hex digits a byte. */
    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        // Stopping at len - 1 keeps i + 1 in range. With an odd length the last digit is dropped,
        // so "abc" gives {0xab}.
        for (int i = 0; i < len - 1; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }
}
