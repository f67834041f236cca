/*
 * Encrypts and decrypts strings with DES under a fixed built-in key, carrying the ciphertext as
 * Base64 text. encrypt turns the UTF-8 bytes into ciphertext and encodes it with
 * Base64Coder.encodeLines; decrypt undoes each step in reverse. Both return null for null input,
 * or on any failure after printing the stack trace. The key and cipher are rebuilt on every call,
 * so calls share no state.
 */
package net.renvifen.hamiapps.am.utility;

import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class DESEncryption {

	private static final String UNICODE_FORMAT = "UTF8";
    private static final String DES_ENCRYPTION_SCHEME = "DES";
    private static final String ENCRYPTION_KEY = "DES_KEY_PLACEHOLDER";

    public static String encrypt(String unencryptedString) {
		String encryptedString = null;

		if (unencryptedString == null) {
			return encryptedString;
		}

		try {
            // DESKeySpec uses the first 8 bytes of the key bytes and throws if fewer are given;
            // SecretKeyFactory turns them into a DES key.
            KeySpec myKeySpec = new DESKeySpec(ENCRYPTION_KEY.getBytes(UNICODE_FORMAT));
            SecretKey myKey = SecretKeyFactory.getInstance(DES_ENCRYPTION_SCHEME).generateSecret(myKeySpec);
            // The bare "DES" name takes the provider's default mode and padding, so encrypt and
            // decrypt must run against the same provider for their output to match.
            Cipher cipher = Cipher.getInstance(DES_ENCRYPTION_SCHEME);
            cipher.init(Cipher.ENCRYPT_MODE, myKey);
            byte[] plainText = unencryptedString.getBytes(UNICODE_FORMAT);
            byte[] encryptedText = cipher.doFinal(plainText);
            encryptedString = Base64Coder.encodeLines(encryptedText);
        } catch (Exception e) {
			e.printStackTrace();
        }

		return encryptedString;
	}

	public static String decrypt(String encryptedString) {
		String decryptedText = null;

        if (encryptedString == null) {
        	return decryptedText;
		}

        try {
            KeySpec myKeySpec = new DESKeySpec(ENCRYPTION_KEY.getBytes(UNICODE_FORMAT));
            SecretKey myKey = SecretKeyFactory.getInstance(DES_ENCRYPTION_SCHEME).generateSecret(myKeySpec);
            Cipher cipher = Cipher.getInstance(DES_ENCRYPTION_SCHEME);
            cipher.init(Cipher.DECRYPT_MODE, myKey);
            // Expects text in the line-wrapped form that encodeLines produces; malformed input
            // makes the decode fail, and null is returned.
            byte[] encryptedText = Base64Coder.decodeLines(encryptedString);
            byte[] plainText = cipher.doFinal(encryptedText);
            decryptedText = bytes2String(plainText);
        } catch (Exception e) {
			e.printStackTrace();
        }

		return decryptedText;
	}

	private static String bytes2String(byte[] bytes) {
		return new String(bytes, java.nio.charset.Charset.forName(UNICODE_FORMAT));
	}

}
