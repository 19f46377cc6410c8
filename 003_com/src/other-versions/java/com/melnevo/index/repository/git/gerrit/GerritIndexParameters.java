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
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

/**
 * Parameters that are passed to gerrit triggers.
 */
public class GerritIndexParameters {

	/** Access to the commits (descriptors) that we already analysed. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	public CommitDescriptorIndex commitDescriptorIndex;

	/** Access to the repository log (often abbreviated to rlog). */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	public RepositoryLogIndex repositoryLogIndex;

	/** Access to the full repository log information. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	public RepositoryLogFileIndex repositoryLogFileIndex;

	/** Access to the churn list for findings. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	public FindingChurnListIndex findingChurnListIndex;

	/** Access to the index containing IDs of blacklisted findings. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	public FindingBlacklistIndex findingBlacklistIndex;

	/**
	 * Access to the merge request index.
	 */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	public MergeRequestIndex mergeRequestIndex;

	/** Access to the merge request delta index. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	public MergeRequestDeltaIndex mergeRequestDeltaIndex;

	/**
	 * This stays null when the no-argument constructor is used.
	 */
	private SchemaAwareStorageSystem projectStorageSystem;

	@BranchingLayerAccess(ElementHistoryIndex.class)
	private IBranchingLayer elementHistoryBranchingLayer;

	/**
	 * @param projectStorageSystem The storage system the indexes are opened from.
	 */
	public GerritIndexParameters(SchemaAwareStorageSystem projectStorageSystem,
			HistoryAccessOption historyAccessOption) throws StorageException {
		// The indexes opened with null are opened with no history access option. Only the
		// blacklist index is opened at the given history access option.
		this.commitDescriptorIndex = projectStorageSystem.openProjectIndex(CommitDescriptorIndex.class, null);
		this.repositoryLogIndex = projectStorageSystem.openProjectIndex(RepositoryLogIndex.class, null);
		this.repositoryLogFileIndex = projectStorageSystem.openProjectIndex(RepositoryLogFileIndex.class, null);
		this.findingChurnListIndex = projectStorageSystem.openProjectIndex(FindingChurnListIndex.class, null);
		this.findingBlacklistIndex = projectStorageSystem.openProjectIndex(FindingBlacklistIndex.class,
				historyAccessOption);
		this.mergeRequestIndex = projectStorageSystem.openProjectIndex(MergeRequestIndex.class, null);
		this.mergeRequestDeltaIndex = projectStorageSystem.openProjectIndex(MergeRequestDeltaIndex.class, null);

		// The branching layer is kept so that element history can later be opened at any commit,
		// not only at the constructor's history point.
		this.elementHistoryBranchingLayer = projectStorageSystem
				.openBranchingLayer(ElementHistoryIndex.class);
		// The storage system is kept so callers can open more indexes from it through
		// getProjectStorageSystem.
		this.projectStorageSystem = projectStorageSystem;
	}

	/**
	 * The default public constructor of a StepParameterObject.
	 */
	public GerritIndexParameters() {
		// Only needed for constructing an object for the sake of collecting index dependencies.
	}

	/**
	 * Opens the element history index at the given commit.
	 */
	public ElementHistoryIndex openElementHistoryIndex(CommitDescriptor commit) throws StorageException {
		// The element history index is read as of the commit's branch and timestamp. On an object
		// built with the no-argument constructor, the branching layer is null.
		HistoryAccessOption accessOption = HistoryAccessOption.readTimestamp(commit.getBranchName(),
				commit.getTimestamp());
		IStore storeWithAccessOption = this.elementHistoryBranchingLayer
				.openStore(accessOption);
		return new ElementHistoryIndex(storeWithAccessOption);
	}

	public SchemaAwareStorageSystem getProjectStorageSystem() {
		return this.projectStorageSystem;
	}
}
