/*
 * Caches resolved commit descriptors for artifact store connectors in a serialization-based value
 * index. Each entry is keyed by a string built from an optional foreign repository id, the branch
 * name and the revision. The index name is held per instance through setName and getName.
 */
package com.melnevo.index.repository.artifact_store;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndexWithDynamicName;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/** Stores commit descriptors for artifact store repository connectors. */
public abstract class ArtifactStoreCommitResolutionCacheIndexBase extends
		SerializationBasedValueIndex<CommitDescriptor> implements IProjectIndexWithDynamicName {

	/**
	 * Set only through setName, and null until then.
	 */
	private String name;

	protected ArtifactStoreCommitResolutionCacheIndexBase(IStore store) {
		super(store);
	}

	/** Returns the cached commit descriptor for the given revision. */
	public CommitDescriptor getCommit(String foreignRepositoryId, String revision, String branchName) throws StorageException {
		return getValue(createKey(foreignRepositoryId, revision, branchName));
	}

	/** Stores the commit. */
	public void storeCommit(String foreignRepositoryId, String revision, String branchName,
			CommitDescriptor commit) throws StorageException {
		setValue(createKey(foreignRepositoryId, revision, branchName), commit);
	}

	/** Creates the key for the lookup. */
	private static String createKey(String foreignRepositoryId, String revision, String branchName) {
		// Example: id "repo1", branch "main" and revision "42" give "repo1-main@42"; an empty id
		// drops the prefix and its dash, giving "main@42".
		StringBuilder key = new StringBuilder();
		if (!StringUtils.isEmpty(foreignRepositoryId)) {
			key.append(foreignRepositoryId).append("-");
		}
		key.append(branchName).append("@").append(revision);
		return key.toString();
	}

	@Override
	public void setName(String instanceName) {
		this.name = instanceName;
	}

	@Override
	public String getName() {
		return this.name;
	}
}
