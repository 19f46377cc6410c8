package com.melnevo.index.testgap.query;

import com.melnevo.index.issues.IssueIndex;
import com.melnevo.index.testgap.MethodIssueIndex;
import com.melnevo.index.testgap.assessment.AssessedTgaData;
import com.melnevo.index.testgap.assessment.TgaAssessor;
import com.melnevo.index.testgap.index.UnassessedTestGapData;
import com.melnevo.index.utils.IssueUtils;

import jakarta.ws.rs.NotFoundException;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.solmerio.engine.index.issue.IssueHistoryIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.IMelnevoServiceInfo;
import org.solmerio.engine.service.resource.TimeIntervalBasedServiceQueryOptions;

/**
 * A request for test gap data of a couple of methods. Can be associated with either a file or an issue.
 */
public interface ITgaRequest {

	/** Whether only execution data should be shown in assessments. */
	public boolean isExecutionOnly();

	/** Whether only the churn should be shown. */
	public boolean isChurn();

	/**
	 * Returns the baseline to start the assessment from.
	 */
	public long getBaselineTimestamp();

	/**
	 * Returns the commit from which index data should be accessed in this request.
	 */
	public CommitDescriptor getIndexAccessCommit();

	/** Returns the partitions to consider in this requests. */
	public List<String> getPartitions() throws StorageException;

	/** Returns the projects from which to query test coverage. */
	public Set<PublicProjectId> getCrossAnnotationProjects() throws StorageException;

	/** Creates the {@link TgaAssessor} to use. */
	public TgaAssessor createAssessor();

	/** Fetches data required for the assessment that may differ for different assessment options. */
	public UnassessedTestGapData fetchUnassessedData() throws StorageException;

	/** Fetches all data required for the assessment. */
	public AssessedTgaData fetchAndAssessData() throws StorageException;

	/**
	 * Constructs the suitable {@link ITgaRequest} subclass based on the given parameters.
	 */
	public static ITgaRequest createRequest(CoverageSourceParameterBase coverageParameters,
			TimeIntervalBasedServiceQueryOptions timeIntervalParameters, TgaRequestQueryOptions tgaRequestParameters,
			IssueTgaParameters issueTgaParameters, IMelnevoServiceInfo serviceInfo) throws StorageException {
		// Order matters: a test path wins over a test query, and both win over any issue, merge
		// request or path handling below.
		if (tgaRequestParameters.getUniformPath().isTestPath()) {
			return TgaTestQueryRequest.createSingleTestRequest(coverageParameters, timeIntervalParameters,
					tgaRequestParameters, serviceInfo);
		} else if (tgaRequestParameters.getTestQuery() != null) {
			return TgaTestQueryRequest.createRequest(coverageParameters, timeIntervalParameters, tgaRequestParameters
			, serviceInfo);
		}

		// May be null when no issue was asked for; that case falls through to the merge request
		// and path branches.
		var issueIdFromQuery = tgaRequestParameters.getIssueId();

		// The no-issue marker is accepted by its external or internal id, and either one selects
		// the no-issue request instead of looking up a real issue.
		if (!Objects.equals(issueIdFromQuery, MethodIssueIndex.NO_ISSUE.getExternalId())
				&& !Objects.equals(issueIdFromQuery, MethodIssueIndex.NO_ISSUE.getInternalId())
		) {
			if (issueIdFromQuery != null) {
				// The query value is resolved to the issue's real id first, so the mapping cache
				// is preloaded for the id the request will actually use.
				var issueId = determineIssueId(serviceInfo, issueIdFromQuery);
				return TgaIssueRequest.createRequest(issueId, coverageParameters, issueTgaParameters, serviceInfo,
						TgaRequestUtils.createAndPreloadIssueMappingCache(serviceInfo,
								Collections.singletonList(issueId)),
						timeIntervalParameters);
			}
			// Merge requests are checked only after any issue id, so an issue id given together
			// with a merge request flag produces an issue request.
			if (tgaRequestParameters.isMergeRequest()) {
				return TgaBranchMergeRequest.createRequest(coverageParameters, timeIntervalParameters,
						tgaRequestParameters, serviceInfo);
			}
			return TgaPathRequest.createRequest(coverageParameters, timeIntervalParameters, tgaRequestParameters,
					serviceInfo);
		} else {
			return TgaNoIssueRequest.createRequest(coverageParameters, timeIntervalParameters, serviceInfo);
		}


	}

	/**
	 * Throws NotFoundException, which the web layer turns into a 404, when no issue history
	 * matches the given id.
	 */
	private static MelnevoIssue.MelnevoIssueId determineIssueId(IMelnevoServiceInfo serviceInfo,
			String issueIdFromQuery) throws StorageException {
		var indexLayer = serviceInfo.getIndexLayer();
		var historyIndex = indexLayer.openProjectIndex(serviceInfo.getInternalId(),
				IssueHistoryIndex.class, null);
		var issueIndex = indexLayer.openProjectIndex(serviceInfo.getInternalId(),
				IssueIndex.class, null);

		return IssueUtils.getSingleIssueHistoryForId(historyIndex, issueIndex, issueIdFromQuery, true)
				.orElseThrow(() -> new NotFoundException(String.format("No issue found for the provided id '%s'",
						issueIdFromQuery))).getId();
	}
}
