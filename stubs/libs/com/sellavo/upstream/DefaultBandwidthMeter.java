// Stands in for: the player library com.sellavo (no registry serves it), upstream.DefaultBandwidthMeter.
// Written from its callers in com.sellavo.view: new DefaultBandwidthMeter(), handed to UriDataSource as its
// TransferListener and to HlsChunkSource as its BandwidthMeter.
package com.sellavo.upstream;

import android.os.SystemClock;

/**
 * Measures bits per second over the last finished transfer.
 */
public class DefaultBandwidthMeter implements BandwidthMeter {

	private long startMs;
	private long bytes;
	private long bitrateEstimate = NO_ESTIMATE;

	@Override
	public synchronized long getBitrateEstimate() {
		return bitrateEstimate;
	}

	@Override
	public synchronized void onTransferStart() {
		startMs = SystemClock.elapsedRealtime();
		bytes = 0;
	}

	@Override
	public synchronized void onBytesTransferred(int count) {
		bytes += count;
	}

	@Override
	public synchronized void onTransferEnd() {
		long elapsedMs = SystemClock.elapsedRealtime() - startMs;
		if (elapsedMs > 0) {
			bitrateEstimate = bytes * 8000 / elapsedMs;
		}
	}

}
