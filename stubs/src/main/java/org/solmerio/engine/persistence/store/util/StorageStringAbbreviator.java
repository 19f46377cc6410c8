// Stand-in for the host engine's org.solmerio.engine.persistence.store.util.StorageStringAbbreviator (not part of this program): only the members this program calls.
package org.solmerio.engine.persistence.store.util;

/** Stand-in for the engine's StorageStringAbbreviator. */
public class StorageStringAbbreviator {
}
