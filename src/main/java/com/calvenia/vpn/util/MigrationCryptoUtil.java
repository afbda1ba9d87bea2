/*
 * Turns hand-over text into Base64 AES ciphertext and back. Both directions build their cipher
 * through cipher(mode), from a key derived the same way each time, so any install running this
 * code can read what another one wrote. Failures in either direction come back as null rather than
 * as exceptions.
 */
package com.calvenia.vpn.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encryption of the migration hand-over between installs (AES, Base64 text).
 */
public class MigrationCryptoUtil {
	private static Cipher cipher(int mode) throws Exception {
		// The key is the first 16 bytes of the SHA-256 digest of a fixed string, which makes it an
		// AES-128 key that is identical on every run and every install.
		byte[] key = MessageDigest.getInstance("SHA-256")
				.digest("com.calvenia.vpn.provider.MigrationData".getBytes(StandardCharsets.UTF_8));
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(key, 0, 16, "AES"));
		return cipher;
	}

	/**
	 * Returns null when encryption fails.
	 */
	public static String encrypt(String text) {
		try {
			// NO_WRAP on both sides keeps the Base64 on a single line with no line breaks, and
			// decrypt has to use the same flag to read it back.
			return Base64.encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(text.getBytes(StandardCharsets.UTF_8)),
					Base64.NO_WRAP);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Returns null when the text is not a hand-over of this app.
	 */
	public static String decrypt(String text) {
		try {
			// Text that is not valid Base64, or whose padding fails to check under this key,
			// throws inside doFinal or decode, and the method returns null.
			return new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(text, Base64.NO_WRAP)),
					StandardCharsets.UTF_8);
		} catch (Exception e) {
			return null;
		}
	}
}
