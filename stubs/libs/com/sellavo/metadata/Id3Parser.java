// Stands in for: the player library com.sellavo (no registry serves it), metadata.Id3Parser.
// Written from its callers in com.sellavo.view: new Id3Parser(), for a MetadataTrackRenderer of
// Map<String, Object>. The stand-in parses nothing.
package com.sellavo.metadata;

import java.util.Map;

/** ID3 tags as a map of frame id to value. */
public class Id3Parser implements MetadataParser<Map<String, Object>> {
}
