/*
 * Holds the query parameters of a test-gap request, bound from the HTTP query string through the
 * JAX-RS @QueryParam annotations and described for the OpenAPI output through @Parameter, whose
 * texts come from the constants below. The fields are read through getters; the merge request
 * identifier is kept as the raw string and parsed only when it is read. TgaTestQueryRequest reads
 * the test query, the executed-only flag and the uniform path from this object to build its
 * request.
 */
package com.melnevo.index.testgap.query;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.google.common.annotations.VisibleForTesting;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.QueryParam;

import org.solmerio.engine.index.shared.MergeRequestIdentifier;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Utility for query request parameters for the treemap test gap
 */
public class TgaRequestQueryOptions {

	/**
	 * Text for the merge-request-mode flag: with it, changes are taken from the history of commit1
	 * minus that of commit2.
	 */
	private static final String MERGE_REQUEST_MODE_PARAMETER_DESCRIPTION =
			"If this is true, we will compute TGA information based on the methods changed in the history of commit1 but not in the history of commit2. This simulates a merge from commit1 to commit2.";

	private static final String MERGE_BASE_KEY_PARAMETER_NAME = "merge-base-cache-key";
	private static final String MERGE_BASE_KEY_PARAMETER_DESCRIPTION = "Optional key into the cache index for merge base calculation. " +
			"If this is known it can be used to speed up calculation of the merge base.";

	private static final String MERGE_REQUEST_IDENTIFIER_PARAMETER_NAME = "merge-request-identifier";
	private static final String MERGE_REQUEST_IDENTIFIER_PARAMETER_DESCRIPTION = "Optional merge request identifier to retrieve the merge base info. " +
			"If this is provided it can be used to directly fetch the merge base info from the merge request delta index before trying to calculate the merge base. " +
			"This is especially required when creating the TgaBranchMergeRequest for an already merged  merge request.";

	/**
	 * Public so that other code can refer to the same query parameter names as the bindings here.
	 */
	public static final String ISSUE_ID_PARAMETER_NAME = "issue-id";
	public static final String MERGE_REQUEST_MODE_PARAMETER_NAME = "merge-request-mode";

	private static final String SHOW_EXECUTED_METHODS_ONLY_PARAMETER_NAME = "only-executed-methods";

	/**
	 * Text for the issue-id parameter; states that a given issue ID replaces the baseline
	 * parameter.
	 */
	private static final String ISSUE_ID_PARAMETER_DOC = "If this parameter is given and is a valid issue ID, information "
			+ "about all methods changed in the context of this issue ID will be returned. In this case, the baseline "
			+ "parameter is ignored (the baseline is determined automatically for the issue instead). If the special value "
			+ "\"###no-connector###|[no-issue]\" is given, instead all methods that were changed in commits without an "
			+ "issue link between the baseline and end date are returned.";

	private static final String EXECUTION_ONLY_PARAMETER_DOC = "If this parameter is given, the service disregards code changes and only assesses execution of methods.";

	@Parameter(description = EXECUTION_ONLY_PARAMETER_DOC)
	@QueryParam(SHOW_EXECUTED_METHODS_ONLY_PARAMETER_NAME)
	private boolean showExecutedMethodsOnly;

	@Parameter(description = ISSUE_ID_PARAMETER_DOC)
	@QueryParam(ISSUE_ID_PARAMETER_NAME)
	private String issueId;

	@Parameter(description = MERGE_REQUEST_MODE_PARAMETER_DESCRIPTION)
	@QueryParam(MERGE_REQUEST_MODE_PARAMETER_NAME)
	private boolean mergeRequestMode;

	/**
	 * When the parameter is absent, JAX-RS converts the empty default into a UniformPath rather
	 * than skipping the field; createSingleTestRequest wraps this value into its one-element test
	 * set.
	 */
	@Parameter(description = "Uniform path for which the request should be created")
	@QueryParam("uniform-path")
	@DefaultValue("")
	private UniformPath uniformPath;

	@Parameter(description = "Test query that determines which coverage should be shown in the treemap")
	@QueryParam("test-query")
	private String testQuery;

	@Parameter(description = MERGE_BASE_KEY_PARAMETER_DESCRIPTION)
	@QueryParam(MERGE_BASE_KEY_PARAMETER_NAME)
	private String mergeBaseCacheKey;

	@Parameter(description = MERGE_REQUEST_IDENTIFIER_PARAMETER_DESCRIPTION)
	@QueryParam(MERGE_REQUEST_IDENTIFIER_PARAMETER_NAME)
	private String mergeRequestIdentifier;

	@JsonCreator
	public TgaRequestQueryOptions() {
	}

	/**
	 * Leaves testQuery and mergeRequestIdentifier null, so getTestQuery and
	 * getMergeRequestIdentifier both return null on objects built here.
	 */
	@VisibleForTesting
	public TgaRequestQueryOptions(boolean showExecutedMethodsOnly, String issueId,
						   boolean mergeRequestMode, UniformPath uniformPath, String mergeBaseCacheKey) {
		this.showExecutedMethodsOnly = showExecutedMethodsOnly;
		this.issueId = issueId;
		this.mergeRequestMode = mergeRequestMode;
		this.uniformPath = uniformPath;
		this.mergeBaseCacheKey = mergeBaseCacheKey;
	}

	/**
	 * Passed by TgaTestQueryRequest to its data retriever as the executed-methods-only switch.
	 */
	public boolean isShowExecutedMethodsOnly() {
		return showExecutedMethodsOnly;
	}

	public String getIssueId() {
		return issueId;
	}

	public void setIssueId(String issueId) {
		this.issueId = issueId;
	}

	public boolean isMergeRequest() {
		return mergeRequestMode;
	}

	public UniformPath getUniformPath() {
		return uniformPath;
	}

	public String getMergeBaseCacheKey() {
		return mergeBaseCacheKey;
	}

	/**
	 * Parsed on each call. Both null and the empty string yield null, so callers need only a null
	 * check; any other value goes to MergeRequestIdentifier.fromString.
	 */
	public MergeRequestIdentifier getMergeRequestIdentifier() {
		if (mergeRequestIdentifier != null && !mergeRequestIdentifier.isEmpty()) {
			return MergeRequestIdentifier.fromString(mergeRequestIdentifier);
		}
		return null;
	}

	/**
	 * Evaluated in TgaTestQueryRequest.getTestUniformPaths against the test index to pick the
	 * tests.
	 */
	public String getTestQuery() {
		return testQuery;
	}
}
