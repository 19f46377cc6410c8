package com.melnevo.index.quality_report.slides;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** A metric selected for a trend chart slide, with the color of its line. */
@ExportToTypeScript
public class TrendChartMetric implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * These keys are shared by the field annotations and the creator parameters, so reading and
	 * writing use the same names.
	 */
	private static final String PROPERTY_NAME = "name";
	private static final String PROPERTY_COLOR = "color";

	/** The name of the metric. */
	@JsonProperty(PROPERTY_NAME)
	private final String name;

	/** The color of the metric's line; {@code null} if none was chosen. */
	@JsonProperty(PROPERTY_COLOR)
	private final @Nullable String color;

	/**
	 * A null color means none was chosen. The name is not checked for null.
	 */
	@JsonCreator
	public TrendChartMetric(@JsonProperty(PROPERTY_NAME) String name,
			@JsonProperty(PROPERTY_COLOR) @Nullable String color) {
		this.name = name;
		this.color = color;
	}

	/** Returns the name of the metric. */
	public String getName() {
		return name;
	}

	/** Returns the color of the metric's line, {@code null} if none was chosen. */
	public @Nullable String getColor() {
		return color;
	}
}
