/*
 * Wraps java.security.Signature to create and check signatures over a byte array, using an
 * algorithm name and key chosen by the caller. When the algorithm cannot be found, the key is
 * rejected or signing fails, the error is logged. sign then returns null and verify returns false,
 * instead of throwing.
 */
package net.renvifen.hamiapps.am.utility;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;

public class SignatureUtility {
	
	private static final String TAG = "SignatureUtility";
	
	// content is fed into the signature
	public static byte[] sign(byte[] content, PrivateKey key, String method) {
		if (Constants.LOG_DEBUG) { AMLog.d(TAG, "sign()"); }
		try {
			// Signature requires getInstance, then init, then update, then sign; calling update
			// before initSign throws.
			Signature sig = Signature.getInstance(method);
			sig.initSign(key);
			sig.update(content);
			return sig.sign();
		} catch (NoSuchAlgorithmException e) {
			if (Constants.LOG_ERROR) { AMLog.e(TAG, e.toString()); }
		} catch (InvalidKeyException e) {
			if (Constants.LOG_ERROR) { AMLog.e(TAG, e.toString()); }
		} catch (SignatureException e) {
			if (Constants.LOG_ERROR) { AMLog.e(TAG, e.toString()); }
		}
		return null;
	}
	
	// content is fed into the verification
	public static boolean verify(byte[] content, PublicKey key, String method, byte[] sign) {
		if (Constants.LOG_DEBUG) { AMLog.d(TAG, "verify()"); }
		try {
			Signature sig = Signature.getInstance(method);
			sig.initVerify(key);
			sig.update(content);
			// A false result can mean either a mismatched signature or one of the failures caught
			// below, so callers cannot tell the two apart.
			return sig.verify(sign);
		} catch (NoSuchAlgorithmException e) {
			if (Constants.LOG_ERROR) { AMLog.e(TAG, e.toString()); }
		} catch (InvalidKeyException e) {
			if (Constants.LOG_ERROR) { AMLog.e(TAG, e.toString()); }
		} catch (SignatureException e) {
			if (Constants.LOG_ERROR) { AMLog.e(TAG, e.toString()); }
		}
		return false;
	}
	/**
	 * Private so the class is used only through its static methods.
	 */
	private SignatureUtility() { } 
}
