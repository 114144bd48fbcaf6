// Stands in for: the player library com.sellavo (no registry serves it), upstream.DefaultBandwidthMeter.
// Written from its callers in com.sellavo.view: new DefaultBandwidthMeter(), handed to UriDataSource as its
// TransferListener and to HlsChunkSource as its BandwidthMeter.
package com.sellavo.upstream;

/**
 * The bandwidth meter; nothing in the stand-in asks it for an estimate.
 */
public class DefaultBandwidthMeter implements BandwidthMeter {
}
