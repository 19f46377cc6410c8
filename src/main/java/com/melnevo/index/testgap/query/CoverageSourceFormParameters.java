package com.melnevo.index.testgap.query;

import com.fasterxml.jackson.annotation.JsonCreator;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.FormParam;

import java.util.List;

/** Wraps all form parameters that influence how coverage data is used. */
public class CoverageSourceFormParameters extends CoverageSourceParameterBase {

	/**
	 * Jersey fills this from the form field and falls back to false when it is absent, so a
	 * request without the field uses only the listed partitions.
	 */
	@FormParam("all-partitions")
	@DefaultValue("false")
	@Parameter(description = "If this is true, all available test coverage partitions are considered.")
	private boolean allPartitions;

	/**
	 * Stays null when the field is absent, so callers of getPartitions must handle null as well as
	 * an empty list.
	 */
	@FormParam("partitions")
	@Parameter(description = "This parameter may be given multiple times. Specifies the test coverage partitions to consider.")
	private List<String> partitions;

	@FormParam("cross-annotation-project-patterns")
	@Parameter(description = "This parameter may be given multiple times. Specifies further Melnevo projects from which to consider test coverage.")
	private List<String> crossAnnotationProjectPatterns;

	/**
	 * Form fields carry no default here; an absent field leaves the primitive at false.
	 */
	@FormParam("execution-only")
	@Parameter(description = "If this parameter is given, the service disregards code changes and only assesses execution/coverage of methods. The result will not contain information about test gaps, but only about which methods were executed.")
	private boolean executionOnly;

	@FormParam("churn")
	@Parameter(description = "Whether we want to view only the churn")
	private boolean churn;

	/** Creates an empty instance of this class, which is then used by JSON mapper. */
	@JsonCreator
	public CoverageSourceFormParameters() {
		// empty on purpose to provide instances initialized with default values for
		// jersey to fill in.
	}

	/**
	 * Returns the raw form value; how it combines with an explicit partition list is decided by
	 * the caller.
	 */
	@Override
	public boolean useAllPartitions() {
		return allPartitions;
	}

	@Override
	public List<String> getPartitions() {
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
	public boolean isChurn() {return churn;}
}
