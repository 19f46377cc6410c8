package com.melnevo.index.quality_report.slides;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * The type of the option a slide parameter represents.
 */
@ExportToTypeScript
public enum ESlideOptionType {
	/** String input field */
	STRING,

	/** String input field that is rendered as a larger textArea */
	MULTILINE_STRING,

	/** Metrics input field with auto suggests */
	NUMERIC_OR_ASSESSMENT_METRIC,

	/** Metrics input field with only numeric auto suggests */
	TREND_CHART_METRIC,

	/** Metrics input field with only assessment auto suggests */
	THRESHOLD_PROFILE_METRIC,

	/** Metrics override chooser. */
	METRIC_OVERRIDE,

	/** Project and branch chooser */
	PROJECT_BRANCH_PATH,

	/**
	 * A multiselect with all possible task statuses. Result is an list of the selected statuses.
	 * See {@link ETaskStatus}
	 */
	TASK_STATUSES,

	/**
	 * An editable slide comments
	 */
	COMMENTS,

	/** Project chooser */
	PROJECT,

	/** Image Upload */
	IMAGE_UPLOAD,

	/** Input to add a single finding id */
	SINGLE_FINDING,

	/**
	 * An autocomplete multiselect with no selectable options, i.e., users can only add free text input. The result
	 * is a list of entered strings.
	 */
	MULTISELECT,

	/**
	 * Multi select for System Quality Overview Slide
	 */
	MULTISELECT_SYSTEM_QUALITY_OVERVIEW,

	/**
	 * An autocomplete multiselect where selectable options are a list of tasks.
	 */
	MULTISELECT_TASKS,

	/** Boolean checkbox */
	BOOLEAN,

	/** Assessment metric chooser. */
	ASSESSMENT_METRIC,

	/** One of the provided enums */
	ONE_OF_ENUM_SELECTION,

	/** Task tag chooser. */
	TASK_TAGS,

	/** Code range input field. */
	CODE_RANGE,

	/** Color picker */
	COLOR,

	/** Size */
	SIZE,

	/** Partition selector */
	PARTITION_SELECTOR,

	/** Code clone sibling chooser. */
	CLONE_SIBLING
}
