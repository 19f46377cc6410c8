/*
 * Caches which commit a revision on a branch resolves to, optionally scoped by a foreign
 * repository id, and stores each result as a serialized value under a string key. Lookups and
 * stores build their keys with the same helper, so both sides use one key format. The index name
 * is not derived here; it is supplied from outside through setName.
 */
package com.melnevo.index.repository.artifactory;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndexWithDynamicName;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Storage for the resolution of revisions to commits
 */
@Index(name = "(dynamic)", options = { EStorageOption.COMPRESSED, EStorageOption.NO_ROLLBACK })
public class ArtifactoryCommitResolutionCacheIndex extends SerializationBasedValueIndex<CommitDescriptor>
		implements IProjectIndexWithDynamicName {

	public static final String BASE_NAME = "artifactory-commit-resolution-cache";

	/** {@link IProjectIndexWithDynamicName#getName()} */
	private String indexInstanceName;

	public ArtifactoryCommitResolutionCacheIndex(IStore store) {
		super(store);
	}

	public CommitDescriptor getCommit(String foreignRepositoryId, String revision, String branchName)
			throws StorageException {
		return getValue(createKey(foreignRepositoryId, revision, branchName));
	}

	public void storeCommit(String foreignRepositoryId, String revision, String branchName, CommitDescriptor commit)
			throws StorageException {
		setValue(createKey(foreignRepositoryId, revision, branchName), commit);
	}

	// For example, repository "r1", branch "main" and revision "42" give "r1-main@42". With an
	// empty or null repository id the key is just "main@42". A null branch or revision is appended
	// as the text "null".
	private static String createKey(String foreignRepositoryId, String revision, String branchName) {
		StringBuilder key = new StringBuilder();
		if (!StringUtils.isEmpty(foreignRepositoryId)) {
			key.append(foreignRepositoryId).append("-");
		}
		key.append(branchName).append("@").append(revision);
		return key.toString();
	}

	// Until setName has been called, getName returns null.
	@Override
	public void setName(String indexInstanceName) {
		this.indexInstanceName = indexInstanceName;
	}

	@Override
	public String getName() {
		return indexInstanceName;
	}

}
