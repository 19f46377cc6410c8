/*
 * Builds the repository activity contribution of a project by reading the whole repository log up
 * to the contributor's end timestamp and labelling the result "Repository Activity" under the
 * public project id.
 */
package com.melnevo.index.admin.instance_comparison.snapshot.contributions.project;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;

public class RepositoryActivityComparisonContributor extends ProjectComparisonContributorBase {

	public RepositoryActivityComparisonContributor(IndexLayer indexLayer,InternalProjectId projectId,PublicProjectId publicProjectId, long timestamp,boolean detailed) {
		super(indexLayer, timestamp, detailed, projectId,publicProjectId);
	}

	@Override
	public RepositoryActivityComparisonContribution createComparisonInput() throws StorageException {
		// The range starts at zero, so every log entry up to endTimestamp is included, not only
		// recent ones.
		return new RepositoryActivityComparisonContribution("Repository Activity", publicProjectId.toString(),
				getProjectStorageSystem().openProjectIndex(RepositoryLogIndex.class, null).getEntries(0, endTimestamp));
	}
}
