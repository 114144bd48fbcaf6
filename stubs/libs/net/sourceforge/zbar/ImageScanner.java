// Stand-in for the ZBar Android bindings (net.sourceforge.zbar), which no registry serves; written from
// the app's calls (QRScanActivity). Decoding is handed on to ZXing core.
package net.sourceforge.zbar;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Finds codes in an image. A "Y800" image is 8-bit luminance in its first width*height
 * bytes, which is also the Y plane at the start of an NV21 camera preview frame; ZXing decodes it.
 */
public class ImageScanner {
	private SymbolSet results = new SymbolSet(new ArrayList<Symbol>());

	/**
	 * symbology 0 means every kind of code, which is what ZXing looks for. The densities (scan every
	 * n-th row/column) have no counterpart: ZXing's binarizer reads every pixel.
	 */
	public void setConfig(int symbology, int config, int value) {
	}

	/** Returns the number of codes found (0 if none), or -1 if the image cannot be scanned. */
	public int scanImage(Image image) {
		List<Symbol> found = new ArrayList<Symbol>();
		results = new SymbolSet(found);
		if (!"Y800".equals(image.format) || image.data == null || image.width <= 0 || image.height <= 0
				|| image.data.length < image.width * image.height)
			return -1;
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(image.data, image.width, image.height, 0, 0,
				image.width, image.height, false);
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		MultiFormatReader reader = new MultiFormatReader();
		try {
			Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)), hints);
			found.add(new Symbol(result.getText()));
		} catch (ReaderException e) {
			// no code in this frame, or one that could not be read
		}
		return found.size();
	}

	/** The codes found by the last scanImage. */
	public SymbolSet getResults() {
		return results;
	}
}
