// Stands in for: the vendor cloud's check of an app's signature. The cloud holds the public half of the
// key pair whose private half the app keeps as Const.APPKEY; the app signs /v1/authenticate's nonce with
// it (CloudTalkRsaPrivateKey: RSA/ECB/PKCS1Padding in encrypt mode with the private key, i.e. block type 1).
package cloudstub;

import org.apache.commons.codec.binary.Hex;

import java.math.BigInteger;

/** The app's RSA public key and the check of a nonce's signature as login2 carries it. */
final class AppKey {

	/** The app the key belongs to (Const.APPID); /v1/authenticate takes it as "appuid". */
	static final String APPID = "renvidex-android";

	static final BigInteger MODULUS = new BigInteger(
			"be371802008eb220f044cb7e12fd12618df24cca2919d4c0685c50ebb4819511416fbe1ff2748f0b34ceaa74580a98ed"
			+ "a29da1fc4d700ea9396cf0f705eca27c27d25ca707baab9de86a7f72f82bbc8d37259ba9395920beeb42bd9979d09ba3"
			+ "0669032d87289cb7da9c27e474e996ce7fb2c2eef5c32b50a8b2302a9a611ce3", 16);

	static final BigInteger PUBLIC_EXPONENT = BigInteger.valueOf(65537);

	/** Bytes in a signature: the modulus length. */
	static final int SIZE = (MODULUS.bitLength() + 7) / 8;

	private AppKey() {
	}

	/** Checks a signature of a nonce, both hex (the signature in the form login2 carries it, as P2PCloud stores it). */
	static boolean verify(String signature, String nonce) {
		try {
			byte[] raw = Hex.decodeHex(signature);
			return raw.length == SIZE && verifyBytes(raw, Hex.decodeHex(nonce));
		} catch (Exception e) {
			return false;
		}
	}

	/** RSA check: sig^e mod n must be 00 01 FF..FF 00 nonce, SIZE bytes. */
	static boolean verifyBytes(byte[] sig, byte[] nonce) {
		BigInteger s = new BigInteger(1, sig);
		if (s.compareTo(MODULUS) >= 0 || nonce.length > SIZE - 11)
			return false;
		byte[] em = new byte[SIZE];
		em[1] = 1;
		int sep = SIZE - nonce.length - 1;
		for (int i = 2; i < sep; i++)
			em[i] = (byte) 0xff;
		System.arraycopy(nonce, 0, em, sep + 1, nonce.length);
		return s.modPow(PUBLIC_EXPONENT, MODULUS).equals(new BigInteger(1, em));
	}
}
