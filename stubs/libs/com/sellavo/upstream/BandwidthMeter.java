// Stands in for: the player library com.sellavo (no registry serves it), upstream.BandwidthMeter.
// Written from its callers in com.sellavo.view (HlsChunkSource takes one). The stand-in has a single
// variant to choose, so no estimate is read and the type has no members.
package com.sellavo.upstream;

/**
 * Estimates the bandwidth from the transfers it is told about.
 */
public interface BandwidthMeter extends TransferListener {
}
