/*
 * DSA key generation, key encoding and decoding, and signing and verification. Keys leave as bytes
 * through getPublicKey and getPrivateKey(KeyPair): the public key in X.509 form and the private
 * key in PKCS#8 form. They come back through the byte-array overloads. Each method builds its own
 * KeyPairGenerator, Signature or KeyFactory. Every failure is logged and yields null or false
 * instead of an exception.
 */
package net.renvifen.hamiapps.am.utility;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

/**
 * DSA (Digital Signature Algorithm)
 */
public class DSAUtility {

	private static final String TAG = DSAUtility.class.getSimpleName();

	private DSAUtility() {
	}

	public static byte[] getPublicKey(KeyPair keyPair) {
		if (Constants.LOG_DEBUG) {
			AMLog.d(TAG, "getPublicKey()");
		}

		PublicKey publicKey = keyPair.getPublic();
		return publicKey.getEncoded();
	}

	public static byte[] getPrivateKey(KeyPair keyPair) {
		if (Constants.LOG_DEBUG) {
			AMLog.d(TAG, "getPrivateKey()");
		}

		PrivateKey privateKey = keyPair.getPrivate();
		return privateKey.getEncoded();
	}

	/**
	 * keyLength goes straight to the generator; a length the provider rejects is logged and null
	 * is returned.
	 */
	public static KeyPair generateKeyPair(int keyLength) {
		if (Constants.LOG_DEBUG) {
			AMLog.d(TAG, "generateKeyPair()");
		}

		KeyPair keyPair = null;
		try {
			KeyPairGenerator keygen = KeyPairGenerator.getInstance("DSA");
			keygen.initialize(keyLength);
			keyPair = keygen.genKeyPair();
		} catch (Exception e) {
			if (Constants.LOG_ERROR) {
				AMLog.e(TAG, e.toString());
			}
		}

		return keyPair;
	}

	/**
	 * Signs sourceBytes in one update; a null or wrong-type key makes initSign throw, and null is
	 * returned.
	 */
	public static byte[] getSignature(byte[] sourceBytes, PrivateKey privateKey) {
		if (Constants.LOG_DEBUG) {
			AMLog.d(TAG, "getSignature()");
		}

		byte[] signature = null;

		try {
			Signature sig = Signature.getInstance("DSA");

			sig.initSign(privateKey);
			sig.update(sourceBytes);
			signature = sig.sign();
		} catch (Exception e) {
			if (Constants.LOG_ERROR) {
				AMLog.e(TAG, e.toString());
			}
		}

		return signature;
	}

	/**
	 * Checks a signature.
	 *
	 * @param sigBytes The bytes of an existing signature.
	 * @param sourceBytes The data upon which <code>sigBytes</code>
	 * has supposedly been generated.
	 * @param publicKey The key used to verify the signature.
	 *
	 * @return <CODE>boolean</CODE> Whether or not the signature is valid
	 * for <code>sourceBytes</code>; false on any error.
	 */
	public static synchronized boolean checkSignature(byte[] sigBytes, byte[] sourceBytes, PublicKey publicKey) {
		if (Constants.LOG_DEBUG) {
			AMLog.d(TAG, "checkSignature()");
		}

		boolean result = false;

		try {
			// Any failure, such as a malformed signature or a wrong key type, is caught below and
			// leaves the result false, the same as a signature that does not match.
			Signature sig = Signature.getInstance("DSA");

			sig.initVerify(publicKey);
			sig.update(sourceBytes);
			// Return the result
			result = sig.verify(sigBytes);
		} catch (Exception e) {
			if (Constants.LOG_ERROR) {
				AMLog.e(TAG, e.toString());
			}
		}

		return result;
	}

	/**
	 * Expects the X.509 bytes produced by getPublicKey(KeyPair). Bytes in another format, or a key
	 * that is not DSA, make the parse or the cast fail, and null is returned.
	 */
	public static DSAPublicKey getPublicKey(byte[] publicKeyEncoded) {
		if (Constants.LOG_DEBUG) {
			AMLog.d(TAG, "getPublicKey()");
		}

		DSAPublicKey publicKey = null;

		try {
			KeyFactory keyFactory = KeyFactory.getInstance("DSA");
			X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(publicKeyEncoded);
			publicKey = (DSAPublicKey) keyFactory.generatePublic(publicKeySpec);
		} catch (Exception e) {
			if (Constants.LOG_ERROR) {
				AMLog.e(TAG, e.toString());
			}
		}

		return publicKey;
	}

	/**
	 * Expects PKCS#8 bytes such as those from getPrivateKey(KeyPair); anything else gives null.
	 */
	public static DSAPrivateKey getPrivateKey(byte[] privateKeyEncoded) {
		if (Constants.LOG_DEBUG) {
			AMLog.d(TAG, "getPrivateKey()");
		}

		DSAPrivateKey privateKey = null;

		try {
			KeyFactory keyFactory = KeyFactory.getInstance("DSA");
			PKCS8EncodedKeySpec privateKeySpec = new PKCS8EncodedKeySpec(privateKeyEncoded);
			privateKey = (DSAPrivateKey) keyFactory.generatePrivate(privateKeySpec);
		} catch (Exception e) {
			if (Constants.LOG_ERROR) {
				AMLog.e(TAG, e.toString());
			}
		}

		return privateKey;
	}
}
