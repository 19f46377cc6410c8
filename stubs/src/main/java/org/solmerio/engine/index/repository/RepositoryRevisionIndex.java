// Stand-in for the host engine's org.solmerio.engine.index.repository.RepositoryRevisionIndex (not part of this program): only the members this program calls.
package org.solmerio.engine.index.repository;

import java.util.ArrayList;
import java.util.Optional;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/** Maps the revisions of a repository (e.g. commit hashes) to the commits they were analyzed as. */
@Index(name = RepositoryRevisionIndex.INDEX_NAME)
public class RepositoryRevisionIndex extends IndexBase implements IProjectIndex {

	/** Index name. */
	public static final String INDEX_NAME = "repository-revisions";

	/** Creates the index on the given store. */
	public RepositoryRevisionIndex(IStore store) {
		super(store);
	}

	/** Returns the earliest commit the revision was analyzed as. */
	public Optional<CommitDescriptor> getFirstCommit(String revision) throws StorageException {
		return getCommits(revision).stream().min(CommitDescriptor.BY_TIMESTAMP_COMPARATOR);
	}

	private ArrayList<CommitDescriptor> getCommits(String revision) throws StorageException {
		ArrayList<CommitDescriptor> commits = StorageUtils.deserialize(store.getWithString(revision));
		if (commits == null) {
			return new ArrayList<>();
		}
		return commits;
	}
}
