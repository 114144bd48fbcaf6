// Stands in for: the player library com.sellavo (no registry serves it), metadata.MetadataParser.
// Written from its callers in com.sellavo.view (Id3Parser is one). The stand-in parses no metadata, so the
// type has no members.
package com.sellavo.metadata;

/** Turns timed metadata into T. */
public interface MetadataParser<T> {
}
