package com.melnevo.index.repository.artifactory;

import org.solmerio.engine.persistence.index.IProjectIndexWithDynamicName;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.LongIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Caches {@link ETimestampInterpretationFactory} results to subtantially speed up the design phase of attaching an
 * Artifactory index to a project.
 */
@Index(name = "(dynamic)", options = { EStorageOption.COMPRESSED, EStorageOption.NO_ROLLBACK })
public class TimestampResolutionCacheIndex extends LongIndex implements IProjectIndexWithDynamicName {

	public static final String BASE_NAME = "timestamp-resolution-cache";

	private String indexInstanceName;

	/** Creates a new {@link TimestampResolutionCacheIndex}. */
	public TimestampResolutionCacheIndex(IStore store) {
		super(store);
	}

	/**
	 * Retrieves the timestamp from the index, if one is stored for the provided revision/branch combination or
	 * <code>null</code> otherwise.
	 */
	public Long getTimestamp(String revision, String branchName) throws StorageException {
		// Returns null when no entry exists; TimestampCachingDecorator relies on null meaning "not
		// cached".
		return getValue(createKey(revision, branchName));
	}

	/** Stores the provided timestamp for the provided revision/branch combination in the index. */
	public void storeTimestamp(String revision, String branchName, long timestamp) throws StorageException {
		setValue(createKey(revision, branchName), timestamp);
	}

	/**
	 * The key to use in the index. We use the branchname (which includes the repository name) to allow attaching an
	 * index to another branch while having access to the timestamp resolutions on the main branch.
	 */
	private static String createKey(String revision, String branchName) {
		// Keying by branch first keeps all revisions of one branch under a common prefix. Example:
		// branch "repo/main" with revision "42" gives "repo/main@42". Because the separator is not
		// escaped, a '@' inside the branch could cause two different pairs to collide.
		return branchName + "@" + revision;
	}

	@Override
	public void setName(String indexInstanceName) {
		this.indexInstanceName = indexInstanceName;
	}

	@Override
	public String getName() {
		return indexInstanceName;
	}
}
