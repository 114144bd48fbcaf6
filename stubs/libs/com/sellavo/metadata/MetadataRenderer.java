// Stands in for: the player library com.sellavo (no registry serves it), metadata.MetadataRenderer.
// Written from its callers in com.sellavo.view (MiGuPlayerDemo.getId3MetadataRenderer()). The stand-in
// delivers no metadata, so the type has no members.
package com.sellavo.metadata;

/** Receives timed metadata of type T. */
public interface MetadataRenderer<T> {
}
