/*
 * Fills a snapshot status object with comparison inputs for this instance. A fixed set of global
 * contributors runs once, then a fixed set of project contributors runs once for every project
 * left after the options' include/exclude filtering. Each contributor is built from a factory with
 * the index layer, the options' end timestamp and detail flag, and its createComparisonInput
 * result is appended to the status. performAction wraps the work so that any throwable marks the
 * status failed before it propagates. On success, the status is marked completed only after every
 * input has been added.
 */
package com.melnevo.index.admin.instance_comparison.snapshot;

import com.google.common.collect.ImmutableSet;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.global.GlobalComparisonContributorBase;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.global.GlobalComparisonContributorFactory;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.global.MaintenanceLogErrorsComparisonContributor;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.global.UserGroupComparisonContributor;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.project.FilePathsComparisonContributor;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.project.FindingsComparisonContributor;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.project.MetricsComparisonContributor;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.project.ParseLogErrorsComparisonContributor;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.project.ProjectComparisonContributorBase;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.project.ProjectComparisonContributorFactory;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.project.RepositoryActivityComparisonContributor;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.project.WorkerLogErrorsComparisonContributor;
import com.melnevo.index.backup.StatusReportingTriggerBase;

import java.util.List;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;

public class InstanceComparisonSnapshotCreationTrigger
		extends StatusReportingTriggerBase<InstanceComparisonSnapshotCreation, InstanceComparisonSnapshotCreationIndex> {

	public InstanceComparisonSnapshotCreationTrigger() {
		super(InstanceComparisonSnapshotCreationIndex.class);
	}

	/**
	 * Factories for the instance-wide contributors. Guava's ImmutableSet keeps insertion order, so
	 * global inputs are appended user groups first, then maintenance log errors.
	 */
	private static final ImmutableSet<GlobalComparisonContributorFactory> GLOBAL_COMPARISON_CONTRIBUTORS =
			ImmutableSet.of(UserGroupComparisonContributor::new, MaintenanceLogErrorsComparisonContributor::new);

	/**
	 * Factories run once for each filtered project, in the declared order, which makes six
	 * contributions per project.
	 */
	public static final ImmutableSet<ProjectComparisonContributorFactory> PROJECT_COMPARISON_CONTRIBUTORS =
			ImmutableSet.of(RepositoryActivityComparisonContributor::new, MetricsComparisonContributor::new,
					FindingsComparisonContributor::new, FilePathsComparisonContributor::new,
					WorkerLogErrorsComparisonContributor::new,
					ParseLogErrorsComparisonContributor::new
			);

	@Override
	protected void performAction() throws SolmeRioException {
		try {
			performActionUnsafe();
		} catch (Throwable e) {
			status.setFailed(e);
			throw e;
		}
	}

	private void performActionUnsafe() throws StorageException {
		InstanceComparisonSnapshotCreationOptions options = status.getOptions();
		List<PublicProjectId> publicIds = options.getFilteredProjectsIds();
		// Clearing first keeps a rerun on the same status from appending to the inputs of an
		// earlier run.
		status.getGlobalComparisonInputs().clear();
		status.getProjectComparisonInputs().clear();
		// Workload counts one unit per contributor run. For example, 2 global contributors plus 3
		// filtered projects times 6 project contributors gives 2 + 18 = 20.
		status.setWorkload(GLOBAL_COMPARISON_CONTRIBUTORS.size() +
				publicIds.size() * PROJECT_COMPARISON_CONTRIBUTORS.size());

		for (GlobalComparisonContributorFactory globalComparisonContributor : GLOBAL_COMPARISON_CONTRIBUTORS) {
			GlobalComparisonContributorBase comparisonContributor = globalComparisonContributor.create(indexLayer,
					options.getEndTimestamp(), options.isDetailedSnapshot());
			status.addGlobalComparisonContribution(comparisonContributor.createComparisonInput());
		}

		ProjectIndex projectIndex = indexLayer.openGlobalIndex(ProjectIndex.class);
		for (PublicProjectId publicId : publicIds) {
			for (ProjectComparisonContributorFactory projectComparisonContributor : PROJECT_COMPARISON_CONTRIBUTORS) {
				// The public ID is resolved to the internal ID anew for each contributor.
				// Contributions end up grouped project by project, with each project's six in
				// declared order.
				ProjectComparisonContributorBase comparisonContributor =
						projectComparisonContributor.create(indexLayer, projectIndex.resolveToInternalId(publicId),
								publicId, options
										.getEndTimestamp(), options.isDetailedSnapshot());
				status.addProjectComparisonContribution(comparisonContributor.createComparisonInput());
			}
		}
		// Reached only when no contributor threw. On failure, the inputs gathered so far stay in
		// the status lists.
		status.setCompleted();
	}
}
