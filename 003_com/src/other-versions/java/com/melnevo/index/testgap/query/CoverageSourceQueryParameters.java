/*
 * Carries the same coverage source settings as query string parameters, or as JSON through the
 * Jackson property names. It can also be built directly from explicit values. Each override
 * returns one stored field, and the base class combines them when it resolves partitions and
 * cross-annotation projects.
 */
package com.melnevo.index.testgap.query;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.Parameter;

import java.util.List;

import javax.ws.rs.QueryParam;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** Specifies a collection of coverage sources. */
@ExportToTypeScript
public class CoverageSourceQueryParameters extends CoverageSourceParameterBase {

	/**
	 * The JSON names are camel case, while the query names come from the hyphenated constants, so
	 * one setting has two spellings.
	 */
	@JsonProperty("allPartitions")
	@QueryParam(USE_ALL_PARTITIONS_PARAMETER_NAME)
	@Parameter(description = USE_ALL_PARTITIONS_PARAMETER_DOC)
	private boolean allPartitions;

	/**
	 * The query parameter may repeat, and JAX-RS collects each occurrence into this list.
	 */
	@JsonProperty("partitions")
	@QueryParam("partitions")
	@Parameter(description = PARTITIONS_PARAMETER_DOC)
	private List<String> partitions;

	@JsonProperty("crossAnnotationProjectPatterns")
	@QueryParam(CROSS_ANNOTATION_PROJECT_PARAMETER_NAME)
	@Parameter(description = CROSS_ANNOTATION_PROJECTS_PARAMETER_DOC)
	private List<String> crossAnnotationProjectPatterns;

	@JsonProperty("executionOnly")
	@Parameter(description = EXECUTION_ONLY_PARAMETER_DOC)
	@QueryParam(EXECUTION_ONLY_PARAMETER_NAME)
	private boolean executionOnly;

	@JsonProperty("churn")
	@Parameter(description = CHURN_PARAMETER_DOC)
	@QueryParam(CHURN_PARAMETER_NAME)
	private boolean churn;

	/** Default constructor for Jackson. */
	@JsonCreator
	public CoverageSourceQueryParameters() {
	}

	/** Creates coverage source parameters that match the explicit arguments. */
	public CoverageSourceQueryParameters(List<String> crossAnnotationProjectPatterns, List<String> partitions,
			boolean useAllPartitions, boolean executionOnly, boolean churn) {
		// The constructor stores the caller's lists themselves, not copies, so later changes to
		// those lists show up here.
		this.crossAnnotationProjectPatterns = crossAnnotationProjectPatterns;
		this.partitions = partitions;
		// True overrides the partitions argument: the base class then returns all known
		// partitions, sorted.
		this.allPartitions = useAllPartitions;
		this.executionOnly = executionOnly;
		this.churn = churn;
	}

	@Override
	public boolean useAllPartitions() {
		return allPartitions;
	}

	@Override
	public List<String> getPartitions() {
		// The base class intersects this list with the partitions in the method-last-tested index.
		// For example, "unit" and "gone" against known "e2e" and "unit" gives only "unit".
		return partitions;
	}

	@Override
	public List<String> getCrossAnnotationProjectPatterns() {
		// The base class hands these patterns to the project index to resolve them into concrete
		// project names.
		return crossAnnotationProjectPatterns;
	}

	@Override
	public boolean isExecutionOnly() {
		return executionOnly;
	}

	@Override
	public boolean isChurn() {
		return churn;
	}
}
