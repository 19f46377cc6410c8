// Stand-in for the host engine's org.solmerio.engine.index.repository.RepositoryOriginalPathIndex (not part of this program): only the members this program calls.
package org.solmerio.engine.index.repository;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.StringIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * For each repository (by its identifier) the original path in the repository of each uniform path of the files it
 * brought in (the two may differ, e.g. by a path prefix or a repository identifier prepended to the uniform path).
 */
@Index(name = "repository-original-paths", options = EStorageOption.BRANCHED)
public class RepositoryOriginalPathIndex extends StringIndex implements IProjectIndex {

	/** Separates the repository identifier and the uniform path in the keys. */
	private static final String KEY_SEPARATOR = "\u0000";

	/** Creates the index on the given store. */
	public RepositoryOriginalPathIndex(IStore store) {
		super(store);
	}

	/** Returns the view of the paths of the repository with the identifier. */
	public RepositoryOriginalPathView createView(String repositoryIdentifier) {
		return new RepositoryOriginalPathView(this, repositoryIdentifier);
	}

	/** The original paths of one repository. */
	public static class RepositoryOriginalPathView {

		/** The index the paths are read from. */
		private final RepositoryOriginalPathIndex index;

		/** The identifier of the repository. */
		private final String repositoryIdentifier;

		private RepositoryOriginalPathView(RepositoryOriginalPathIndex index, String repositoryIdentifier) {
			this.index = index;
			this.repositoryIdentifier = repositoryIdentifier;
		}

		/** Returns the original repository paths of the uniform paths; unknown uniform paths map to null. */
		public Map<String, String> getRepositoryPaths(List<String> uniformPaths) throws StorageException {
			List<String> keys = new ArrayList<>(uniformPaths.size());
			for (String uniformPath : uniformPaths) {
				keys.add(repositoryIdentifier + KEY_SEPARATOR + uniformPath);
			}
			List<String> repositoryPaths = index.getValues(keys);
			Map<String, String> result = new HashMap<>();
			for (int i = 0; i < uniformPaths.size(); i++) {
				result.put(uniformPaths.get(i), repositoryPaths.get(i));
			}
			return result;
		}
	}
}
