// Stand-in for the ZBar Android bindings (net.sourceforge.zbar), which no registry serves; written from
// the app's calls (QRScanActivity). Decoding is handed on to ZXing core.
package net.sourceforge.zbar;

import java.util.Iterator;
import java.util.List;

/** The codes found by the last scan. */
public class SymbolSet implements Iterable<Symbol> {
	private final List<Symbol> symbols;

	SymbolSet(List<Symbol> symbols) {
		this.symbols = symbols;
	}

	public Iterator<Symbol> iterator() {
		return symbols.iterator();
	}
}
