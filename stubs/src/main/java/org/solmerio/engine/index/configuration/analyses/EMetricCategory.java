// Stand-in for the host engine's org.solmerio.engine.index.configuration.analyses.EMetricCategory (not part of this program): only the members this program calls.
package org.solmerio.engine.index.configuration.analyses;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.solmerio.lib.commons.assessment.ETrafficLightColor;

/**
 * The categories of findings metrics: all findings, and those of one assessment color. Each category has its own
 * metric ids for the findings count, the findings summary and the blacklist counts.
 */
public enum EMetricCategory {

	/** All findings. */
	ALL(null, "findings"),

	/** Red findings. */
	RED(ETrafficLightColor.RED, "red-findings"),

	/** Yellow findings. */
	YELLOW(ETrafficLightColor.YELLOW, "yellow-findings");

	/** The metric ids of all categories. */
	public static final List<String> ALL_IDS = collectAllIds();

	/** The assessment color of the category's findings ({@code null} for all). */
	private final ETrafficLightColor trafficLightColor;

	/** The prefix of the category's metric ids. */
	private final String idPrefix;

	EMetricCategory(ETrafficLightColor trafficLightColor, String idPrefix) {
		this.trafficLightColor = trafficLightColor;
		this.idPrefix = idPrefix;
	}

	/** Returns the assessment color of the category's findings ({@code null} for {@link #ALL}). */
	public ETrafficLightColor getTrafficLightColor() {
		return trafficLightColor;
	}

	/** Returns the id of the findings count metric. */
	public String getFindingsCountId() {
		return idPrefix + "-count";
	}

	/** Returns the id of the findings summary metric. */
	public String getFindingsSummaryId() {
		return idPrefix + "-summary";
	}

	/** Returns the id of the metric counting tolerated findings. */
	public String getToleratedBlacklistCountId() {
		return idPrefix + "-tolerated-count";
	}

	/** Returns the id of the metric counting false positives. */
	public String getFalsePositiveBlacklistCountId() {
		return idPrefix + "-false-positive-count";
	}

	/** Returns the id of the metric counting all blacklisted findings. */
	public String getCompleteBlacklistCountId() {
		return idPrefix + "-blacklisted-count";
	}

	private static List<String> collectAllIds() {
		List<String> ids = new ArrayList<>();
		for (EMetricCategory category : values()) {
			ids.add(category.getFindingsCountId());
			ids.add(category.getFindingsSummaryId());
			ids.add(category.getToleratedBlacklistCountId());
			ids.add(category.getFalsePositiveBlacklistCountId());
			ids.add(category.getCompleteBlacklistCountId());
		}
		return Collections.unmodifiableList(ids);
	}
}
