package com.VelreRel.utils;

import android.util.Base64;

import com.VelreRel.exception.kindroidDesException;

import java.nio.charset.Charset;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES for the account API envelope ("parad") and the push channel. The cipher text travels as
 * one line of Base64 (no line breaks), since the push server sends one message per line and the
 * request's Content-Length counts its characters.
 */
public class Encrypt {

	private static final Charset UTF8 = Charset.forName("UTF-8");

	/**
	 * DES/ECB/PKCS5Padding. The key is the UTF-8 bytes of the given string; DES uses the first
	 * eight of them.
	 */
	private static Cipher desCipher(int mode, String key) throws Exception {
		SecretKeyFactory factory = SecretKeyFactory.getInstance("DES");
		SecretKey secretKey = factory.generateSecret(new DESKeySpec(key.getBytes(UTF8)));
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		cipher.init(mode, secretKey);
		return cipher;
	}

	/**
	 * Encrypts the UTF-8 bytes of plain and returns them as Base64.
	 */
	public static String qucDesEncryptStr(String plain, String key) throws kindroidDesException {
		try {
			byte[] encrypted = desCipher(Cipher.ENCRYPT_MODE, key).doFinal(plain.getBytes(UTF8));
			return Base64.encodeToString(encrypted, Base64.NO_WRAP);
		} catch (Exception e) {
			throw new kindroidDesException("DES encrypt failed: " + e);
		}
	}

	/**
	 * Reverses qucDesEncryptStr: Base64 text in, the UTF-8 plain text out.
	 */
	public static String qucDesDencrypt(String cipherText, String key) throws kindroidDesException {
		try {
			byte[] decrypted = desCipher(Cipher.DECRYPT_MODE, key).doFinal(
					Base64.decode(cipherText, Base64.NO_WRAP));
			return new String(decrypted, UTF8);
		} catch (Exception e) {
			throw new kindroidDesException("DES decrypt failed: " + e);
		}
	}
}
