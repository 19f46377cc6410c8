package com.melnevo.index.testgap.treemap;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.awt.Color;

import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Class representing a node in a treemap. Nodes can be rendered both as inner nodes and as leaves. They may also be
 * hierarchically nested.
 * 
 */
@ExportToTypeScript
@JsonDeserialize
public class TreeMapNode extends TreeMapNodeBase<MetricDirectoryEntry> {

	/** Property name for metric value property */
	protected static final String METRIC_VALUE_PROPERTY = "metricValue";

	/** The metric value of this node */
	@JsonProperty(METRIC_VALUE_PROPERTY)
	private final String metricValue;

	/**
	 * Initializes the tree map with the given members
	 */
	@JsonCreator
	public TreeMapNode(@JsonProperty(UNIFORM_PATH_PROPERTY) String uniformPath, @JsonProperty(AREA_PROPERTY) double area,
			@JsonProperty(METRIC_VALUE_PROPERTY) String metricValue, @JsonProperty(COLOR_PROPERTY) Color color) {
		this.area = area;
		this.metricValue = metricValue;
		this.uniformPath = uniformPath;
		// A missing color in the JSON or from a caller falls back to gray, so this node never
		// holds a null color.
		if (color != null) {
			this.color = color;
		} else {
			this.color = Color.GRAY;
		}
	}

	/** Returns the metric value. */
	public String getMetricValue() {
		return metricValue;
	}

}
