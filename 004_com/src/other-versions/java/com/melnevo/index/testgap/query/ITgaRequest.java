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
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.issue.IssueHistoryIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.persistence.index.keyed.KeyedObjectIndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.IMelnevoServiceInfo;
import org.solmerio.engine.service.resource.TimeIntervalBasedServiceQueryOptions;

/**
 * Abstraction of a Test Gap Analysis HTTP request (Service or IO-Request). The main responsibility is to fetch and
 * assess the data, so that it can be processed and pushed to the client by subclasses.
 */
public interface ITgaRequest {

	/**
	 * Whether the request considers only test execution data.
	 */
	public boolean isExecutionOnly();

	/**
	 * Whether the request is a churn request.
	 */
	public boolean isChurn();

	/**
	 * Timestamp that marks the start of the analyzed interval; changes after it count as test
	 * gaps.
	 */
	public long getBaselineTimestamp();

	/**
	 * Commit at which the indexes are read for this request.
	 */
	public CommitDescriptor getIndexAccessCommit();

	public List<String> getPartitions() throws StorageException;

	public Set<PublicProjectId> getCrossAnnotationProjects() throws StorageException;

	/**
	 * Creates and returns an assessor which can then be used to assess the fetched test gap data.
	 */
	public TgaAssessor createAssessor();

	/**
	 * Fetches and returns the unassessed test gap data for the request.
	 */
	public UnassessedTestGapData fetchUnassessedData() throws StorageException;

	/**
	 * Fetches and returns test gap data for this request and assesses it.
	 */
	public AssessedTgaData fetchAndAssessData() throws StorageException;

	/**
	 * Creates a subclass of {@link ITgaRequest} based on the other request parameters which abstracts a Test Gap
	 * Analysis HTTP request and manages the data so that it can be processed and can provide metadata which is to be
	 * included by the request handler.
	 */
	public static ITgaRequest createRequest(CoverageSourceParameterBase coverageParameters,
			TimeIntervalBasedServiceQueryOptions timeIntervalParameters, TgaRequestQueryOptions tgaRequestParameters,
			IssueTgaParameters issueTgaParameters, IMelnevoServiceInfo serviceInfo) throws StorageException {
		// Order matters: the first matching case wins. A single-test path takes precedence over a
		// test query, which takes precedence over the issue id, which takes precedence over the
		// merge request flag; a plain path is the fallback.
		if (tgaRequestParameters.getUniformPath().isTestExecutionPath()
				|| tgaRequestParameters.getUniformPath().isExecutionUnit()) {
			return TgaTestQueryRequest.createSingleTestRequest(coverageParameters, timeIntervalParameters,
					tgaRequestParameters, serviceInfo);
		}
		if (tgaRequestParameters.getTestQuery() != null) {
			return TgaTestQueryRequest.createRequest(coverageParameters, timeIntervalParameters,
					tgaRequestParameters, serviceInfo);
		}
		String issueIdFromQuery = tgaRequestParameters.getIssueId();
		// The "no issue" marker is accepted in either its external or internal form and must be
		// checked before the general issue branch, because it would otherwise be looked up as a
		// real issue and not be found.
		if (Objects.equals(issueIdFromQuery, MethodIssueIndex.NO_ISSUE.getExternalId())
				|| Objects.equals(issueIdFromQuery, MethodIssueIndex.NO_ISSUE.getInternalId())) {
			return TgaNoIssueRequest.createRequest(coverageParameters, timeIntervalParameters,
					serviceInfo);
		}
		if (issueIdFromQuery != null) {
			// Resolves the query string to a concrete issue id first, so that an unknown id fails
			// with not found before any request is built.
			MelnevoIssue.MelnevoIssueId issueId = determineIssueId(serviceInfo, issueIdFromQuery);
			// The mapping cache is preloaded for exactly the one resolved issue.
			return TgaIssueRequest.createRequest(issueId, coverageParameters, issueTgaParameters,
					serviceInfo, TgaRequestUtils.createAndPreloadIssueMappingCache(serviceInfo,
							Collections.singletonList(issueId)), timeIntervalParameters);
		}
		if (tgaRequestParameters.isMergeRequest()) {
			return TgaBranchMergeRequest.createRequest(coverageParameters, timeIntervalParameters,
					tgaRequestParameters, serviceInfo);
		}
		// Reached when no test, issue or merge request parameter is set.
		return TgaPathRequest.createRequest(coverageParameters, timeIntervalParameters,
				tgaRequestParameters, serviceInfo);
	}

	/**
	 * Resolves the issue id given in the query to the id of a stored issue, throwing
	 * NotFoundException if none matches.
	 */
	private static MelnevoIssue.MelnevoIssueId determineIssueId(IMelnevoServiceInfo serviceInfo,
			String issueIdFromQuery) throws StorageException {
		IndexLayer indexLayer = serviceInfo.getIndexLayer();
		IssueHistoryIndex historyIndex = indexLayer.openProjectIndex(serviceInfo.getInternalId(),
				IssueHistoryIndex.class, null);
		IssueIndex issueIndex = indexLayer.openProjectIndex(serviceInfo.getInternalId(), IssueIndex.class, null);
		// The history index is cast to its keyed base type, as the utility method requires.
		Optional<MelnevoIssue> issue = IssueUtils.getSingleIssueHistoryForId((KeyedObjectIndexBase) historyIndex,
				issueIndex, issueIdFromQuery, true);
		return issue.orElseThrow(() -> new NotFoundException(
				String.format("No issue found for the provided id '%s'", issueIdFromQuery))).getId();
	}
}
