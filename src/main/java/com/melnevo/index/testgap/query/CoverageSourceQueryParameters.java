/*
 * Holds the coverage-source options of a request, filled either by JAX-RS from kebab-case URL
 * query parameters or by Jackson from camelCase JSON properties, and exposes them through the
 * overridden accessors of the base class. Unlike the form variant, all-partitions has no declared
 * default here, so an absent query value leaves the primitive false. The second constructor lets
 * code build the same options directly.
 */
package com.melnevo.index.testgap.query;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.QueryParam;

import java.util.List;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/***
 * Wraps all query parameters that influence how coverage data is used.
 */
@ExportToTypeScript
public class CoverageSourceQueryParameters extends CoverageSourceParameterBase {

	/**
	 * The JSON name and the query name differ for the same option, so renaming one does not rename
	 * the other.
	 */
	@JsonProperty("allPartitions")
	@QueryParam("all-partitions")
	@Parameter(description = "If this is true, all available test coverage partitions are considered.")
	private boolean allPartitions;

	/**
	 * Each repeated partitions query value becomes one list element; through the JSON path the
	 * list stays null if the property is absent.
	 */
	@JsonProperty("partitions")
	@QueryParam("partitions")
	@Parameter(description = "This parameter may be given multiple times. Specifies the test coverage partitions to consider.")
	private List<String> partitions;

	@JsonProperty("crossAnnotationProjectPatterns")
	@QueryParam("cross-annotation-project-patterns")
	@Parameter(description = "This parameter may be given multiple times. Specifies further Melnevo projects from which to consider test coverage.")
	private List<String> crossAnnotationProjectPatterns;

	@JsonProperty("executionOnly")
	@Parameter(description = "If this parameter is given, the service disregards code changes and only assesses execution/coverage of methods. The result will not contain information about test gaps, but only about which methods were executed.")
	@QueryParam("execution-only")
	private boolean executionOnly;

	@JsonProperty("churn")
	@Parameter(description = "Whether we want to view only the churn")
	@QueryParam("churn")
	private boolean churn;

	/** Creates an empty instance of this class, which is then used by JSON mapper. */
	@JsonCreator
	public CoverageSourceQueryParameters() {
		// empty on purpose to provide instances initialized with default values for
		// jersey to fill in.
	}

	/** Creates an instance of this class. */
	public CoverageSourceQueryParameters(List<String> crossAnnotationProjectPatterns, List<String> partitions,
			boolean useAllPartitions, boolean executionOnly, boolean churn) {
		// The parameter order differs from the field order: cross-annotation patterns come first,
		// then partitions, so swapping two list arguments at a call site compiles but mixes them
		// up.
		this.crossAnnotationProjectPatterns = crossAnnotationProjectPatterns;
		this.partitions = partitions;
		// The constructor argument is named useAllPartitions but fills the allPartitions field
		// read by useAllPartitions().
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
		// Returns the stored list itself, so changes a caller makes to it are seen by later calls.
		return partitions;
	}

	@Override
	public List<String> getCrossAnnotationProjectPatterns() {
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
