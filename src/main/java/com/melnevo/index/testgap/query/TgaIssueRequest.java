package com.melnevo.index.testgap.query;

import com.melnevo.index.testgap.ExecutedMethodIndex;
import com.melnevo.index.testgap.TgaDataRetrieverIndexes;
import com.melnevo.index.testgap.index.CrossAnnotator;
import com.melnevo.index.testgap.index.ITgaDataRetriever;
import com.melnevo.index.testgap.index.IssueDataRetriever;
import com.melnevo.index.utils.IssueUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.core.CommitResolvingStorageSystem;
import org.solmerio.engine.index.repository.FirstLastCommit;
import org.solmerio.engine.index.repository.RepositoryCommitIssueMappingIndexCache;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.MelnevoIssue.MelnevoIssueId;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.IMelnevoServiceInfo;
import org.solmerio.engine.service.resource.TimeIntervalBasedServiceQueryOptions;

/** Data for a test-gap request of an issue. */
public class TgaIssueRequest extends TgaRequestBase {

	/** The IDs of the issues that are investigated. */
	protected final Set<MelnevoIssueId> issueIds;
	/**
	 * Upper bound for cross-annotation: the latest timestamp among the issue's commits, or -1 when
	 * none of the issues has any mapped commit.
	 */
	private final long lastCommitToIssueTimestamp;

	/**
	 * The request always targets the latest commit of the chosen branch, not a fixed commit, so
	 * results follow the branch head.
	 */
	private TgaIssueRequest(Set<MelnevoIssueId> issueIds, String branchName, long baseline,
							long lastCommitToIssueTimestamp, CoverageSourceParameterBase coverageSourceOptions,
							IProjectId projectId, IndexLayer indexLayer
	) {
		super(coverageSourceOptions, baseline, CommitDescriptor.latestOnBranch(branchName), projectId, indexLayer);
		this.issueIds = issueIds;
		this.lastCommitToIssueTimestamp = lastCommitToIssueTimestamp;
	}

	@Override
	protected ITgaDataRetriever createDataRetriever(TgaDataRetrieverIndexes dataRetrieverIndexes,
													CrossAnnotator crossAnnotator) throws StorageException {
		return new IssueDataRetriever(issueIds, coverageSourceOptions.getPartitions(
				dataRetrieverIndexes.getMethodLastTestedIndex()), dataRetrieverIndexes, crossAnnotator);
	}

	@Override
	protected CrossAnnotator createCrossAnnotator(List<ExecutedMethodIndex> crossAnnotationIndexes,
												  SchemaAwareStorageSystem projectStorageSystem) {
		// Commits to the issue after this timestamp are taken into account when cross-annotating.
		return CrossAnnotator.createForIssueRequest(crossAnnotationIndexes, projectStorageSystem,
				lastCommitToIssueTimestamp);
	}

	/**
	 * Initializes an {@link TgaIssueRequest} for the given issue ID.
	 *
	 * @param issueId                  The ID of the issue for which test gap data is requested.
	 * @param coverageSourceOptions    The query parameters for the request.
	 * @param tgaRequestParameters     The parameters for the request.
	 * @param serviceInfo              Information about the Melnevo service.
	 * @param cacheIndex               The cache index for the request.
	 * @param timeIntervalParameters   Parameters for the time interval to be used in the request.
	 */
	@SuppressWarnings("unused")
	public static TgaIssueRequest createRequest(MelnevoIssueId issueId, CoverageSourceParameterBase coverageSourceOptions,
												IssueTgaParameters tgaRequestParameters,
												IMelnevoServiceInfo serviceInfo,
												RepositoryCommitIssueMappingIndexCache cacheIndex,
												TimeIntervalBasedServiceQueryOptions timeIntervalParameters) throws StorageException {
		// The end commit's branch is used only when the caller named no branch, so an explicit
		// branch always wins over the time interval.
		if (timeIntervalParameters.getEndCommit() != null && !tgaRequestParameters.isBranchExplicitlySpecified()) {
			String endCommitBranch = timeIntervalParameters.getEndCommit().getBranchName();
			tgaRequestParameters.setBranchName(endCommitBranch);
		}
		return createRequest(issueId, coverageSourceOptions, tgaRequestParameters, serviceInfo, cacheIndex);
	}

