// Stand-in for the host engine's org.solmerio.engine.index.core.path_lookup.IMatchingPathsLookup (not part of this program): only the members this program calls.
package org.solmerio.engine.index.core.path_lookup;

import java.util.Optional;

import org.solmerio.engine.persistence.store.StorageException;

/** Finds the uniform path in a project that best matches a path from an outside source (e.g. a report). */
public interface IMatchingPathsLookup {

	/** Returns the uniform path that best matches the path, if there is one. */
	Optional<String> lookupBestPath(String path) throws StorageException;
}
