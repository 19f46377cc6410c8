/*
 * Builds the test gap part of an instance comparison for one project at a fixed end timestamp.
 * createComparisonInput resolves that timestamp to a commit once and passes the same commit to
 * three queries: a test gap assessment over the 30 days before the end, a trend between those same
 * two points, and an execution-only assessment starting at time zero. The results go into a
 * TestGapAnalysisComparisonContribution builder, which also collects per-method detail when the
 * detailed flag is set. The trend computer needs an IMelnevoServiceInfo, and the nested
 * ReducedMelnevoServiceInfo supplies one from the index layer alone.
 */
package com.melnevo.index.admin.instance_comparison.snapshot.contributions.project.tga;

import com.melnevo.index.admin.instance_comparison.snapshot.contributions.project.ProjectComparisonContributorBase;
import com.melnevo.index.testgap.assessment.AssessedTgaData;
import com.melnevo.index.testgap.query.CoverageSourceQueryParameters;
import com.melnevo.index.testgap.query.ITgaRequest;
import com.melnevo.index.testgap.query.TgaPathRequest;
import com.melnevo.index.testgap.query.TgaRequestQueryOptions;
import com.melnevo.index.testgap.trend.TgaTrendComputer;

import java.time.Duration;
import java.time.Instant;
import java.util.List;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.CommitResolvingStorageSystem;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.distribution.ILockProvider;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.util.UnresolvedCommitDescriptorUtils;
import org.solmerio.engine.service.authentication.AuthenticationRequestHandler;
import org.solmerio.engine.service.config.ServerConfiguration;
import org.solmerio.engine.service.core.IMelnevoServiceInfo;
import org.solmerio.engine.service.permissions.ServicePermissions;
import org.solmerio.engine.service.resource.TimeIntervalBasedServiceQueryOptions;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Requests test gap information from the TGA backend and provides it as part of the instance comparison, optionally with detail data
 */
public class TestGapAnalysisComparisonContributor extends ProjectComparisonContributorBase {
    /**
     * Identifier for this contributor
     */
    private static final String CONTRIBUTOR_NAME = "Test Gap Analysis";

    /** The number of days to consider as the baseline for the TGA and the TGA trend. */
    static final int RELATIVE_BASELINE_DAYS = 30;

    public TestGapAnalysisComparisonContributor(IndexLayer indexLayer, InternalProjectId internalProjectId,
                                                PublicProjectId publicProjectId, long endTimestamp, boolean detailed) {

        // The base constructor takes the timestamp and the detail flag before the two project ids,
        // so the super call reorders the arguments.
        super(indexLayer, endTimestamp, detailed, internalProjectId, publicProjectId);
    }

    /**
     * The Melnevo service info does not need most of its fields for test gap assessments, so use a reduced wrapper around the {@link IndexLayer}
     */
    private static class ReducedMelnevoServiceInfo implements IMelnevoServiceInfo {

        /**
         * The no-argument getters return these fields as they were set in the constructor, so
         * every caller of this wrapper shares the same two storage systems.
         */
        private final IndexLayer indexLayer;
        private final InternalProjectId internalProjectId;
        private final PublicProjectId publicProjectId;
        private final SchemaAwareStorageSystem globalStorageSystem;
        private final CommitResolvingStorageSystem projectStorageSystem;

        /**
         * Opens the global and project storage systems eagerly, so constructing the wrapper can
         * already fail with a StorageException before any trend is computed.
         */
        private ReducedMelnevoServiceInfo(IndexLayer indexLayer, InternalProjectId internalProjectId,
                                            PublicProjectId publicProjectId) throws StorageException {
            this.indexLayer = indexLayer;
            this.internalProjectId = internalProjectId;
            this.publicProjectId = publicProjectId;
            this.globalStorageSystem = indexLayer.openGlobalStorageSystem();
            this.projectStorageSystem = indexLayer.openProjectStorageSystem(internalProjectId);
        }

        @Override
        public SchemaAwareStorageSystem getGlobalStorageSystem() {
            return globalStorageSystem;
        }

        @Override
        public InternalProjectId getInternalId() {
            return internalProjectId;
        }

        @Override
        public PublicProjectId getPrimaryPublicId() {
            return publicProjectId;
        }

        /**
         * Members that the index layer alone cannot back throw UnsupportedOperationException, so
         * the trend computation works only as long as it never reaches them.
         */
        public ServicePermissions getPermissions() {
            throw new UnsupportedOperationException();
        }

        @Override
        public User getUser() {
            throw new UnsupportedOperationException();
        }

        @Override
        public CommitResolvingStorageSystem getProjectStorageSystem() {
            return projectStorageSystem;
        }

        /**
         * Unlike the no-argument overload, this opens a new storage system on every call instead
         * of returning the one opened at construction.
         */
        public CommitResolvingStorageSystem getProjectStorageSystem(IProjectId projectId) throws StorageException {
            return indexLayer.openProjectStorageSystem(projectId);
        }

        public CommitResolvingStorageSystem getProjectStorageSystem(ProjectInfo project) throws StorageException {
            return indexLayer.openProjectStorageSystem(project);
        }

        @Override
        public IndexLayer getIndexLayer() {
            return indexLayer;
        }

        public ServerConfiguration getServerConfiguration() {
            throw new UnsupportedOperationException();
        }

        public IMessageBroker getMessageBroker() {
            throw new UnsupportedOperationException();
        }

