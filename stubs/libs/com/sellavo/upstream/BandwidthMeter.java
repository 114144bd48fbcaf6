// Stands in for: the player library com.sellavo (no registry serves it), upstream.BandwidthMeter.
// Written from its callers in com.sellavo.view (HlsChunkSource takes one).
package com.sellavo.upstream;

/**
 * Estimates the bandwidth from the transfers it is told about.
 */
public interface BandwidthMeter extends TransferListener {

	/** Returned by {@link #getBitrateEstimate()} before any transfer has ended. */
	long NO_ESTIMATE = -1;

	/** Bits per second, or {@link #NO_ESTIMATE}. */
	long getBitrateEstimate();

}
