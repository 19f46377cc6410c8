/*
 * Exposes coverage source settings posted as HTML form fields to the shared coverage source logic.
 * JAX-RS fills the annotated fields, and each override hands one field back unchanged. The base
 * class reads these values through the overrides to pick partitions and to build its summary text.
 */
package com.melnevo.index.testgap.query;

import com.fasterxml.jackson.annotation.JsonCreator;

import io.swagger.v3.oas.annotations.Parameter;

import java.util.List;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.FormParam;

public class CoverageSourceFormParameters extends CoverageSourceParameterBase {

	/**
	 * When the form omits this field it is false, so only the explicitly listed partitions count.
	 */
	@FormParam("all-partitions")
	@DefaultValue("false")
	@Parameter(description = USE_ALL_PARTITIONS_PARAMETER_DOC)
	private boolean allPartitions;

	/**
	 * Partition names that the method-last-tested index does not know are dropped later by the
	 * base class, which keeps only its intersection.
	 */
	@FormParam("partitions")
	@Parameter(description = PARTITIONS_PARAMETER_DOC)
	private List<String> partitions;

	@FormParam("cross-annotation-project-patterns")
	@Parameter(description = CROSS_ANNOTATION_PROJECTS_PARAMETER_DOC)
	private List<String> crossAnnotationProjectPatterns;

	@FormParam("execution-only")
	@Parameter(description = EXECUTION_ONLY_PARAMETER_DOC)
	private boolean executionOnly;

	@FormParam("churn")
	@Parameter(description = "Whether we want to view only the churn")
	private boolean churn;

	/** Default constructor for Jackson. */
	@JsonCreator
	public CoverageSourceFormParameters() {
	}

	@Override
	public boolean useAllPartitions() {
		// Returning true makes the base class ignore the partitions list and use every known
		// partition.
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
	public boolean isChurn() {
		return churn;
	}

}
