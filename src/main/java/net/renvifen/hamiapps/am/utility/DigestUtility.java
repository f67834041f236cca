/*
 * Digests a whole byte array with MD5, SHA-512 or "SHA", which the standard providers resolve to
 * SHA-1. These return 16, 64 and 20 bytes in turn, or null after logging on failure. The methods
 * are synchronized on the class, but each builds its own MessageDigest.
 */
package net.renvifen.hamiapps.am.utility;

import java.security.MessageDigest;

public class DigestUtility {

	/** Tag. */
	private static final String TAG = DigestUtility.class.getSimpleName();

	private DigestUtility() {
	}

	public static synchronized byte[] MD5(byte[] sourceBytes) {
		if (Constants.LOG_DEBUG) {
			AMLog.d(TAG, "MD5()");
		}

		byte[] encodeBytes = null;
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			// A null sourceBytes makes update throw; the exception is caught and null is returned.
			md5.update(sourceBytes);
			encodeBytes = md5.digest();
		} catch (Exception e) {
			if (Constants.LOG_ERROR) {
				AMLog.e(TAG, e.toString());
			}
		}

		return encodeBytes;
	}

	public static synchronized byte[] SHA512(byte[] sourceBytes) {
		if (Constants.LOG_DEBUG) {
			AMLog.d(TAG, "SHA256()");
		}

		byte[] encodeBytes = null;
		try {
			MessageDigest md5 = MessageDigest.getInstance("SHA-512");
			md5.update(sourceBytes);
			encodeBytes = md5.digest();
		} catch (Exception e) {
			if (Constants.LOG_ERROR) {
				AMLog.e(TAG, e.toString());
			}
		}

		return encodeBytes;
	}

	public static synchronized byte[] SHA(byte[] sourceBytes) {
		if (Constants.LOG_DEBUG) {
			AMLog.d(TAG, "SHA()");
		}

		byte[] encodeBytes = null;
		try {
			MessageDigest md5 = MessageDigest.getInstance("SHA");
			md5.update(sourceBytes);
			encodeBytes = md5.digest();
		} catch (Exception e) {
			if (Constants.LOG_ERROR) {
				AMLog.e(TAG, e.toString());
			}
		}

		return encodeBytes;
	}
}
