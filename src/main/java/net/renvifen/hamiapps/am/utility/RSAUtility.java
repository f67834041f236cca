/*
 * Wraps the Java RSA provider to create key pairs, export keys as encoded bytes, rebuild keys from
 * those bytes, and encrypt or decrypt byte arrays. getPublicKey(KeyPair) and
 * getPrivateKey(KeyPair) emit the encodings that the byte[] overloads of the same names parse back
 * as X.509 and PKCS#8 specs. Key generation, encryption, decryption and key parsing log any
 * exception and return null instead of throwing.
 */
package net.renvifen.hamiapps.am.utility;

import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class RSAUtility {

	private static final String TAG = "RSAUtility";

	/**
	 * Private constructor, since only the static methods are used.
	 */
	private RSAUtility() {

	}

    public static byte[] getPublicKey(KeyPair keyPair) {
		if ( Constants.LOG_DEBUG ) AMLog.d(TAG, "getPublicKey()");
		PublicKey pbKey = keyPair.getPublic();
		// An RSA public key encodes as X.509, the format getPublicKey(byte[]) reads back.
		return pbKey.getEncoded();

	}

	public static byte[] getPrivateKey(KeyPair keyPair) {
		if ( Constants.LOG_DEBUG ) AMLog.d(TAG, "getPrivateKey()");
		PrivateKey pvKey = keyPair.getPrivate();
		// PKCS#8 encoding, matching what getPrivateKey(byte[]) parses.
		return pvKey.getEncoded();

	}

	/**
	 * 產生KeyPair
	 */
	public static KeyPair generateKeyPair(int keysize) {
		if ( Constants.LOG_DEBUG ) AMLog.d(TAG, "generateKeyPair()");
		KeyPairGenerator keyGen;
		KeyPair keypair = null;
		try {
			keyGen = KeyPairGenerator.getInstance("RSA");
			// An unsupported key size throws here, and the method then returns null.
			keyGen.initialize(keysize);
			keypair = keyGen.genKeyPair();
		} catch (Exception e) {
			if (Constants.LOG_ERROR) AMLog.e(TAG, e.toString());
		}

		return keypair;
	}

	/**
	 * 將資料Encrypt
	 */
	public static byte[] encrypt(Key key, byte[] obj) {
		if ( Constants.LOG_DEBUG ) AMLog.d(TAG, "encrypt()");
		byte[] result;

		if (key != null) {
			try {
				// The bare RSA transformation leaves mode and padding to the provider default, so
				// decrypt must run with the same defaults; input longer than the key allows fails
				// in doFinal and yields null.
				Cipher cipher = Cipher.getInstance("RSA");
				cipher.init(Cipher.ENCRYPT_MODE, key);

				result = cipher.doFinal(obj);
				return result;
			} catch (Exception e) {
				if (Constants.LOG_ERROR) {
					AMLog.e(TAG, e.toString());
				}
			}
		}

		return null;
	}

	public static byte[] decrypt(Key key, byte[] obj) {
		if ( Constants.LOG_DEBUG ) AMLog.d(TAG, "decrypt()");
		byte[] result;
		// A null key skips the cipher and returns null, as does any failure such as a mismatched
		// key or corrupted ciphertext.
		if (key != null) {
			try {
				Cipher cipher = Cipher.getInstance("RSA");
				cipher.init(Cipher.DECRYPT_MODE, key);

				result = cipher.doFinal(obj);
				return result;
			} catch (Exception e) {
				if (Constants.LOG_ERROR) {
					AMLog.e(TAG, e.toString());
				}
			}
		}

		return null;
	}

	/**
	 * 將byte[]轉回RSAPublicKey
	 */
	public static RSAPublicKey getPublicKey(byte[] in) {
		if ( Constants.LOG_DEBUG ) AMLog.d(TAG, "getPublicKey()");
		KeyFactory keyFactory;
		X509EncodedKeySpec publicKeySpec;
		RSAPublicKey publicKey = null;
		// Bytes that are not a valid X.509 key, or that decode to a non-RSA key and fail the cast,
		// end in the catch and return null.
		try {
			// 取得 Key Factory
			keyFactory = KeyFactory.getInstance("RSA");
			// 建立 Encoded Public Key Specification
			publicKeySpec = new X509EncodedKeySpec(in);
			// 產生RSA公鑰
			publicKey = (RSAPublicKey) keyFactory
					.generatePublic(publicKeySpec);
		} catch (Exception e) {
			if (Constants.LOG_ERROR) {
				AMLog.e(TAG, e.toString());
			}
		}
		return publicKey;
	}

	/**
	 * 將byte[]轉回RSAPrivateKey
	 */
	public static RSAPrivateKey getPrivateKey(byte[] in) {
		if ( Constants.LOG_DEBUG ) AMLog.d(TAG, "getPrivateKey()");
		KeyFactory keyFactory;
		PKCS8EncodedKeySpec privateKeySpec;
		RSAPrivateKey privateKey = null;
		// Expects PKCS#8 bytes such as those from getPrivateKey(KeyPair); anything else is logged
		// and returns null.
		try {
			// 取得 Private Key Factory
			keyFactory = KeyFactory.getInstance("RSA");
			// 建立 Encoded Private Key Specification
			privateKeySpec = new PKCS8EncodedKeySpec(in);
			// 產生RSA私鑰
			privateKey = (RSAPrivateKey) keyFactory
					.generatePrivate(privateKeySpec);
		} catch (Exception e) {
			if (Constants.LOG_ERROR) {
				AMLog.e(TAG, e.toString());
			}
		}
		return privateKey;
	}

}
