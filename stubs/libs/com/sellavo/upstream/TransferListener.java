// Stands in for: the player library com.sellavo (no registry serves it), upstream.TransferListener.
// Written from its callers in com.sellavo.view: told about each transfer a data source makes.
package com.sellavo.upstream;

/**
 * Told when a {@link DataSource} starts a transfer, moves bytes and ends it.
 */
public interface TransferListener {

	void onTransferStart();

	void onBytesTransferred(int bytes);

	void onTransferEnd();

}