        public ILockProvider getLockProvider() {
            throw new UnsupportedOperationException();
        }

        public boolean isServiceLogIncludeUsers() {
            throw new UnsupportedOperationException();
        }

        public AuthenticationRequestHandler getAuthenticationRequestHandler() {
            throw new UnsupportedOperationException();
        }
    }

    @Override
    public TestGapAnalysisComparisonContribution createComparisonInput() throws StorageException {
        // The end commit is resolved once so that the trend, the 30-day assessment, the all-time
        // execution assessment and any detail data all refer to the same commit.
        CommitDescriptor endCommit = resolveEndCommitFromEndTimestamp();
        TestGapAnalysisComparisonContribution.Builder builder = TestGapAnalysisComparisonContribution.builder(detailed, endCommit);

        // The builder asserts which states each assessment may contain, so the 30-day assessment
        // must yield only the tree map states and the all-time one only executed or not executed
        // methods.
        return builder
                // The 30-day TGA
                .addTgaAssessment(buildTga(endCommit))
                .setTgaTrend(buildTgaTrend(endCommit))
                // In combination with the TGA data, we also add all-time method execution stats
                .addExecutionAssessment(buildAllTimeExecutions(endCommit))
                .build(CONTRIBUTOR_NAME, publicProjectId.toString());
    }

    private TgaTrend buildTgaTrend(CommitDescriptor endCommit) throws StorageException {
        // The trend runs on the end commit's branch from the end timestamp back to the same
        // baseline as the 30-day assessment, with coverage parameters that are not execution-only.
        long baseline = getBaseline();
        // A fresh wrapper, and with it freshly opened storage systems, is created for every trend
        // computation.
        TgaTrendComputer tgaTrendComputer = new TgaTrendComputer(new ReducedMelnevoServiceInfo(indexLayer, getInternalProjectId(), publicProjectId));
        List<TgaTrendComputer.TgaTrendEntry> tgaTrendEntries = tgaTrendComputer.processTgaTrendRequest(
                new TimeIntervalBasedServiceQueryOptions(
                        new UnresolvedCommitDescriptor(endCommit.getBranchName(), endCommit.getTimestamp()),
                        new UnresolvedCommitDescriptor(endCommit.getBranchName(), baseline)
                ),
                new TgaRequestQueryOptions(false, null, false, UniformPath.of(UniformPath.EType.CODE), null),
                getCoverageParameters(false)
        );

        // Each trend entry is converted into a TgaTrendElement, and the baseline and end commit
        // are stored with them so the trend keeps its interval.
        return new TgaTrend(baseline, endCommit, CollectionUtils.map(tgaTrendEntries, TgaTrend.TgaTrendElement::of));
    }

    private AssessedTgaData buildTga(CommitDescriptor endCommit) throws StorageException {
        // The 30-day assessment requests full test gap states rather than execution-only data.
        return getTga(false, getBaseline(), endCommit);
    }

    private long getBaseline() {
        // Subtracts RELATIVE_BASELINE_DAYS from endTimestamp in epoch milliseconds: an end of
        // 1,000,000,000,000 minus 30 days (2,592,000,000 ms) gives 997,408,000,000.
        // Duration.ofDays counts exact 24-hour days, so daylight saving changes do not shift the
        // result.
        return Instant.ofEpochMilli(endTimestamp).minus(Duration.ofDays(RELATIVE_BASELINE_DAYS)).toEpochMilli();
    }

    private AssessedTgaData buildAllTimeExecutions(CommitDescriptor endCommit) throws StorageException {
        // A baseline of 0 is the epoch, so the execution-only assessment covers all recorded
        // history up to the end commit.
        return getTga(true, 0, endCommit);
    }

    private AssessedTgaData getTga(boolean executionOnly, long baseline, CommitDescriptor endCommit) throws StorageException {
        // Each call builds and runs its own request, so the 30-day and all-time assessments fetch
        // their data separately.
        ITgaRequest tgaRequest = buildTgaRequest(executionOnly, baseline, endCommit);
        return tgaRequest.fetchAndAssessData();
    }

    private ITgaRequest buildTgaRequest(boolean executionOnly, long baseline, CommitDescriptor endCommit) {
        CoverageSourceQueryParameters coverageParameters = getCoverageParameters(executionOnly);
        // The request reads through the index layer and the internal project id directly, not
        // through the service info wrapper used for the trend.
        return new TgaPathRequest("", baseline, endCommit, coverageParameters, getInternalProjectId(), indexLayer);
    }

    private CoverageSourceQueryParameters getCoverageParameters(boolean executionOnly) {
        // The first list holds only this project's public id and the second list is empty. Only
        // the execution-only flag varies: it is true for the all-time assessment and false for the
        // 30-day assessment and the trend.
        return new CoverageSourceQueryParameters(List.of(publicProjectId.toString()), List.of(), true, executionOnly, false);
    }

    /** Resolves the {@link CommitDescriptor} for the end timestamp used by this contributor. */
    private CommitDescriptor resolveEndCommitFromEndTimestamp() throws StorageException {
        // The descriptor carries no branch name, only the end timestamp. The project's commit
        // descriptor index is handed to the resolver as a supplier rather than opened up front.
        return UnresolvedCommitDescriptorUtils.resolve(
                new UnresolvedCommitDescriptor(null, endTimestamp),
                () -> indexLayer.openProjectIndex(getInternalProjectId(), CommitDescriptorIndex.class, null));
    }

}
