package com.melnevo.index.quality_report.slides;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** Specifies the supported types for option a user can select in the Report Generator. */
@ExportToTypeScript
public enum ESlideOptionType {

	/** A single-line string option, treated by the Report Generator as markdown text */
	STRING,

	/** A multi-line string option, treated by the Report Generator as markdown text with preserved white-space */
	MULTILINE_STRING,

	/** An option to choose a single metric for which a numeric or assessment value can be rendered */
	NUMERIC_OR_ASSESSMENT_METRIC,

	/** An option to choose one or multiple metrics for which a trend chart can be rendered */
	TREND_CHART_METRIC,

	/** An option to choose a single metric to denote a profiles impact. */
	THRESHOLD_PROFILE_METRIC,

	/** An option to override the currently selected metric names with metric aliases */
	METRIC_OVERRIDE,

	/** An option to choose a Project, Branch and Path */
	PROJECT_BRANCH_PATH,

	/** An option to choose the Task Statuses that are displayed in countable or listing tables. */
	TASK_STATUSES,

	/** An option to select the comments of a slide */
	COMMENTS,

	/** An option to select a single Project */
	PROJECT,

	/** An option to add an image into a slide */
	IMAGE_UPLOAD,

	/** An option to add a single finding into a slide */
	SINGLE_FINDING,

	/**
	 * Should be used to display choices.
	 * Does not make sense with Metric selection, as the MetricSelectionEntry does not handle unique texts.
	 */
	MULTISELECT,

	/** A MULTISELECT containing the different System Quality Overview slide types */
	MULTISELECT_SYSTEM_QUALITY_OVERVIEW,

	/** A MULTISELECT allowing the selection of several {@link ETaskStatus} */
	MULTISELECT_TASKS,

	/** A boolean option */
	BOOLEAN,

	/** An option to select an AssessmentMetric. */
	ASSESSMENT_METRIC,

	/**
	 * An option that allows the user to select one entry from an enum. The labels for the values of the enum must
	 * be added to the Melnevo Resource message property file.
	 */
	ONE_OF_ENUM_SELECTION,

	/** An option to select tags */
	TASK_TAGS,

	/** An option to specify a range in a code file */
	CODE_RANGE,

	/**
	 * An option to select a Color. Has no influence on the output since this option type controls the inputs in the
	 * UI.
	 */
	COLOR,

	/**
	 * An option to select a {@link com.melnevo.index.quality_report.slides.FindingsReportSlideBase.ESizeMetric}.
	 */
	SIZE,

	/** An option to select a coverage partition. */
	PARTITION_SELECTOR,

	/** An option to select a sibling project cross annotation for the clone slides */
	CLONE_SIBLING,

	/** An option to select what parts should be highlighted for a treemap */
	TREEMAP_OUTLINE_OPTIONS
}
