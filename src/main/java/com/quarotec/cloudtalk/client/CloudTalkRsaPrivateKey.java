/*
 * Wraps a JDK RSA private key built either from a raw modulus and private exponent or from PKCS#8
 * bytes. It exports the key in its standard encoding and signs by encrypting with the private key.
 */
package com.quarotec.cloudtalk.client;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPrivateKeySpec;

import javax.crypto.Cipher;

/**
 * RSA private key.
 */
public class CloudTalkRsaPrivateKey implements CloudTalkPrivateKey {

	protected static final String ENCRYPT_ALGORITHM = "RSA/ECB/PKCS1Padding";
	protected static final String KEY_ALGORITHM = "RSA";

	private final PrivateKey key;

	public CloudTalkRsaPrivateKey(byte[] modulus, byte[] exponent) throws GeneralSecurityException {
		KeyFactory fact = KeyFactory.getInstance(KEY_ALGORITHM);
		// BigInteger(1, …) reads each array as an unsigned big-endian magnitude, so a first byte
		// of 0x80 or above is not taken as a negative sign.
		key = fact.generatePrivate(new RSAPrivateKeySpec(new BigInteger(1, modulus), new BigInteger(1, exponent)));
	}

	public CloudTalkRsaPrivateKey(byte[] encoded) throws GeneralSecurityException {
		KeyFactory fact = KeyFactory.getInstance(KEY_ALGORITHM);
		key = fact.generatePrivate(new PKCS8EncodedKeySpec(encoded));
	}

	@Override
	public byte[] export() {
		return key.getEncoded();
	}

	@Override
	public byte[] sign(byte[] domain) throws GeneralSecurityException {
		// Applies raw PKCS#1 v1.5 padding with no hashing, so domain may be at most the modulus
		// length minus 11 bytes, for example 245 bytes for a 2048-bit key, or doFinal throws. A
		// new Cipher per call keeps calls from sharing cipher state.
		Cipher cipher = Cipher.getInstance(ENCRYPT_ALGORITHM);
		cipher.init(Cipher.ENCRYPT_MODE, key);
		return cipher.doFinal(domain);
	}

}
