package com.melnevo.index.repository.artifactory;

import java.util.Optional;

import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.collections.Pair;

/**
 * Resolves timestamps for artifacts stored in Artifactory.
 * <p>
 * There are two strategies:
 * <ul>
 * <li>Parse the version from the full path and use VCS interpretation</li>
 * <li>Use the creation timestamp of the artifact</li>
 * </ul>
 */
public interface IArtifactoryTimestampResolver extends AutoCloseable {

	/**
	 * Attempts to extract the first revision from the given path, and find out the corresponding
	 * timestamp. Empty if this is not possible.
	 */
	Optional<Pair<String, Long>> resolveRevisionAndTimestamp(SimpleArtifactoryClient.ItemData item, String branchName) throws RepositoryException;
	
	/** Resolves the timestamp of the given revision, empty if this is not possible. */
	Optional<Long> resolveTimestamp(String revision, String branchName) throws RepositoryException;

}
