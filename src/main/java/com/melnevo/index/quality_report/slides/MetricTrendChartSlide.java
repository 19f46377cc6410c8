/*
 * Defines a report slide that plots one or more metrics over time. The outer class reports its
 * type as EReportSlide.METRIC_TREND and supplies a new parameter object through
 * instantiateSlideParameters. MetricTrendChartSlideParameters holds the user's choices: one
 * project/branch/path, a title, the selected metrics and comments. Each annotated field becomes a
 * parameter descriptor in SlideParametersBase. TrendChartSlideResult carries the rendered output:
 * the title, a list of SingleTrendResult series and the comments. Every class is
 * Jackson-serializable, so the JSON property names given here are the names other code must read
 * and write.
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
public class MetricTrendChartSlide
		extends ReportSlideBase<MetricTrendChartSlide.MetricTrendChartSlideParameters, MetricTrendChartSlide.TrendChartSlideResult> {

	private static final long serialVersionUID = 1L;

	/**
	 * Jackson calls this no-argument constructor when it reads a slide back from JSON.
	 */
	@JsonCreator
	public MetricTrendChartSlide() {
	}

	@Override
	protected EReportSlide getSlideType() {
		return EReportSlide.METRIC_TREND;
	}

	/**
	 * The returned object has the title "Metric Trend Chart" and an empty comment list, while its
	 * project path and metric list are still null.
	 */
	@Override
	protected MetricTrendChartSlideParameters instantiateSlideParameters() {
		return new MetricTrendChartSlideParameters();
	}

	@ExportToTypeScript
	public static class MetricTrendChartSlideParameters extends SlideParametersBase {

		private static final long serialVersionUID = 1L;

		/**
		 * This stays null until it is set, which is why getReferencedProjects checks for null
		 * before using it.
		 */
		@SlideParameter(formattedName = "Project, Branch & Path", type = ESlideOptionType.PROJECT_BRANCH_PATH)
		@JsonProperty(value = "projectBranchPath")
		private ProjectBranchPath projectBranchPath;

		@SlideParameter(formattedName = "Title", inputHint = "Markdown supported", type = ESlideOptionType.STRING)
		@JsonProperty(value = "slideTitle")
		private String slideTitle = "Metric Trend Chart";

		@SlideParameter(formattedName = "Metric(s)", inputHint = "Select one or more", type = ESlideOptionType.TREND_CHART_METRIC)
		@JsonProperty(value = "slideMetrics")
		private List<TrendChartMetric> slideMetrics;

		@SlideParameter(formattedName = "Comments", inputHint = "Markdown supported", type = ESlideOptionType.COMMENTS)
		@JsonProperty(value = "comments")
		private List<SlideComment> comments = new ArrayList<>();

		MetricTrendChartSlideParameters() {
		}

		public ProjectBranchPath getProjectBranchPath() {
			return projectBranchPath;
		}

		/**
		 * Returns an empty list when no path is set, otherwise a one-element list. That element
		 * can itself be null, because ProjectBranchPath.getProjectId returns null for an empty
		 * project string.
		 */
		@Override
		public List<PublicProjectId> getReferencedProjects() {
			if (projectBranchPath == null) {
				return Collections.emptyList();
			}
			return Collections.singletonList(projectBranchPath.getProjectId());
		}

		public List<TrendChartMetric> getSlideMetrics() {
			return this.slideMetrics;
		}

		/**
		 * Both getMetricNames and getMetricColors are derived from the same slideMetrics list
		 * through CollectionUtils.map, one taking names and the other colors.
		 */
		public List<String> getMetricNames() {
			return CollectionUtils.map(this.slideMetrics, TrendChartMetric::getName);
		}

		public List<String> getMetricColors() {
			return CollectionUtils.map(this.slideMetrics, TrendChartMetric::getColor);
		}

		public String getSlideTitle() {
			return slideTitle;
		}

		public List<SlideComment> getComments() {
			return comments;
		}
	}

	@ExportToTypeScript
	public static class TrendChartSlideResult extends SlideRenderDataBase {

		private static final long serialVersionUID = 1L;

		@JsonProperty("slideTitle")
		private String slideTitle;

		@JsonProperty("trendHistory")
		private List<SingleTrendResult> trendHistory;

		@JsonProperty("slideComments")
		private List<SlideComment> slideComments;

		/**
		 * The lists are stored as passed, not copied, so later changes the caller makes to them
		 * show through in this result.
		 */
		@JsonCreator
		public TrendChartSlideResult(@JsonProperty("slideTitle") String slideTitle,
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

	@ExportToTypeScript
	public static class SingleTrendResult implements Serializable {
		private static final long serialVersionUID = 1L;

		/** Name of the metric */
		@JsonProperty("metricName")
		private String metricName;

		/** Timestamps of the metric values */
		@JsonProperty("metricTimestamps")
		private List<Long> metricTimestamps;

		/**
		 * Metric values which are equally ordered to {@link #metricTimestamps}. Each value can be a number or an
		 * Assessment.
		 */
		@JsonProperty("metricValues")
		@ExportAsType("Array<Assessment | number>")
		private List<Object> metricValues;

		/**
		 * This may be null when no color is given for the series.
		 */
		@JsonProperty("metricColor")
		private @Nullable String metricColor;

		/**
		 * Timestamps and values are paired by index, and the constructor does not check that the
		 * two lists have the same length.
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
