/*
 * Provides two unrelated byte transforms: AES in CBC mode with PKCS5 padding under one fixed key
 * and IV, with or without Base64, and a reversible in-place shuffle of a fixed-layout record. Each
 * AES method builds a new Cipher on every call, so callers share no cipher state. Any exception
 * leaves the result null, so callers must check for it. EncryptAES64 pairs with DecryptAES64, and
 * EncryptSonix pairs with DecryptSonix.
 */
package com.quarotec.cloudencrypt;

import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CloudDataEncrypt {	

	/**
	 * The key and the IV are the UTF-8 bytes of these strings. AES accepts only 16, 24 or 32 key
	 * bytes, and CBC needs exactly 16 IV bytes, so any other length makes init throw and every AES
	 * method return null.
	 */
	private final static String KeyAES = "REPLACE_WITH_KEY";	// KEY for AES
	private final static String IvAES = "REPLACE_WITH_KEY";		// IV for AES (CBC)
	
    protected static Logger log = LoggerFactory.getLogger(CloudDataEncrypt.class);
	
	CloudDataEncrypt() {
	}
	
	/**
	 * Returns raw ciphertext padded up to the next multiple of 16 bytes, and a full block longer
	 * when the input is already aligned: 20 bytes give 32, and 16 bytes also give 32.
	 */
	public static byte[] EncryptAES(byte[] plaintext) {
		AlgorithmParameterSpec mAlgorithmParameterSpec = null;
		SecretKeySpec mSecretKeySpec = null;
		byte[] encrypted = null;
		
		try {							
			mAlgorithmParameterSpec = new IvParameterSpec(IvAES.getBytes("UTF-8"));
			mSecretKeySpec = new SecretKeySpec(KeyAES.getBytes("UTF-8"), "AES");
		    Cipher mCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			mCipher.init(Cipher.ENCRYPT_MODE, mSecretKeySpec, mAlgorithmParameterSpec);			
			encrypted = mCipher.doFinal(plaintext);						
		} catch (Exception exception) {
		}
		
		return encrypted;
	}
	
	public static byte[] DecryptAES(byte[] data) {				
		AlgorithmParameterSpec mAlgorithmParameterSpec = null;
		SecretKeySpec mSecretKeySpec = null;
		byte[] decrypted = null;
		
		try {
			mAlgorithmParameterSpec = new IvParameterSpec(IvAES.getBytes("UTF-8"));
			mSecretKeySpec = new SecretKeySpec(KeyAES.getBytes("UTF-8"), "AES");					
			Cipher mCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			mCipher.init(Cipher.DECRYPT_MODE, mSecretKeySpec, mAlgorithmParameterSpec);
			decrypted = mCipher.doFinal(data);			
			
		} catch (Exception exception) {
		 	// This is the only method that logs its failure; it still returns null afterwards.
		 	log.error("AES Decrypte fail data = " + bytesToHex(data));
		 	log.error("AES Decrypte Exception = " + exception.toString());
		}
		
		return decrypted;
	}
	
    protected final static char[] hexArray = "0123456789ABCDEF".toCharArray();
    
    /**
     * Masking with 0xFF turns a signed byte into 0..255 so the shifts never index a negative slot.
     * For example, byte -1 gives v=255 and "FF", 0x0A gives "0A", and an empty array gives an
     * empty string.
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }
	
	/**
	 * Uses the same cipher as EncryptAES and then Base64-encodes the result, so 32 cipher bytes
	 * come back as 44 ASCII bytes.
	 */
	public static byte[] EncryptAES64(byte[] plaintext) {
		AlgorithmParameterSpec mAlgorithmParameterSpec = null;
		SecretKeySpec mSecretKeySpec = null;		
		byte[] encrypted = null;
		
		try {							
			mAlgorithmParameterSpec = new IvParameterSpec(IvAES.getBytes("UTF-8"));
			mSecretKeySpec = new SecretKeySpec(KeyAES.getBytes("UTF-8"), "AES");
		    Cipher mCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			mCipher.init(Cipher.ENCRYPT_MODE, mSecretKeySpec, mAlgorithmParameterSpec);			
			
			Base64 base64 = new Base64();
			
			encrypted = base64.encode(mCipher.doFinal(plaintext));			
		} catch (Exception exception) {
		}
		
		return encrypted;
	}
	
	/**
	 * Base64-decodes before decrypting; bad padding, a bad length or a wrong key returns null
	 * without logging.
	 */
	public static byte[] DecryptAES64(byte[] data) {				
		AlgorithmParameterSpec mAlgorithmParameterSpec = null;
		SecretKeySpec mSecretKeySpec = null;
		byte[] decrypted = null;
		
		try {
			Base64 base64 = new Base64();	
			
			mAlgorithmParameterSpec = new IvParameterSpec(IvAES.getBytes("UTF-8"));
			mSecretKeySpec = new SecretKeySpec(KeyAES.getBytes("UTF-8"), "AES");					
			Cipher mCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			mCipher.init(Cipher.DECRYPT_MODE, mSecretKeySpec, mAlgorithmParameterSpec);
			
			decrypted = mCipher.doFinal(base64.decode(data));
		} catch (Exception exception) {
		}
		
		return decrypted;
	}
	
	/**
	 * Changes the caller's array and returns that same array. The array needs at least 29 bytes
	 * because index 28 is written. The marker positions lie outside every swapped range, so their
	 * order against the swaps doesn't matter.
	 */
	public static byte[] EncryptSonix(byte[] EncRequest) {
		byte[] tmp = new byte[3];
		
		// Overwrite the dash positions with marker bytes, then swap bytes 2-4 with 5-7 and 15-17 with 26-28.
		EncRequest[8] = 'l';
		EncRequest[13] = 'o';
		EncRequest[18] = 'v';
		EncRequest[23] = 'e';

		for (int i = 0; i < 3; i++) {
			tmp[i] = EncRequest[i + 5];
			EncRequest[i + 5] = EncRequest[i + 2];
			EncRequest[i + 2] = tmp[i];
			
			tmp[i] = EncRequest[i + 15];
			EncRequest[i + 15] = EncRequest[i + 26];
			EncRequest[i + 26] = tmp[i];
		}
		
		return EncRequest;
	}
	
	/**
	 * Each swap is its own inverse, so repeating EncryptSonix's exchanges restores the order. The
	 * marker bytes are set back to '-', not to whatever stood there before.
	 */
	public static byte[] DecryptSonix(byte[] DecResponse) {
		byte[] tmp = new byte[3];
		
		// Restore the dash positions, then undo the swaps of bytes 2-4 with 5-7 and 15-17 with 26-28.
		DecResponse[8] = '-';
		DecResponse[13] = '-';
		DecResponse[18] = '-';
		DecResponse[23] = '-';
		
		for (int i = 0; i < 3; i++) {
			tmp[i] = DecResponse[i + 5];
			DecResponse[i + 5] = DecResponse[i + 2];
			DecResponse[i + 2] = tmp[i];
			
			tmp[i] = DecResponse[i + 15];
			DecResponse[i + 15] = DecResponse[i + 26];
			DecResponse[i + 26] = tmp[i];
		}
		
		return DecResponse;
	}
}
