package com.melnevo.index.metrics.assessment;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** The {@link MetricAssessment}s of the metrics of one group of a threshold profile. */
@ExportToTypeScript
public class GroupAssessment implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The constants keep the JSON names of the fields and the creator parameters the same.
	 */
	private static final String PROPERTY_GROUP_NAME = "groupName";
	private static final String PROPERTY_METRICS = "metrics";

	/** The name of the threshold profile group. */
	@JsonProperty(PROPERTY_GROUP_NAME)
	private final String groupName;

	/** The assessments of the group's metrics. */
	@JsonProperty(PROPERTY_METRICS)
	private final List<MetricAssessment> metrics;

	/**
	 * The fields are final, so Jackson builds instances through this constructor; the list is kept
	 * as passed in.
	 */
	@JsonCreator
	public GroupAssessment(@JsonProperty(PROPERTY_GROUP_NAME) String groupName,
			@JsonProperty(PROPERTY_METRICS) List<MetricAssessment> metrics) {
		this.groupName = groupName;
		this.metrics = metrics;
	}
}
