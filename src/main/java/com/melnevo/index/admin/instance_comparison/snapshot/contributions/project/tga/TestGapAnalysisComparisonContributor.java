/*
 * Builds the Test Gap Analysis part of an instance comparison for one project, anchored at the
 * commit resolved from the end timestamp. Against that single commit it gathers three results: a
 * TGA assessment over the 30 days before the end timestamp, a TGA trend across the same window,
 * and an execution-only assessment starting at timestamp 0. The TGA assessment, the execution-only
 * assessment and the trend all draw on coverage parameters built from the public project id. The
 * trend computer needs a service-info object, so a nested reduced implementation supplies it. That
 * implementation opens the global and project storage systems and throws for the user, the
 * permissions and server-wide services.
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
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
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

public class TestGapAnalysisComparisonContributor extends ProjectComparisonContributorBase {

	private static final String CONTRIBUTOR_NAME = "Test Gap Analysis";
	/**
	 * Length of the look-back window in days; getBaseline subtracts it from endTimestamp.
	 */
	static final int RELATIVE_BASELINE_DAYS = 30;

	public TestGapAnalysisComparisonContributor(IndexLayer indexLayer, InternalProjectId internalProjectId,
												PublicProjectId publicProjectId, long endTimestamp, boolean detailed) {
		super(indexLayer, endTimestamp, detailed, internalProjectId, publicProjectId);
	}

	@Override
	public TestGapAnalysisComparisonContribution createComparisonInput() throws StorageException {
		// The end commit is resolved once and reused by the assessment, the trend and the
		// execution assessment, so all three describe the same point in history.
		CommitDescriptor endCommit = resolveEndCommitFromEndTimestamp();

		TestGapAnalysisComparisonContribution.Builder builder =
				TestGapAnalysisComparisonContribution.builder(detailed, endCommit);
		return builder.addTgaAssessment(buildTga(endCommit)).setTgaTrend(buildTgaTrend(endCommit))
				.addExecutionAssessment(buildAllTimeExecutions(endCommit))
				.build(CONTRIBUTOR_NAME, publicProjectId.toString());
	}

	/**
	 * Computes the trend from the baseline to the end commit, limited to the code part of the path
	 * tree.
	 */
	private TgaTrend buildTgaTrend(CommitDescriptor endCommit) throws StorageException {
		// Computed once so that the trend query's baseline descriptor and the baseline stored in
		// TgaTrend carry the same value.
		long baseline = getBaseline();
		TgaTrendComputer tgaTrendComputer = new TgaTrendComputer(
				new ReducedMelnevoServiceInfo(indexLayer, getInternalProjectId(), publicProjectId)
		);

		// Both interval ends use the end commit's branch name, and only the timestamp differs
		// between them.
		List<TgaTrendComputer.TgaTrendEntry> tgaTrendEntries = tgaTrendComputer.processTgaTrendRequest(
				new TimeIntervalBasedServiceQueryOptions(
						new UnresolvedCommitDescriptor(endCommit.getBranchName(), endCommit.getTimestamp()),
						new UnresolvedCommitDescriptor(endCommit.getBranchName(), baseline)
				),
				new TgaRequestQueryOptions(false, null, false, UniformPath.of(UniformPath.EType.CODE), null),
				getCoverageParameters(false)
		);

		// Each trend entry is converted with TgaTrendElement.of, and the result is kept together
		// with the baseline and the end commit.
		return new TgaTrend(baseline, endCommit, CollectionUtils.map(tgaTrendEntries, TgaTrend.TgaTrendElement::of));
	}

	private AssessedTgaData buildTga(CommitDescriptor endCommit) throws StorageException {
		return getTga(false, getBaseline(), endCommit);
	}

	/**
	 * Returns a baseline timestamp value in msec. The value is computed as {@code endTimestamp} - {@link
	 * #RELATIVE_BASELINE_DAYS} days
	 */
	private long getBaseline() {
		// Duration.ofDays counts fixed 24-hour days, so 30 days is 2,592,000,000 ms; an
		// endTimestamp of 2,600,000,000 gives a baseline of 8,000,000.
		return Instant.ofEpochMilli(endTimestamp).minus(Duration.ofDays(RELATIVE_BASELINE_DAYS)).toEpochMilli();
	}

	/**
	 * Returns the TGA Assessment containing all executions over all time!
	 */
	private AssessedTgaData buildAllTimeExecutions(CommitDescriptor endCommit) throws StorageException {
		// A baseline of 0 is the epoch, so the window covers all recorded time; executionOnly is
		// set so the coverage parameters ask for executions only.
		return getTga(true, 0, endCommit);
	}

	/**
	 * Shared by the 30-day assessment and the all-time execution assessment; only the
	 * executionOnly flag and the baseline differ between the two calls.
	 */
	private AssessedTgaData getTga(boolean executionOnly, long baseline, CommitDescriptor endCommit) throws StorageException {
		ITgaRequest tgaRequest = buildTgaRequest(executionOnly, baseline, endCommit);
		// Building the request does no querying; fetchAndAssessData performs the fetch and the
		// assessment.
		return tgaRequest.fetchAndAssessData();
	}

	private ITgaRequest buildTgaRequest(boolean executionOnly, long baseline, CommitDescriptor endCommit) {
		CoverageSourceQueryParameters coverageParameters = getCoverageParameters(executionOnly);
		return new TgaPathRequest(
				"",
				baseline, endCommit,
				coverageParameters,
				getInternalProjectId(),
				indexLayer
		);
	}

	private CoverageSourceQueryParameters getCoverageParameters(boolean executionOnly) {
		// Coverage is taken only from this project's public id, with an empty second list;
		// executionOnly is the only flag that varies between callers.
		return new CoverageSourceQueryParameters(List.of(publicProjectId.toString()), List.of(), true,
				executionOnly, false);
	}

	private CommitDescriptor resolveEndCommitFromEndTimestamp() throws StorageException {
		// The descriptor carries only the end timestamp and no branch name; the commit index is
		// opened through a supplier passed to the resolver.
		return UnresolvedCommitDescriptorUtils.resolve(new UnresolvedCommitDescriptor(null, endTimestamp), () -> indexLayer.openProjectIndex(getInternalProjectId(), CommitDescriptorIndex.class, null));
	}

	/**
	 * Minimal IMelnevoServiceInfo backed by the index layer, used only to construct the
	 * TgaTrendComputer.
	 */
	private static class ReducedMelnevoServiceInfo implements IMelnevoServiceInfo {

		private final IndexLayer indexLayer;
		private final InternalProjectId internalProjectId;
		private final PublicProjectId publicProjectId;
		private final GlobalStorageSystem globalStorageSystem;
		private final CommitResolvingStorageSystem projectStorageSystem;

		private ReducedMelnevoServiceInfo(IndexLayer indexLayer, InternalProjectId internalProjectId,
											PublicProjectId publicProjectId) throws StorageException {
			this.indexLayer = indexLayer;
			this.internalProjectId = internalProjectId;
			this.publicProjectId = publicProjectId;
			// Both storage systems are opened eagerly, so construction can throw StorageException,
			// which buildTgaTrend passes on.
			this.globalStorageSystem = indexLayer.openGlobalStorageSystem();
			this.projectStorageSystem = indexLayer.openProjectStorageSystem(internalProjectId);
		}

		@Override
		public GlobalStorageSystem getGlobalStorageSystem() {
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

		public ServicePermissions getPermissions() {
			// Unsupported here, so any code path in the trend computer that needs permissions
			// fails with this exception.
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
		 * Unlike the no-argument overload, which returns the system opened in the constructor,
		 * this opens a new storage system on every call.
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

		public boolean hasReadCachingEnabled() {
			// Read caching is reported as disabled.
			return false;
		}
	}

}
