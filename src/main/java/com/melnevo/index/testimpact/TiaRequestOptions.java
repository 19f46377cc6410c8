/*
 * Carries the parameters of a test impact analysis request. JAX-RS fills the fields from query
 * parameters, Jackson maps them to and from JSON, and the type is exported to TypeScript.
 * Instances are plain value holders with getters and no validation of their own. The public name
 * constants can be used outside this class, while the last two names stay private.
 */
package com.melnevo.index.testimpact;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.QueryParam;

import java.io.Serializable;
import java.util.Set;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

@ExportToTypeScript
public class TiaRequestOptions implements Serializable {

	/**
	 * Fixed so Java serialization keeps accepting stored or transferred instances as long as the
	 * fields stay compatible.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The name of the boolean query parameter used in REST APIs to determine
	 * whether newly added tests are automatically added at the end of the test
	 * run.
	 */
	public static final String INCLUDE_ADDED_TESTS_PARAMETER_NAME = "include-added-tests";

	/**
	 * The name of the boolean query parameter used in REST APIs to determine
	 * whether all non-impacted tests are appended to the test run, or not.
	 */
	public static final String INCLUDE_NON_IMPACTED = "include-non-impacted";

	/**
	 * The name of the query parameter used in REST APIs to determine whether the
	 * exact given end commit must already be processed or not.
	 */
	public static final String ENSURE_PROCESSED_PARAMETER_NAME = "ensure-processed";

	/**
	 * Private, unlike the other parameter names, so these two names are used only in the
	 * annotations below.
	 */
	private static final String PRIORITIZATION_STRATEGY = "prioritization-strategy";

	private static final String INCLUDE_FAILED_AND_SKIPPED = "include-failed-and-skipped";

	/**
	 * When the query parameter is missing, JAX-RS converts the default text "1" into the
	 * descriptor just as it would a supplied value, so the field is filled even for requests that
	 * omit it.
	 */
	@QueryParam("baseline")
	@DefaultValue("1")
	@io.swagger.v3.oas.annotations.Parameter(description = "The baseline commit (exclusive). This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided or \"HEAD\" to refer to the most recent commit. This can optionally be prefixed by the name of the branch, followed by a colon (by default, we use the default branch). You can append a \"p1\" to resolve to the immediate parent of the most recent commit at the given branch/timestamp. p2 would resolve to the parent of the immediate parent and so on. In merge commits, the parent resolution considers only the first parent. A parameter value that uses all features would be \"master:1601637680000p1\"")
	@JsonProperty("baselineCommit")
	private UnresolvedCommitDescriptor baselineCommit;

	/**
	 * Has no default, unlike the baseline; the required flag in the OpenAPI annotation only
	 * documents this for clients.
	 */
	@QueryParam("end")
	@io.swagger.v3.oas.annotations.Parameter(description = "The end commit (inclusive). This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided or \"HEAD\" to refer to the most recent commit. This can optionally be prefixed by the name of the branch, followed by a colon (by default, we use the default branch). You can append a \"p1\" to resolve to the immediate parent of the most recent commit at the given branch/timestamp. p2 would resolve to the parent of the immediate parent and so on. In merge commits, the parent resolution considers only the first parent. A parameter value that uses all features would be \"master:1601637680000p1\"", required = true)
	@JsonProperty("endCommit")
	private UnresolvedCommitDescriptor endCommit;

	/**
	 * Repeated occurrences of the query parameter are collected into this set, so a partition name
	 * given twice counts once.
	 */
	@QueryParam("partitions")
	@io.swagger.v3.oas.annotations.Parameter(description = "This parameter may be given multiple times. Specifies the test coverage partitions to consider.")
	@JsonProperty("partitions")
	private Set<String> partitions;

	/**
	 * JAX-RS converts the text to the enum constant by name, so an absent parameter yields the
	 * constant named in the default and an unknown name is rejected during conversion.
	 */
	@QueryParam(PRIORITIZATION_STRATEGY)
	@io.swagger.v3.oas.annotations.Parameter(description = "The name of the test prioritization strategy")
	@DefaultValue("CHEAP_ADDITIONAL_COVERAGE_PER_TIME")
	private ETestPrioritizationStrategy prioritizationStrategy;

	/**
	 * Like the other flags below, a primitive boolean without a default is false when the query
	 * parameter is absent.
	 */
	@QueryParam(ENSURE_PROCESSED_PARAMETER_NAME)
	@io.swagger.v3.oas.annotations.Parameter(description = "If set to true the request will fail with '412 PRECONDITION FAILED' if the exact given end commit has not been processed yet and therefore data may not be up-to-date.")
	private boolean ensureProcessed;

	@QueryParam(INCLUDE_NON_IMPACTED)
	@io.swagger.v3.oas.annotations.Parameter(description = "Append and prioritize non-impacted tests after impacted tests")
	private boolean includeNonImpactedTests;

	@QueryParam(INCLUDE_FAILED_AND_SKIPPED)
	@io.swagger.v3.oas.annotations.Parameter(description = "Append and prioritize previously failed and skipped tests before impacted tests.")
	private boolean includeFailedAndSkippedTests;

	/**
	 * Its parameter name is the public constant above, so code that builds request URLs can reuse
	 * the same name.
	 */
	@QueryParam(INCLUDE_ADDED_TESTS_PARAMETER_NAME)
	@io.swagger.v3.oas.annotations.Parameter(description = "Append and prioritize tests for which there is no coverage yet.")
	private boolean includeAddedTests;

	/**
	 * Jackson uses this no-argument constructor to create an instance before setting the annotated
	 * fields during deserialization.
	 */
	@SuppressWarnings("unused")
	public TiaRequestOptions() {
	}

	/**
	 * Stores every argument as given; the partitions set is shared with the caller, not copied, so
	 * later changes to it show through getPartitions.
	 */
	public TiaRequestOptions(UnresolvedCommitDescriptor baselineCommit, UnresolvedCommitDescriptor endCommit,
							 Set<String> partitions,
							 ETestPrioritizationStrategy prioritizationStrategy,
							 boolean ensureProcessed, boolean includeNonImpactedTests,
							 boolean includeFailedAndSkippedTests, boolean includeAddedTests) {
		this.baselineCommit = baselineCommit;
		this.endCommit = endCommit;
		this.partitions = partitions;
		this.prioritizationStrategy = prioritizationStrategy;
		this.ensureProcessed = ensureProcessed;
		this.includeNonImpactedTests = includeNonImpactedTests;
		this.includeFailedAndSkippedTests = includeFailedAndSkippedTests;
		this.includeAddedTests = includeAddedTests;
	}

	public UnresolvedCommitDescriptor getBaselineCommit() {
		return baselineCommit;
	}

	public UnresolvedCommitDescriptor getEndCommit() {
		return endCommit;
	}

	public Set<String> getPartitions() {
		return partitions;
	}

	public ETestPrioritizationStrategy getPrioritizationStrategy() {
		return prioritizationStrategy;
	}

	public boolean isEnsureProcessed() {
		return ensureProcessed;
	}

	public boolean isIncludeNonImpactedTests() {
		return includeNonImpactedTests;
	}

	public boolean isIncludeFailedAndSkippedTests() {
		return includeFailedAndSkippedTests;
	}

	public boolean isIncludeAddedTests() {
		return includeAddedTests;
	}

}
