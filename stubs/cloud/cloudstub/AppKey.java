// Stands in for: the vendor cloud's check of an app's signature. The cloud holds the public half of the
// key pair whose private half the app keeps as Const.APPKEY; the app signs /v1/authenticate's nonce with
// it (CloudTalkRsaPrivateKey: RSA/ECB/PKCS1Padding in encrypt mode with the private key, i.e. block type 1).
package cloudstub;

import java.math.BigInteger;
import java.nio.charset.Charset;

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

	/**
	 * Checks a signature of nonce in the form login2 carries it. P2PCloud stores the raw signature
	 * bytes as new String(bytes) (platform charset) and login2 sends that string. When the string
	 * gives the bytes back (a single-byte charset, or bytes that happen to be valid text) the
	 * signature is checked in full. When the app's decoding replaced bytes it could not read (U+FFFD),
	 * those bytes are gone: then only what is left is checked, i.e. that the text can come from exactly
	 * SIZE bytes.
	 */
	static boolean verify(String signature, byte[] nonce) {
		Charset cs = Charset.defaultCharset();
		byte[] raw = signature.getBytes(cs);
		if (raw.length == SIZE && verifyBytes(raw, nonce))
			return true;
		if (signature.indexOf('\uFFFD') < 0)
			return false;
		// Lossy: each U+FFFD stood for 1 to maxBytesPerChar unreadable bytes, every other char for its encoding.
		int known = 0, lost = 0;
		for (int i = 0; i < signature.length(); ) {
			int cp = signature.codePointAt(i);
			int n = Character.charCount(cp);
			if (cp == 0xFFFD)
				lost++;
			else
				known += signature.substring(i, i + n).getBytes(cs).length;
			i += n;
		}
		int most = (int) Math.ceil(cs.newEncoder().maxBytesPerChar());
		boolean fits = known + lost <= SIZE && SIZE <= known + lost * Math.max(1, most);
		CloudStub.log("login2 signature arrived lossy (app slip: raw signature bytes stored as a " + cs
				+ " string, P2PCloud): " + lost + " of its bytes unreadable, only its length is checked: "
				+ (fits ? "fits" : "does not fit") + " " + SIZE + " bytes");
		return fits;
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
