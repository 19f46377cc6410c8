package com.melnevo.index.quality_report.slides;

import com.melnevo.index.quality_report.ReportSlideBase;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** Contains all slides. */
@ExportToTypeScript
public enum EReportSlide {

	/**
	 * Title slide of the report.
	 */
    TITLE(TitleSlide.class, TitleSlide.TitleSlideParameters.class,
            Constants.TITLE_SLIDE_PATH_SUFFIX),
    /** Optional section title slide to indicate sections in the report. */
    SECTION_TITLE(
            SectionTitleSlide.class,
            SectionTitleSlide.SectionTitleSlideParameters.class,
            Constants.SECTION_TITLE_SLIDE_PATH_SUFFIX),
    /** Displays a bar chart showing the distribution of the given metric. */
    METRIC_ASSESSMENT(
            MetricBarChartSlide.class,
            MetricBarChartSlide.MetricBarChartSlideParameters.class,
            Constants.METRIC_BAR_CHART_SLIDE_PATH_SUFFIX),
    /**
     * Displays an overview of the system quality.
     */
    SYSTEM_QUALITY_OVERVIEW(
            SystemQualityOverviewSlide.class,
            SystemQualityOverviewSlide.SystemQualityOverviewSlideParameters.class,
            Constants.SYSTEM_QUALITY_OVERVIEW_SLIDE_PATH_SUFFIX),
    /**
     * Displays detailed information on findings.
     */
    FINDING_DETAIL(
            FindingDetailSlide.class,
            FindingDetailSlide.FindingDetailSlideParameters.class,
            Constants.FINDING_DETAIL_SLIDE_PATH_SUFFIX),
    /**
     * Displays a line chart with the trend of metric values.
     */
    METRIC_TREND(
            MetricTrendChartSlide.class,
            MetricTrendChartSlide.MetricTrendChartSlideParameters.class,
            Constants.METRIC_TREND_CHART_SLIDE_PATH_SUFFIX),
    /**
     * Displays a line chart with the trend of assessments.
     */
    ASSESSMENT_TREND(
            AssessmentTrendChartSlide.class,
            AssessmentTrendChartSlide.AssessmentTrendChartSlideParameters.class,
            Constants.ASSESSMENT_TREND_CHART_SLIDE_PATH_SUFFIX),
    /** Displays a treemap with coverage information. */
    TEST_GAP_TREEMAP(
            TestGapTreemapSlide.class,
            TestGapTreemapSlide.TestGapTreemapSlideParameters.class,
            Constants.TEST_GAP_TREEMAP_SLIDE_PATH_SUFFIX),
    /**
     * Display details on one coding task.
     */
    TASK_DETAIL(
            TaskDetailSlide.class,
            TaskDetailSlide.TaskDetailSlideParameters.class,
            Constants.TASK_DETAIL_SLIDE_PATH_SUFFIX),
    /**
     * Display details on multiple coding tasks.
     */
    TASKS(
            TasksSlide.class,
            TasksSlide.TasksSlideParameters.class,
            Constants.TASKS_SLIDE_PATH_SUFFIX),
    /**
     * Display image added by a user of TS.
     */
    IMAGE(
            ImageSlide.class,
            ImageSlide.ImageSlideParameters.class,
            Constants.IMAGE_SLIDE_PATH_SUFFIX),
    /**
     * Display custom markdown.
     */
    MARKDOWN(
            MarkdownSlide.class,
            MarkdownSlide.MarkdownSlideParameters.class,
            Constants.MARKDOWN_SLIDE_PATH_SUFFIX),
	/**
	 * The semicolon ends the constant list; each constant pairs a slide class, its parameter class
	 * and a service id.
	 */
	;

	/**
	 * Together with slideParameterClass, this fixes which parameter type each slide kind accepts.
	 */
	public final Class<? extends ReportSlideBase> slideClass;
	public final Class<? extends SlideParametersBase> slideParameterClass;
	/**
	 * Appended after REPORT_SLIDE_API_PREFIX to form the slide endpoint, e.g.
	 * "api/reports/{reportId}/slides/" + "title-slide".
	 */
	public final String serviceId;

	/**
	 * @param serviceId determines the sub-endpoint path of each endpoint (after
	 *                  {@link EReportSlide.Constants#REPORT_SLIDE_API_PREFIX}) representing the slides.
	 */
    EReportSlide(
            Class<? extends ReportSlideBase> slideClass,
            Class<? extends SlideParametersBase> slideParameterClass,
            String serviceId) {
        this.slideClass = slideClass;
        this.slideParameterClass = slideParameterClass;
        // Only the service id is checked for null, because it forms part of an endpoint path; the
        // two classes are not checked.
        CCSMAssert.isNotNull(serviceId, "Id of slide service has to be present");
		this.serviceId = serviceId;
	}

	/** Contains all slide related constants. */
	public static class Constants {

		/** Prefix for all slide endpoints. */
		public static final String SLIDE_API_PREFIX = "api/slides/";
		/**
		 * "{reportId}" is a path placeholder, so every slide endpoint under this prefix is scoped
		 * to one report.
		 */
		public static final String REPORT_SLIDE_API_PREFIX = "api/reports/{reportId}/slides/";

		/**
		 * Not tied to any constant; it names the endpoint listing the slide types rather than a
		 * single slide.
		 */
		public static final String SLIDE_TYPES_PATH_SUFFIX = "slide-types";
		/**
		 * Each suffix should be distinct, since two slides with the same suffix would map to the
		 * same endpoint path.
		 */
		public static final String MARKDOWN_SLIDE_PATH_SUFFIX = "markdown-slide";
		public static final String SECTION_TITLE_SLIDE_PATH_SUFFIX = "section-title-slide";
		public static final String METRIC_BAR_CHART_SLIDE_PATH_SUFFIX = "metric-barchart-slide";
		public static final String TITLE_SLIDE_PATH_SUFFIX = "title-slide";
		public static final String TASKS_SLIDE_PATH_SUFFIX = "tasks-slide";
		public static final String TASK_DETAIL_SLIDE_PATH_SUFFIX = "task-detail-slide";
		public static final String IMAGE_SLIDE_PATH_SUFFIX = "image-slide";
		public static final String SYSTEM_QUALITY_OVERVIEW_SLIDE_PATH_SUFFIX = "system-quality-overview-slide";
		public static final String METRIC_TREND_CHART_SLIDE_PATH_SUFFIX = "metric-trend-chart-slide";
		public static final String ASSESSMENT_TREND_CHART_SLIDE_PATH_SUFFIX = "assessment-trend-chart-slide";
		public static final String FINDING_DETAIL_SLIDE_PATH_SUFFIX = "finding-detail-slide";
		public static final String TEST_GAP_TREEMAP_SLIDE_PATH_SUFFIX = "test-gap-treemap-slide";
		/**
		 * Not used by any constant; "no-graphic" marks a partial variant of the test gap treemap
		 * endpoint.
		 */
		public static final String TEST_GAP_TREEMAP_SLIDE_PARTIAL_SUFFIX = "no-graphic";

	}

}
