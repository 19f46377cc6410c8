/*
 * Defines a report slide that plots the history of one or more metrics for a chosen project,
 * branch and path. The parameters hold the user's choices: location, title, metrics and comments.
 * They expose the metrics both as objects and as parallel lists of names and colors. The result
 * carries the title, one trend series per metric and the comments. Each series holds a name,
 * timestamps, values that may be assessments or numbers, and an optional color.
 */
package com.melnevo.index.quality_report.slides;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.quality_report.ReportSlideBase;
import com.melnevo.index.quality_report.SlideRenderDataBase;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.js_export.ExportAsType;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

@ExportToTypeScript
@ReportSlide(userVisibleName = "Metric Trend Chart", previewImageFileName = "metric-trend-chart-slide.png")
public class MetricTrendChartSlide extends
		ReportSlideBase<MetricTrendChartSlide.MetricTrendChartSlideParameters, MetricTrendChartSlide.TrendChartSlideResult> {

	private static final long serialVersionUID = 1L;

	/**
	 * Empty constructor marked as the Jackson creator, so the slide itself can be deserialized
	 * without arguments.
	 */
	@JsonCreator
	public MetricTrendChartSlide() {
	}

	@Override
	protected EReportSlide getSlideType() {
		return EReportSlide.METRIC_TREND;
	}

	/**
	 * Returns parameters built by the no-arg constructor, so title and comments start at their
	 * defaults while location and metrics start as null.
	 */
	@Override
	protected MetricTrendChartSlideParameters instantiateSlideParameters() {
		return new MetricTrendChartSlideParameters();
	}

	@ExportToTypeScript
	public static class MetricTrendChartSlideParameters extends SlideParametersBase {

		private static final long serialVersionUID = 1L;

		/**
		 * Has no default and stays null until the user picks a location or JSON supplies one.
		 * getReferencedProjects checks for this case.
		 */
		@JsonProperty("projectBranchPath")
		@SlideParameter(formattedName = "Project, Branch & Path",
				type = ESlideOptionType.PROJECT_BRANCH_PATH)
		private ProjectBranchPath projectBranchPath;

		@SlideParameter(formattedName = "Title", inputHint = "Markdown supported", type = ESlideOptionType.STRING)
		@JsonProperty("slideTitle")
		private String slideTitle = "Metric Trend Chart";

		/**
		 * Has no initializer, so it is null until set. Callers of getSlideMetrics, getMetricNames
		 * and getMetricColors receive whatever CollectionUtils.map does with that value.
		 */
		@SlideParameter(formattedName = "Metric(s)", inputHint = "Select one or more",
				type = ESlideOptionType.TREND_CHART_METRIC)
		@JsonProperty("slideMetrics")
		private List<TrendChartMetric> slideMetrics;

		@SlideParameter(formattedName = "Comments", inputHint = "Markdown supported",
				type = ESlideOptionType.COMMENTS)
		@JsonProperty("comments")
		private List<SlideComment> comments = new ArrayList<>();

		/** No-args constructor for deserialization. */
		MetricTrendChartSlideParameters() {
			// Required for deserialization
		}

		public ProjectBranchPath getProjectBranchPath() {
			return projectBranchPath;
		}

		/**
		 * A null location gives an empty list. Otherwise the result is a one-element list whose
		 * element can itself be null, because getProjectId returns null when the project string is
		 * empty.
		 */
		@Override
		public List<PublicProjectId> getReferencedProjects() {
			if (projectBranchPath == null) {
				return Collections.emptyList();
			}
			return Collections.singletonList(projectBranchPath.getProjectId());
		}

		public List<TrendChartMetric> getSlideMetrics() {
			return slideMetrics;
		}

		/**
		 * Maps each metric to its name in list order, so this list and getMetricColors line up by
		 * index. For example, metrics (x, red) and (y, blue) give names [x, y] and colors [red,
		 * blue].
		 */
		public List<String> getMetricNames() {
			return CollectionUtils.map(slideMetrics, TrendChartMetric::getName);
		}

		public List<String> getMetricColors() {
			return CollectionUtils.map(slideMetrics, TrendChartMetric::getColor);
		}

		public String getSlideTitle() {
			return slideTitle;
		}

		public List<SlideComment> getComments() {
			return comments;
		}
	}

	/**
	 * The slide render data consisting of a title, the trend history of the requested metrics and the comments.
	 */
	@ExportToTypeScript
	public static class TrendChartSlideResult extends SlideRenderDataBase {

		private static final long serialVersionUID = 1L;

		/**
		 * Each of the three fields is written under the key named in its annotation. The creator
		 * below reads the same keys back.
		 */
		@JsonProperty("slideTitle")
		private String slideTitle;
		@JsonProperty("trendHistory")
		private List<SingleTrendResult> trendHistory;
		@JsonProperty("slideComments")
		private List<SlideComment> slideComments;

		@JsonCreator
		public TrendChartSlideResult(
				@JsonProperty("slideTitle") String slideTitle,
				@JsonProperty("trendHistory") List<SingleTrendResult> trendHistory,
				@JsonProperty("slideComments") List<SlideComment> slideComments) {
			this.slideTitle = slideTitle;
			this.trendHistory = trendHistory;
			this.slideComments = slideComments;
		}

		public String getSlideTitle() {
			return slideTitle;
		}

		public List<SingleTrendResult> getTrendHistory() {
			return trendHistory;
		}

		public List<SlideComment> getSlideComments() {
			return slideComments;
		}
	}

	/**
	 * Contains the trend result of a metric, with respective metricName and color.
	 */
	@ExportToTypeScript
	public static class SingleTrendResult implements Serializable {

		private static final long serialVersionUID = 1L;

		@JsonProperty("metricName")
		private String metricName;
		@JsonProperty("metricTimestamps")
		private List<Long> metricTimestamps;
		/**
		 * Declared as a list of Object so that one series can hold assessment values or numbers.
		 * The TypeScript export states that union explicitly.
		 */
		@JsonProperty("metricValues")
		private @ExportAsType("Array<Assessment | number>") List<Object> metricValues;
		/**
		 * May be null, which the nullability annotation allows on both the field and the creator
		 * parameter.
		 */
		@JsonProperty("metricColor")
		private @Nullable String metricColor;

		/**
		 * This class has no getters, so its data reaches JSON only through the field annotations.
		 */
		@JsonCreator
		public SingleTrendResult(@JsonProperty("metricName") String metricName,
				@JsonProperty("metricTimestamps") List<Long> metricTimestamps,
				@JsonProperty("metricValues") List<Object> metricValues,
				@JsonProperty("metricColor") @Nullable String metricColor) {
			this.metricName = metricName;
			this.metricTimestamps = metricTimestamps;
			this.metricValues = metricValues;
			this.metricColor = metricColor;
		}
	}
}