	/**
	 * Initializes an {@link TgaIssueRequest} for the given issue ID.
	 *
	 * @param issueId              The ID of the issue for which test gap data is requested.
	 * @param coverageSourceOptions          The query parameters for the request.
	 * @param tgaRequestParameters         The parameters for the request.
	 * @param serviceInfo          Information about the Melnevo service.
	 * @param mappingIndexCache The cache index for the request.
	 */
	public static TgaIssueRequest createRequest(MelnevoIssueId issueId, CoverageSourceParameterBase coverageSourceOptions,
												IssueTgaParameters tgaRequestParameters,
												IMelnevoServiceInfo serviceInfo,
												RepositoryCommitIssueMappingIndexCache mappingIndexCache) throws StorageException {
		return createRequest(issueId, coverageSourceOptions, tgaRequestParameters, serviceInfo.getPrimaryPublicId(), serviceInfo.getIndexLayer(), mappingIndexCache);
	}

	/**
	 * Initializes an {@link TgaIssueRequest} for the given issue ID.
	 *
	 * @param issueId            The ID of the issue for which test gap data is requested.
	 * @param coverageSourceOptions        The query parameters for the request.
	 * @param tgaRequestParameters       The parameters for the request.
	 * @param projectId          The ID of the project.
	 * @param indexLayer         The index layer.
	 * @param mappingIndexCache The cache index for the request.
	 */
	public static TgaIssueRequest createRequest(MelnevoIssueId issueId, CoverageSourceParameterBase coverageSourceOptions,
												IssueTgaParameters tgaRequestParameters,
												IProjectId projectId, IndexLayer indexLayer,
												RepositoryCommitIssueMappingIndexCache mappingIndexCache) throws StorageException {
		CommitResolvingStorageSystem projectStorageSystem = indexLayer.openProjectStorageSystem(projectId);
		// May be null when the issue has no mapped commits; determineIssueBranch then falls back
		// to the default branch.
		FirstLastCommit firstLastCommits = mappingIndexCache.getValue(issueId);
		String branchName = determineIssueBranch(tgaRequestParameters, firstLastCommits, projectStorageSystem);
		Set<MelnevoIssueId> issueIds = new HashSet<>();
		issueIds.add(issueId);
		// Child issues share the same request, so the baseline and last timestamp below span the
		// parent and all its children.
		if (tgaRequestParameters.shouldIncludeChildIssues()) {
			issueIds.addAll(IssueUtils.determineChildIssues(issueId, projectStorageSystem, indexLayer.openGlobalStorageSystem()));
		}
		// Issues without a commit mapping yield null entries here, which the two streams below
		// filter out.
		List<FirstLastCommit> childIssuesCommits = mappingIndexCache.getValues(new ArrayList<>(issueIds));
		// One millisecond before the earliest first commit, so that commit's own changes fall
		// inside the interval, e.g. first commits at 1000 and 1500 give 999. With no mapped
		// commits the baseline falls back to 0.
		long baselineTimestamp =
				childIssuesCommits.stream().filter(Objects::nonNull).mapToLong(it -> it.firstCommit.getTimestamp() - 1)
						.min().orElse(0L);
		// Latest last-commit timestamp over all mapped issues; -1 when no issue has commits, e.g.
		// last commits at 200 and 350 give 350.
		long lastCommitToIssueTimestamp =
				childIssuesCommits.stream().filter(Objects::nonNull).mapToLong(it -> it.lastCommit.getTimestamp())
						.max().orElse(-1L);
		return new TgaIssueRequest(issueIds, branchName, baselineTimestamp, lastCommitToIssueTimestamp,
				coverageSourceOptions, projectId, indexLayer);
	}

	/**
	 * Branch precedence: explicit request branch, then the branch of the issue's last commit, then
	 * the project's default branch.
	 */
	private static String determineIssueBranch(
			IssueTgaParameters requestParameters,
			FirstLastCommit issueCommits,
			CommitResolvingStorageSystem projectStorageSystem
	) throws StorageException {
		if (requestParameters.isBranchExplicitlySpecified()) {
			return requestParameters.getBranchName();
		}
		if (issueCommits != null) {
			return issueCommits.lastCommit.getBranchName();
		}
		return getDefaultBranchName(projectStorageSystem);
	}

	@Override
	protected String getTgaRequestPrefix() {
		// Prints the whole ID set, so a request with child issues lists every included issue.
		return "Test gap data for issue(s) '" + this.issueIds + "'";
	}
}
