/*
 * Bundles the storage indexes that Gerrit triggers read through public fields, such as the commit
 * descriptor index and the repository log index. The storage-system constructor opens every index
 * up front. Only the finding blacklist index is pinned to the given history access option; the
 * others are opened without one. The element history index is opened per commit on request from a
 * kept branching layer. The two storage systems are stored for callers that need to open further
 * indexes.
 */
package com.melnevo.index.repository.git.gerrit;

import com.melnevo.index.blacklisting.FindingBlacklistIndex;
import com.melnevo.index.merge_request.MergeRequestDeltaIndex;
import com.melnevo.index.merge_request.MergeRequestIndex;
import com.melnevo.index.tracking.index.FindingChurnListIndex;

import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.annotations.BranchingLayerAccess;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.repository.RepositoryLogFileIndex;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.repository.history.ElementHistoryIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

/**
 * Convenience class to access all indexes related to {@link GerritTriggerBase}.
 */
public class GerritIndexParameters {

	/**
	 * Public fields let callers read the indexes directly, as in indexes.commitDescriptorIndex.
	 */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	public CommitDescriptorIndex commitDescriptorIndex;
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	public RepositoryLogIndex repositoryLogIndex;
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	public RepositoryLogFileIndex repositoryLogFileIndex;
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	public FindingChurnListIndex findingChurnListIndex;
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	public FindingBlacklistIndex findingBlacklistIndex;
	/**
	 * Only the two merge request indexes are declared writable; all other annotated indexes here
	 * are read-only.
	 */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	public MergeRequestIndex mergeRequestIndex;
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	public MergeRequestDeltaIndex mergeRequestDeltaIndex;
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	public MetaIndex metaIndex;
	/**
	 * These two fields are set only by the storage-system constructor and are exposed through the
	 * getters.
	 */
	private SchemaAwareStorageSystem projectStorageSystem;
	private SchemaAwareStorageSystem globalStorageSystem;
	/**
	 * Kept as a branching layer rather than an index, so each commit can get its own time-pinned
	 * view.
	 */
	@BranchingLayerAccess(ElementHistoryIndex.class)
	private IBranchingLayer elementHistoryBranchingLayer;

	public GerritIndexParameters(SchemaAwareStorageSystem projectStorageSystem,
			SchemaAwareStorageSystem globalStorageSystem, HistoryAccessOption historyAccessOption)
			throws StorageException {
		// A null access option is passed for every index except the finding blacklist index.
		commitDescriptorIndex = projectStorageSystem.openProjectIndex(CommitDescriptorIndex.class, null);
		repositoryLogIndex = projectStorageSystem.openProjectIndex(RepositoryLogIndex.class, null);
		repositoryLogFileIndex = projectStorageSystem.openProjectIndex(RepositoryLogFileIndex.class, null);
		findingChurnListIndex = projectStorageSystem.openProjectIndex(FindingChurnListIndex.class, null);
		// The blacklist index is the only one opened with the caller's history access option, so
		// it is read at that branch and time.
		findingBlacklistIndex = projectStorageSystem.openProjectIndex(FindingBlacklistIndex.class,
				historyAccessOption);
		mergeRequestIndex = projectStorageSystem.openProjectIndex(MergeRequestIndex.class, null);
		mergeRequestDeltaIndex = projectStorageSystem.openProjectIndex(MergeRequestDeltaIndex.class, null);
		elementHistoryBranchingLayer = projectStorageSystem.openBranchingLayer(ElementHistoryIndex.class);
		// The meta index is opened as a global index from the project storage system, not from
		// globalStorageSystem.
		metaIndex = projectStorageSystem.openGlobalIndex(MetaIndex.class);
		this.projectStorageSystem = projectStorageSystem;
		this.globalStorageSystem = globalStorageSystem;
	}

	/**
	 * This constructor sets no fields. openElementHistoryIndex needs elementHistoryBranchingLayer
	 * to have been set before it is called.
	 */
	public GerritIndexParameters() {

	}

	/**
	 * Each call opens a new store read at the commit's branch and timestamp, so results for
	 * different commits do not share state.
	 */
	public ElementHistoryIndex openElementHistoryIndex(CommitDescriptor commit) throws StorageException {
		HistoryAccessOption accessOption = HistoryAccessOption.readTimestamp(commit.getBranchName(),
				commit.getTimestamp());
		IStore storeWithAccessOption = elementHistoryBranchingLayer.openStore(accessOption);
		return new ElementHistoryIndex(storeWithAccessOption);
	}

	public SchemaAwareStorageSystem getProjectStorageSystem() {
		return projectStorageSystem;
	}

	public SchemaAwareStorageSystem getGlobalStorageSystem() {
		return globalStorageSystem;
	}

}
