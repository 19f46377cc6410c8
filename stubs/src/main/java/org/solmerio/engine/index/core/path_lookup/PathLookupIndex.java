// Stand-in for the host engine's org.solmerio.engine.index.core.path_lookup.PathLookupIndex (not part of this program): only the members this program calls.
package org.solmerio.engine.index.core.path_lookup;

import java.util.Optional;

import org.solmerio.engine.index.core.PathLookupIndexBase;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/** The uniform paths of the code of a project, to look up paths from outside sources. */
@Index(name = PathLookupIndex.INDEX_NAME, options = { EStorageOption.BRANCHED, EStorageOption.COMPRESSED })
public class PathLookupIndex extends PathLookupIndexBase implements IMatchingPathsLookup {

	/** The name of the index. */
	public static final String INDEX_NAME = "path-lookup";

	/** Creates the index on the store. */
	public PathLookupIndex(IStore store) {
		super(store);
	}

	/** Returns the uniform path that best matches the path, if there is one (reading the paths stored now). */
	@Override
	public Optional<String> lookupBestPath(String path) {
		try {
			return createPreloadedLookup().lookupBestPath(path);
		} catch (StorageException e) {
			throw new IllegalStateException("Could not read the paths of the path lookup index", e);
		}
	}
}
