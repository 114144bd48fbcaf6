// Stand-in for the ZBar Android bindings (net.sourceforge.zbar), which no registry serves; written from
// the app's calls (QRScanActivity). Decoding is handed on to ZXing core.
package net.sourceforge.zbar;

/** Scanner settings, passed to ImageScanner.setConfig. */
public class Config {
	/** Scan every n-th column. */
	public static final int X_DENSITY = 0x100;
	/** Scan every n-th row. */
	public static final int Y_DENSITY = 0x101;
}
