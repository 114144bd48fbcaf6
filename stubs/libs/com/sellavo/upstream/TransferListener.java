// Stands in for: the player library com.sellavo (no registry serves it), upstream.TransferListener.
// Written from its callers in com.sellavo.view: new UriDataSource(userAgent, transferListener). Nothing
// reads a measurement in this stand-in, so the type has no members.
package com.sellavo.upstream;

/**
 * Told about the transfers a {@link DataSource} makes.
 */
public interface TransferListener {
}
