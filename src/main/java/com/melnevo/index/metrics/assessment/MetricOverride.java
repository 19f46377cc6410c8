package com.melnevo.index.metrics.assessment;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** Replaces the name a metric is shown with (e.g. on a report slide) by an alias the user chose. */
@ExportToTypeScript
public class MetricOverride implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Shared by the field annotations and the creator parameters so the JSON names cannot drift
	 * apart.
	 */
	private static final String PROPERTY_METRIC_NAME = "metricName";
	private static final String PROPERTY_ALIAS = "alias";

	/** The name of the metric. */
	@JsonProperty(PROPERTY_METRIC_NAME)
	private final String metricName;

	/** The name to show instead. */
	@JsonProperty(PROPERTY_ALIAS)
	private final String alias;

	/**
	 * Jackson needs this creator because the fields are final.
	 */
	@JsonCreator
	public MetricOverride(@JsonProperty(PROPERTY_METRIC_NAME) String metricName,
			@JsonProperty(PROPERTY_ALIAS) String alias) {
		this.metricName = metricName;
		this.alias = alias;
	}
}
