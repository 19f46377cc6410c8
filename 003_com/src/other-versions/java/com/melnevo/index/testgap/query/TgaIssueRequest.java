/*
 * Builds a test gap request for one issue, optionally widened to its child issues. The public
 * factory overloads each narrow down to the last one, which opens the project storage, picks a
 * branch, collects the issue IDs and reads their first and last commits. From those commits it
 * derives the baseline and the latest issue commit time. The base class later calls the two
 * overrides to get a data retriever limited to these issues and a cross-annotator bounded by the
 * last issue commit.
 */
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
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
import org.solmerio.engine.service.resource.TimeIntervalBasedServiceQueryOptions;

/**
 * Specifies a request for test gap data given an issue ID.
 */
public class TgaIssueRequest extends TgaRequestBase {

	/** Issues being queried. */
	protected final Set<String> issueIds;

	/** Timestamp of the last commit to the issue */
	private final long lastCommitToIssueTimestamp;

	/**
	 * The private constructor forces callers through createRequest, so the baseline and timestamp
	 * always come from the issues' commit mapping.
	 */
	private TgaIssueRequest(Set<String> issueIds, String selectedBranch, long baseline,
							long lastCommitToIssueTimestamp, CoverageSourceParameterBase coverageSourceOptions,
							String projectId, IndexLayer indexLayer) {
		// The end of the analysed range is the latest commit on the chosen branch, not the issue's
		// own last commit.
		super(coverageSourceOptions, baseline, CommitDescriptor.latestOnBranch(selectedBranch), projectId, indexLayer);
		this.issueIds = issueIds;
		this.lastCommitToIssueTimestamp = lastCommitToIssueTimestamp;
	}

	@Override
	protected ITgaDataRetriever createDataRetriever(TgaDataRetrieverIndexes dataRetrieverIndexes,
													CrossAnnotator crossAnnotator) throws StorageException {
		// The partitions are resolved at retrieval time against the index, so a partition
		// requested but unknown there is silently left out.
		return new IssueDataRetriever(issueIds,
				coverageSourceOptions.getPartitions(dataRetrieverIndexes.getMethodLastTestedIndex()),
				dataRetrieverIndexes, crossAnnotator);
	}

	@Override
	protected CrossAnnotator createCrossAnnotator(List<ExecutedMethodIndex> crossAnnotationIndexes,
												  SchemaAwareStorageSystem projectStorageSystem) {
		// The last issue commit timestamp is -1 when none of the issues has mapped commits.
		return CrossAnnotator.createForIssueRequest(crossAnnotationIndexes, projectStorageSystem,
				lastCommitToIssueTimestamp);
	}

	/**
	 * @param serviceInfo            The {@link ISolmeRioServiceInfo} on which the operation is run.
	 * @param timeIntervalParameters Only used to determine branch (if not given by {@code issueTgaParameters})!
	 */
	public static TgaIssueRequest createRequest(String issueId, CoverageSourceParameterBase coverageSourceOptions,
			IssueTgaParameters issueTgaParameters, ISolmeRioServiceInfo serviceInfo,
			RepositoryCommitIssueMappingIndexCache mappingIndexCache,
			TimeIntervalBasedServiceQueryOptions timeIntervalParameters) throws StorageException {

		// This changes the passed-in parameters object, so determineIssueBranch later sees the end
		// commit's branch as if it had been given explicitly.
		if (timeIntervalParameters.getEndCommit() != null && !issueTgaParameters.isBranchExplicitlySpecified()) {
			String branchName = timeIntervalParameters.getEndCommit().getBranchName();
			issueTgaParameters.setBranchName(branchName);
		}

		return createRequest(issueId, coverageSourceOptions, issueTgaParameters, serviceInfo, mappingIndexCache);
	}

	/**
	 * @param serviceInfo The {@link ISolmeRioServiceInfo} on which the operation is run.
	 */
	public static TgaIssueRequest createRequest(String issueId, CoverageSourceParameterBase coverageSourceOptions,
			IssueTgaParameters issueTgaParameters, ISolmeRioServiceInfo serviceInfo,
			RepositoryCommitIssueMappingIndexCache mappingIndexCache) throws StorageException {
		// Only the project ID and index layer are taken from the service info.
		return createRequest(issueId, coverageSourceOptions, issueTgaParameters, serviceInfo.getProjectId(),
				serviceInfo.getIndexLayer(), mappingIndexCache);
	}

	/**
	 * @param issueId we need to calculate the test gap for
	 */
	public static TgaIssueRequest createRequest(String issueId, CoverageSourceParameterBase coverageSourceOptions,
			IssueTgaParameters issueTgaParameters, String projectId, IndexLayer indexLayer,
			RepositoryCommitIssueMappingIndexCache mappingIndexCache) throws StorageException {
		CommitResolvingStorageSystem projectStorageSystem = indexLayer.openProjectStorageSystem(projectId);

		// This lookup covers only the main issue and is used just for choosing the branch; child
		// issues do not affect it.
		FirstLastCommit firstLastCommit = mappingIndexCache.getValue(issueId);

		String selectedBranch = determineIssueBranch(issueTgaParameters, firstLastCommit, projectStorageSystem);

		Set<String> issueIds = new HashSet<>();
		issueIds.add(issueId);
		// The set removes duplicates, so a child listed twice, or equal to the main issue, is
		// queried once.
		if (issueTgaParameters.shouldIncludeChildIssues()) {
			issueIds.addAll(IssueUtils.determineChildIssues(issueId, projectStorageSystem,
					indexLayer.openGlobalStorageSystem()));
		}

		// Issues with no mapped commits come back as null entries, which both streams skip.
		List<FirstLastCommit> firstLastCommits = mappingIndexCache.getValues(new ArrayList<>(issueIds));
		// The baseline is one less than the earliest first commit timestamp. First commits at 1000
		// and 800 give 799. With no commits at all it is 0.
		long baselineTimestamp = firstLastCommits.stream()
				.filter(Objects::nonNull)
				.mapToLong(issueCommits -> issueCommits.firstCommit.getTimestamp() - 1).min().orElse(0L);

		// The latest last commit timestamp is taken across all issues. Last commits at 1200 and
		// 1500 give 1500.
		long lastCommitToIssueTimestamp = firstLastCommits.stream()
				.filter(Objects::nonNull)
				.mapToLong(issueCommits -> issueCommits.lastCommit.getTimestamp()).max()
				.orElse(-1L);

		return new TgaIssueRequest(issueIds, selectedBranch, baselineTimestamp, lastCommitToIssueTimestamp,
				coverageSourceOptions, projectId, indexLayer);
	}

	/**
	 * An explicit branch wins over the branch of the issue's last commit, which in turn wins over
	 * the project's default branch.
	 */
	private static String determineIssueBranch(IssueTgaParameters issueTgaParameters, FirstLastCommit firstLastCommit,
			CommitResolvingStorageSystem projectStorageSystem) throws StorageException {
		if (issueTgaParameters.isBranchExplicitlySpecified()) {
			return issueTgaParameters.getBranchName();
		}

		if (firstLastCommit != null) {
			// The last commit's branch is used, so an issue whose commits span branches resolves
			// to wherever it was last committed.
			return firstLastCommit.lastCommit.getBranchName();
		}

		return getDefaultBranchName(projectStorageSystem);
	}

	@Override
	protected String getTgaRequestPrefix() {
		// The issue set prints in bracket form, and since it is a HashSet the order of several IDs
		// can vary between runs.
		return "Test gap data for issue(s) '" + issueIds + "'";
	}
}
