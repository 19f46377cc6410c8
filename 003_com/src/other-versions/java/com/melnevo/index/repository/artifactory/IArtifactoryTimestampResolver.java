package com.melnevo.index.repository.artifactory;

import java.util.Optional;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.collections.Pair;

/**
 * Implementations will be used to resolve timestamps and revisions from a given artifact item. An implementation is
 * allowed to never return timestamps, in which case nothing will be resolved.
 */
public interface IArtifactoryTimestampResolver extends AutoCloseable {

	/**
	 * Attempts to resolve both revision (String - if applicable) and timestamp for the given artifact item.
	 *
	 * @param item artifact item to resolve
	 * @param branchName name of the branch to resolve or null/empty if a non branch-specific timestamp resolution should
	 *                   be performed
	 * @return An optional pair of revision and timestamp, filled if a timestamp and revision could be resolved from the
	 * given item AND the branchName (if one was given).
	 */
	Optional<Pair<String, CommitDescriptor>> resolveRevisionAndTimestamp(SimpleArtifactoryClient.ItemData item,
																		 String branchName) throws RepositoryException;

	/**
	 * Attempts to resolve a timestamp for the given revision/branch combination.
	 *
	 * @param revision string representation of the revision
	 * @param branchName name of the branch to resolve or null/empty if a non branch-specific timestamp resolution should
	 *                   be performed
	 * @return the timestamp for the given revision and branch combination. Filled if a timestamp could be resolved for
	 * the given revision/branch combination.
	 */
	Optional<CommitDescriptor> resolveTimestamp(String revision, String branchName) throws RepositoryException;

}
