package com.melnevo.index.quality_report.slides;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.quality_report.ReportSlideBase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Slide that draws the trend of one or more assessment metrics; it is rendered into the same
 * {@link MetricTrendChartSlide.TrendChartSlideResult} as the metric trend chart, with assessments as values.
 */
@ExportToTypeScript
@ReportSlide(userVisibleName = "Assessment Trend Chart", previewImageFileName = "assessment-trend-chart-slide.png")
public class AssessmentTrendChartSlide extends
		ReportSlideBase<AssessmentTrendChartSlide.AssessmentTrendChartSlideParameters, MetricTrendChartSlide.TrendChartSlideResult> {

	private static final long serialVersionUID = 1L;

	@Override
	protected EReportSlide getSlideType() {
		// This ties the slide to ASSESSMENT_TREND, although it produces the metric trend chart's
		// result type.
		return EReportSlide.ASSESSMENT_TREND;
	}

	@Override
	protected AssessmentTrendChartSlideParameters instantiateSlideParameters() {
		// New parameters start with the default title and empty metric and comment lists.
		return new AssessmentTrendChartSlideParameters();
	}

	/** Parameters of an {@link AssessmentTrendChartSlide}. */
	@ExportToTypeScript
	public static class AssessmentTrendChartSlideParameters extends SlideParametersBase {

		private static final long serialVersionUID = 1L;

		/** The project, branch and path the assessments are taken from. */
		@SlideParameter(formattedName = "Project, Branch & Path", type = ESlideOptionType.PROJECT_BRANCH_PATH)
		@JsonProperty("projectBranchPath")
		private ProjectBranchPath projectBranchPath;

		/** The slide title. */
		@SlideParameter(formattedName = "Title", inputHint = "Markdown supported", type = ESlideOptionType.STRING)
		@JsonProperty("slideTitle")
		private String slideTitle = "Assessment Trend Chart";

		/** The assessment metrics to draw, one line each. */
		@SlideParameter(formattedName = "Metric(s)", inputHint = "Select one or more", type = ESlideOptionType.ASSESSMENT_METRIC)
		@JsonProperty("metricNames")
		private List<String> metricNames = new ArrayList<>();

		/** The comments shown on the slide. */
		@SlideParameter(formattedName = "Comments", inputHint = "Markdown supported", type = ESlideOptionType.COMMENTS)
		@JsonProperty("comments")
		private List<SlideComment> comments = new ArrayList<>();

		/** Returns the project of the slide; empty while no project is chosen. */
		@Override
		public List<PublicProjectId> getReferencedProjects() {
			// While no project is chosen, this returns an empty list rather than a list holding
			// null.
			if (projectBranchPath == null) {
				return Collections.emptyList();
			}
			// Only the project counts as referenced; the branch and path add nothing.
			return Collections.singletonList(projectBranchPath.getProjectId());
		}
	}
}
