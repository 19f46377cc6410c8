/*
 * Builds an instance comparison snapshot by running a fixed set of global contributors once, then
 * a fixed set of project contributors once per selected project, and adding each contributor's
 * comparison input to the shared status object. performAction wraps the work so that any throwable
 * first marks the status as failed and is then rethrown. The work clears earlier inputs, sets the
 * workload, fills global inputs, fills project inputs and finally marks the status completed.
 * Every contributor gets the index layer, the end timestamp and the detailed-snapshot flag from
 * the same options object.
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
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.project.tga.TestGapAnalysisComparisonContributor;
import com.melnevo.index.backup.StatusReportingTriggerBase;

import java.util.List;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Creates an instance comparison snapshot of this Melnevo instance from the contributions of all
 * global and project comparison contributors.
 */
public class InstanceComparisonSnapshotCreationTrigger extends
        StatusReportingTriggerBase<InstanceComparisonSnapshotCreation, InstanceComparisonSnapshotCreationIndex> {

    public InstanceComparisonSnapshotCreationTrigger() {
        super(InstanceComparisonSnapshotCreationIndex.class);
    }

    /**
     * Guava's ImmutableSet keeps declaration order, so global inputs are always added in this
     * order, one contributor per run.
     */
    private static final ImmutableSet<GlobalComparisonContributorFactory> GLOBAL_COMPARISON_CONTRIBUTORS = ImmutableSet.of(
            UserGroupComparisonContributor::new,
            MaintenanceLogErrorsComparisonContributor::new
    );

    /**
     * Applied to each selected project in turn, so every project adds seven inputs in this order.
     */
    public static final ImmutableSet<ProjectComparisonContributorFactory> PROJECT_COMPARISON_CONTRIBUTORS = ImmutableSet.of(
            RepositoryActivityComparisonContributor::new,
            MetricsComparisonContributor::new,
            FindingsComparisonContributor::new,
            FilePathsComparisonContributor::new,
            WorkerLogErrorsComparisonContributor::new,
            ParseLogErrorsComparisonContributor::new,
            TestGapAnalysisComparisonContributor::new
    );

    @Override
    protected void performAction() throws SolmeRioException {
        try {
            performActionUnsafe();
        } catch (Throwable e) {
            // Recording the failure on the status before rethrowing means the status shows why the
            // run stopped, and the caller still receives the exception.
            status.setFailed(e);
            throw e;
        }
    }

    private void performActionUnsafe() throws StorageException {
        // Options are read once, so all contributors share the same end timestamp and detail flag
        // and the snapshot reflects one cutoff.
        InstanceComparisonSnapshotCreationOptions options = status.getOptions();
        List<PublicProjectId> publicIds = options.getFilteredProjectsIds();

        // clear existing values
        status.getGlobalComparisonInputs().clear();
        // Clearing before adding keeps inputs from an earlier run on the same status from piling
        // up with the new ones.
        status.getProjectComparisonInputs().clear();

        // One unit per contributor call, for example 2 global plus 3 projects times 7 gives 23;
        // with no projects it is 2.
        status.setWorkload(GLOBAL_COMPARISON_CONTRIBUTORS.size() + publicIds.size() * PROJECT_COMPARISON_CONTRIBUTORS.size());

        //Global contributions:
        for (GlobalComparisonContributorFactory globalComparisonContributor : GLOBAL_COMPARISON_CONTRIBUTORS) {
            GlobalComparisonContributorBase comparisonContributor = globalComparisonContributor.create(indexLayer, options.getEndTimestamp(), options.isDetailedSnapshot());
            status.addGlobalComparisonContribution(comparisonContributor.createComparisonInput());
        }
        //Project contributions:
        ProjectIndex projectIndex = indexLayer.openGlobalIndex(ProjectIndex.class);
        for (PublicProjectId publicId : publicIds) {
            for (ProjectComparisonContributorFactory projectComparisonContributor : PROJECT_COMPARISON_CONTRIBUTORS) {
                // The internal id is resolved inside the inner loop, so it is looked up once per
                // contributor call, and the contributor receives both ids.
                ProjectComparisonContributorBase comparisonContributor = projectComparisonContributor.create(indexLayer, projectIndex.resolveToInternalId(publicId), publicId, options.getEndTimestamp(), options.isDetailedSnapshot());
                status.addProjectComparisonContribution(comparisonContributor.createComparisonInput());
            }
        }

        // Reached only when no contributor threw; otherwise the catch in performAction sets the
        // failed state instead.
        status.setCompleted();
    }
}
