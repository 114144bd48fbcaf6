// Stand-in for the ZBar Android bindings (net.sourceforge.zbar), which no registry serves; written from
// the app's calls (QRScanActivity). Decoding is handed on to ZXing core.
package net.sourceforge.zbar;

/** A camera frame to scan: its size, its pixel format (a fourcc such as "Y800") and its bytes. */
public class Image {
	final int width;
	final int height;
	final String format;
	byte[] data;

	public Image(int width, int height, String format) {
		this.width = width;
		this.height = height;
		this.format = format;
	}

	public void setData(byte[] data) {
		this.data = data;
	}
}
