package com.melnevo.index.quality_report.slides;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.metrics.assessment.MetricAssessment;
import com.melnevo.index.quality_report.ReportSlideBase;
import com.melnevo.index.quality_report.SlideRenderDataBase;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.resource.metrics.values.MetricValueBase;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * The main slide template component to display a slide containing a bar metric for one or two metrics for the baseline
 * and report end revision.
 */
@ExportToTypeScript
@ReportSlide(userVisibleName = "Metric Bar Chart", previewImageFileName = "metric-bar-chart-slide.png")
public class MetricBarChartSlide
		extends ReportSlideBase<MetricBarChartSlide.MetricBarChartSlideParameters, MetricBarChartSlide.MetricBarChartSlideResult> {

	/** ID for deserialisation. */
	private static final long serialVersionUID = 1L;

	/**
	 * Jackson builds this slide through this no-argument constructor. Properties, including
	 * callouts and id from the base class, are then set through their annotated fields.
	 */
	@JsonCreator
	public MetricBarChartSlide() {
		super();
	}


	@Override
	protected MetricBarChartSlideParameters instantiateSlideParameters() {
		return new MetricBarChartSlideParameters();
	}

	@Override
	protected EReportSlide getSlideType() {
		// The stored type is METRIC_ASSESSMENT, not the class name. Keep this value if the class
		// is renamed, because saved reports refer to it.
		return EReportSlide.METRIC_ASSESSMENT;
	}

	/**
	 * The parameters that a {@link MetricBarChartSlide} can be parsed with.
	 */
	@ExportToTypeScript
	public static class MetricBarChartSlideParameters extends SlideParametersBase {

		/** ID for deserialisation. */
		private static final long serialVersionUID = 1L;

		/** The currently selected {@link ProjectBranchPath}. */
		@JsonProperty("projectBranchPath")
		@SlideParameter(formattedName = "Project, Branch & Path", type = ESlideOptionType.PROJECT_BRANCH_PATH)
		private ProjectBranchPath projectBranchPath;

		/** The currently slide title. */
		@JsonProperty("slideTitle")
		@SlideParameter(formattedName = "Title", inputHint = "Markdown supported", type = ESlideOptionType.STRING)
		private String slideTitle = "Metric Bar Chart";

		/** The metrics to display the assessment results for. Contains one or two metric names. */
		@JsonProperty("metricNames")
		@SlideParameter(formattedName = "Metric(s)", inputHint = "Select one or two", type = ESlideOptionType.NUMERIC_OR_ASSESSMENT_METRIC)
		private List<String> metricNames = Collections.singletonList("Files");

		/**
		 * Each instance gets its own mutable list, so comments are not shared between slides.
		 */
		@JsonProperty("comments")
		@SlideParameter(formattedName = "Comments", inputHint = "Markdown supported", type = ESlideOptionType.COMMENTS)
		private List<SlideComment> comments = new ArrayList<>();

		public MetricBarChartSlideParameters() {
		}

		public ProjectBranchPath getProjectBranchPath() {
			return projectBranchPath;
		}

		public String getSlideTitle() {
			return slideTitle;
		}

		/**
		 * The list is returned as stored. The default is an immutable singleton ("Files"), so add
		 * or remove on a default instance throws UnsupportedOperationException. The limit of one
		 * or two names is not enforced here.
		 */
		public List<String> getMetricNames() {
			return metricNames;
		}

		public List<SlideComment> getComments() {
			return comments;
		}

		/**
		 * With no project selected the result is empty. Otherwise it holds exactly the one
		 * selected project.
		 */
		@Override
		public List<PublicProjectId> getReferencedProjects() {
			if (projectBranchPath == null) {
				return Collections.emptyList();
			}
			return Collections.singletonList(projectBranchPath.getProjectId());
		}
	}

	/** The {@link MetricBarChartSlide} render result. */
	@ExportToTypeScript
	public static class MetricBarChartSlideResult extends SlideRenderDataBase {

		/** ID for deserialisation. */
		private static final long serialVersionUID = 1L;

		/**
		 * These names are the JSON keys of the rendered result. Renaming one changes the format
		 * that stored render data and clients read.
		 */
		private static final String SLIDE_TITLE_PROPERTY = "slideTitle";
		private static final String METRIC_RESULTS_PROPERTY = "metricResults";
		private static final String SLIDE_COMMENTS_PROPERTY = "slideComments";
		/** The title of the current slide. */
		@JsonProperty(SLIDE_TITLE_PROPERTY)
		private String slideTitle;

		/** The bar chart slide metricResults for every metric. */
		@JsonProperty(METRIC_RESULTS_PROPERTY)
		private List<SingleMetricResult> metricResults;

		@JsonProperty(SLIDE_COMMENTS_PROPERTY)
		private List<SlideComment> slideComments;

		/**
		 * Both lists are stored as passed, without copying.
		 */
		@JsonCreator
		public MetricBarChartSlideResult(
				@JsonProperty(SLIDE_TITLE_PROPERTY) String slideTitle,
				@JsonProperty(METRIC_RESULTS_PROPERTY) List<SingleMetricResult> metricResults,
				@JsonProperty(SLIDE_COMMENTS_PROPERTY) List<SlideComment> slideComments
		) {
			this.slideTitle = slideTitle;
			this.metricResults = metricResults;
			this.slideComments = slideComments;
		}

	}

	/**
	 * Represents a metric to render in a {@link MetricBarChartSlide}. All {@link SingleMetricResult}s of a slide are
	 * listed in {@link MetricBarChartSlideResult#metricResults}.
	 */
	@ExportToTypeScript
	public static class SingleMetricResult implements Serializable {

		/** ID for deserialisation. */
		private static final long serialVersionUID = 1L;

		/**
		 * These strings are the JSON keys of each metric entry. Changing one breaks reading of
		 * existing render data.
		 */
		private static final String METRIC_NAME_PROPERTY = "metricName";
		private static final String BASELINE_VALUE_PROPERTY = "baselineValue";
		private static final String REPORT_END_VALUE_PROPERTY = "reportEndValue";
		private static final String METRIC_ASSESSMENT_PROPERTY = "metricAssessment";
		/** A human readable metric name of the current metric. */
		@JsonProperty(METRIC_NAME_PROPERTY)
		public String metricName;
		/**
		 * The metric value at the beginning of the report, can be assessment or raw metric value. May be null.
		 */
		@JsonProperty(BASELINE_VALUE_PROPERTY)
		public @Nullable MetricValueBase<?> baselineValue;
		/**
		 * The metric value at the end of the report, can be assessment or raw metric value. May be null.
		 */
		@JsonProperty(REPORT_END_VALUE_PROPERTY)
		public @Nullable MetricValueBase<?> reportEndValue;
		/** The rating given to the metric. */
		@JsonProperty(METRIC_ASSESSMENT_PROPERTY)
		public MetricAssessment metricAssessment;

		/**
		 * Either value may be null, so consumers must handle a missing baseline or report-end
		 * value. All fields are public and mutable after construction.
		 */
		@JsonCreator
		public SingleMetricResult(
				@JsonProperty(METRIC_NAME_PROPERTY) String metricName,
				@JsonProperty(BASELINE_VALUE_PROPERTY) @Nullable MetricValueBase<?> baselineValue,
				@JsonProperty(REPORT_END_VALUE_PROPERTY) @Nullable MetricValueBase<?> reportEndValue,
				@JsonProperty(METRIC_ASSESSMENT_PROPERTY) MetricAssessment metricAssessment
		) {
			this.metricName = metricName;
			this.baselineValue = baselineValue;
			this.reportEndValue = reportEndValue;
			this.metricAssessment = metricAssessment;
		}
	}

}
