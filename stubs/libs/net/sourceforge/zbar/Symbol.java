// Stand-in for the ZBar Android bindings (net.sourceforge.zbar), which no registry serves; written from
// the app's calls (QRScanActivity). Decoding is handed on to ZXing core.
package net.sourceforge.zbar;

/** One decoded code. */
public class Symbol {
	private final String data;

	Symbol(String data) {
		this.data = data;
	}

	/** The decoded text. */
	public String getData() {
		return data;
	}
}
