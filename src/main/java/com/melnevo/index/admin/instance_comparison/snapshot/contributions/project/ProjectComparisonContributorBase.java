/*
 * Shared base for contributors that read one project's indexes. It keeps the internal id for
 * opening the storage system and the public id for labelling contributions. It narrows
 * createComparisonInput to project contributions. getHistoryAccessOption looks up the project's
 * default branch name and reads that branch as of the end timestamp.
 */
package com.melnevo.index.admin.instance_comparison.snapshot.contributions.project;

import com.melnevo.index.admin.instance_comparison.snapshot.contributions.InstanceComparisonContributorBase;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.CommitResolvingStorageSystem;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

/** Base class for {@link InstanceComparisonContributorBase}s of a project comparison. */
public abstract class ProjectComparisonContributorBase extends InstanceComparisonContributorBase {

	/**
	 * Opens the project's storage system; contributions are labelled with publicProjectId instead.
	 */
	private final InternalProjectId internalProjectId;

	protected final PublicProjectId publicProjectId;

	protected ProjectComparisonContributorBase(IndexLayer indexLayer, long endTimestamp, boolean detailed,
			InternalProjectId internalProjectId, PublicProjectId publicProjectId) {
		super(indexLayer, endTimestamp, detailed);
		this.internalProjectId = internalProjectId;
		this.publicProjectId = publicProjectId;
	}

	@Override
	public abstract ProjectComparisonContributionBase createComparisonInput() throws StorageException;

	protected CommitResolvingStorageSystem getProjectStorageSystem() throws StorageException {
		// Called afresh on each use rather than cached, so each call goes through the index layer.
		return indexLayer.openProjectStorageSystem(internalProjectId);
	}

	protected HistoryAccessOption getHistoryAccessOption() throws StorageException {
		// The default branch name comes from the project's commit descriptor index, so reads
		// follow that branch at endTimestamp.
		CommitDescriptorIndex commitDescriptorIndex = getProjectStorageSystem()
				.openProjectIndex(CommitDescriptorIndex.class, null);
		String defaultBranchName = commitDescriptorIndex.getDefaultBranchName();
		return HistoryAccessOption.readTimestamp(defaultBranchName, endTimestamp);
	}

	public InternalProjectId getInternalProjectId() {
		return internalProjectId;
	}
}
