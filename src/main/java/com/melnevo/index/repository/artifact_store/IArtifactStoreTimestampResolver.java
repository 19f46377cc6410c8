package com.melnevo.index.repository.artifact_store;

import java.util.Optional;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.collections.Pair;

/** This class handles the timestamp resolving of {@link com.melnevo.index.repository.artifact_store.SimpleArtifactStoreClientBase.ItemData}. */
public interface IArtifactStoreTimestampResolver extends AutoCloseable {

	/**
	 * Returns the revision and the commit descriptor if the timestamp can be resolved.
	 */
	Optional<Pair<String, CommitDescriptor>> resolveRevisionAndTimestamp(SimpleArtifactStoreClientBase.ItemData item,
																		 String branch) throws RepositoryException;

	/**
	 * Returns the commit descriptor extracted from the provided revision label.
	 * <b>Note:</b> A revision might not always be retrievable by providing the 'created' timestamp of the
	 * corresponding {@link com.melnevo.index.repository.artifact_store.SimpleArtifactStoreClientBase.ItemData}.
	 * This is, for example, the case for snapshot archives where the revision is retrieved indirectly from the path.
	 * To fetch the revision information from snapshot archives, this method provides access extracting the timestamp
	 * using the given revision string.
	 */
	Optional<CommitDescriptor> resolveTimestamp(String revision, String branch) throws RepositoryException;
}
