/*
 * Defines a report slide that shows quality assessments for one project, branch and path. It has
 * three parts: the parameters a user edits, the result handed to the TypeScript side for
 * rendering, and an enum of optional extras the result may carry. The slide gives the
 * ReportSlideBase superclass a fresh default parameter object through instantiateSlideParameters
 * and its kind through getSlideType. Parameter fields are bound to JSON keys by their JsonProperty
 * annotations and described to the editor by their SlideParameter annotations. The result repeats
 * the title, comments and include options, and adds assessments and overrides.
 */
package com.melnevo.index.quality_report.slides;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.annotations.VisibleForTesting;
import com.melnevo.index.metrics.assessment.GroupAssessment;
import com.melnevo.index.metrics.assessment.MetricOverride;
import com.melnevo.index.quality_report.ReportSlideBase;
import com.melnevo.index.quality_report.SlideRenderDataBase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

@ExportToTypeScript
@ReportSlide(userVisibleName = "System Quality Overview", previewImageFileName = "system-quality-overview-slide.png")
public class SystemQualityOverviewSlide
		extends ReportSlideBase<SystemQualityOverviewSlide.SystemQualityOverviewSlideParameters, SystemQualityOverviewSlide.SystemQualityOverviewSlideResult> {

	/**
	 * Java serialization compares this value when reading a stream, so changing it makes
	 * previously serialized instances of this class unreadable.
	 */
	private static final long serialVersionUID = 1;

	/** Default title that will be used for the slide. */
	public static final String DEFAULT_SLIDE_TITLE = "System Quality Overview";

	/**
	 * Returns parameters built by the package-private no-arg constructor, so every field holds the
	 * default declared on it below.
	 */
	@Override
	protected SystemQualityOverviewSlideParameters instantiateSlideParameters() {
		return new SystemQualityOverviewSlideParameters();
	}

	/**
	 * Identifies this class as the SYSTEM_QUALITY_OVERVIEW slide kind to the superclass.
	 */
	@Override
	protected EReportSlide getSlideType() {
		return EReportSlide.SYSTEM_QUALITY_OVERVIEW;
	}

	/** Parameters for generating a system quality overview. */
	@ExportToTypeScript
	public static class SystemQualityOverviewSlideParameters extends SlideParametersBase {

		private static final long serialVersionUID = 1;

		/**
		 * Defaults to a path of three empty strings rather than null, so a freshly created default
		 * parameter object has a value here. The PROJECT_BRANCH_PATH option type edits project,
		 * branch and path together.
		 */
		@SlideParameter(formattedName = "Project, Branch & Path", type = ESlideOptionType.PROJECT_BRANCH_PATH)
		@JsonProperty(value = "projectBranchPath")
		private ProjectBranchPath projectBranchPath = new ProjectBranchPath("", "", "");

		/**
		 * Starts as DEFAULT_SLIDE_TITLE; the input hint tells users that Markdown is accepted.
		 */
		@SlideParameter(formattedName = "Title", inputHint = "Markdown supported", type = ESlideOptionType.STRING)
		@JsonProperty(value = "slideTitle")
		private String slideTitle = DEFAULT_SLIDE_TITLE;

		/**
		 * Starts as an immutable empty list, so code wanting to add names must assign a new list
		 * rather than modify this one. The ten-line limit is only a hint shown to the user and is
		 * not checked here.
		 */
		@SlideParameter(formattedName = "Metric(s)", inputHint = "Maximum 10 lines in one column", type = ESlideOptionType.THRESHOLD_PROFILE_METRIC)
		@JsonProperty(value = "metricNames")
		private List<String> metricNames = Collections.emptyList();

		/**
		 * Defaults to a mutable ArrayList, unlike metricNames.
		 */
		@SlideParameter(formattedName = "Metric Overrides", type = ESlideOptionType.METRIC_OVERRIDE)
		@JsonProperty(value = "metricOverrides")
		private List<MetricOverride> metricOverrides = new ArrayList<>();

		/**
		 * An empty list means neither metric values nor trend delta is selected; the possible
		 * entries are the ESystemQualityOverviewSlideOption constants.
		 */
		@SlideParameter(formattedName = "Include", inputHint = "Select options", type = ESlideOptionType.MULTISELECT_SYSTEM_QUALITY_OVERVIEW)
		@JsonProperty(value = "includeOptions")
		private List<ESystemQualityOverviewSlideOption> includeOptions = new ArrayList<>();

		@SlideParameter(formattedName = "Comments", inputHint = "Markdown supported", type = ESlideOptionType.COMMENTS)
		@JsonProperty(value = "comments")
		private List<SlideComment> comments = new ArrayList<>();

		public ProjectBranchPath getProjectBranchPath() {
			return projectBranchPath;
		}

		public List<SlideComment> getComments() {
			return comments;
		}

		public String getSlideTitle() {
			return slideTitle;
		}

		/**
		 * Returns the stored list itself; on default parameters it is the immutable empty list, so
		 * adding to it throws UnsupportedOperationException.
		 */
		public List<String> getMetricNames() {
			return metricNames;
		}

		public List<MetricOverride> getMetricOverrides() {
			return metricOverrides;
		}

		public List<ESystemQualityOverviewSlideOption> getIncludeOptions() {
			return includeOptions;
		}

		/** Creates parameters with default values. */
		SystemQualityOverviewSlideParameters() {
		}

		/** Constructor for tests. */
		@VisibleForTesting
		public SystemQualityOverviewSlideParameters(ProjectBranchPath projectBranchPath, String slideTitle,
				List<String> metricNames, List<MetricOverride> metricOverrides,
				List<ESystemQualityOverviewSlideOption> includeOptions, List<SlideComment> comments) {
			// Stores each reference as given, with no null checks or copies, so a test can pass
			// null or an immutable list and it is kept.
			this.projectBranchPath = projectBranchPath;
			this.slideTitle = slideTitle;
			this.metricNames = metricNames;
			this.metricOverrides = metricOverrides;
			this.includeOptions = includeOptions;
			this.comments = comments;
		}

		@Override
		public List<PublicProjectId> getReferencedProjects() {
			// The field starts non-null, but the test constructor or a JSON null can leave it
			// null; in that case no project is referenced.
			if (projectBranchPath == null) {
				return Collections.emptyList();
			}
			// Otherwise exactly one project is referenced: whatever getProjectId returns for the
			// path, including the default empty path.
			return Collections.singletonList(projectBranchPath.getProjectId());
		}

	}

	/** Data that will be passed to .ts side for file generation. */
	@ExportToTypeScript
	public static class SystemQualityOverviewSlideResult extends SlideRenderDataBase {
		private static final long serialVersionUID = 1;

		/**
		 * Each key constant is used both on its field and on the matching JsonCreator parameter,
		 * so writing and reading JSON use identical keys.
		 */
		private static final String PROPERTY_SLIDE_TITLE = "slideTitle";
		private static final String PROPERTY_ASSESSMENTS = "assessments";
		private static final String PROPERTY_OVERRIDES = "overrides";
		private static final String PROPERTY_SLIDE_COMMENTS = "slideComments";
		private static final String PROPERTY_INCLUDE_OPTIONS = "includeOptions";

		@JsonProperty(value = PROPERTY_SLIDE_TITLE)
		private String slideTitle;
		@JsonProperty(value = PROPERTY_ASSESSMENTS)
		private List<GroupAssessment> assessments;
		@JsonProperty(value = PROPERTY_OVERRIDES)
		private List<MetricOverride> overrides;
		@JsonProperty(value = PROPERTY_SLIDE_COMMENTS)
		private List<SlideComment> slideComments;
		@JsonProperty(value = PROPERTY_INCLUDE_OPTIONS)
		private @Nullable List<ESystemQualityOverviewSlideOption> includeOptions;

		/**
		 * Jackson builds results through this constructor, matching each JSON key to its
		 * parameter; all lists are stored without copying.
		 */
		@JsonCreator
		public SystemQualityOverviewSlideResult(@JsonProperty(value = PROPERTY_SLIDE_TITLE) String slideTitle,
				@JsonProperty(value = PROPERTY_ASSESSMENTS) List<GroupAssessment> assessments,
				@JsonProperty(value = PROPERTY_OVERRIDES) List<MetricOverride> overrides,
				@JsonProperty(value = PROPERTY_SLIDE_COMMENTS) List<SlideComment> slideComments,
				@JsonProperty(value = PROPERTY_INCLUDE_OPTIONS) List<ESystemQualityOverviewSlideOption> includeOptions) {
			this.slideTitle = slideTitle;
			this.assessments = assessments;
			this.overrides = overrides;
			this.slideComments = slideComments;
			this.includeOptions = includeOptions;
		}

		public List<SlideComment> getSlideComments() {
			return slideComments;
		}

		public String getSlideTitle() {
			return slideTitle;
		}

		public List<GroupAssessment> getAssessments() {
			return assessments;
		}

		public List<MetricOverride> getOverrides() {
			return overrides;
		}

		/**
		 * May return null, as the field's annotation allows.
		 */
		public List<ESystemQualityOverviewSlideOption> getIncludeOptions() {
			return includeOptions;
		}
	}

	/** List of possible options to include in the system quality overview result. */
	@ExportToTypeScript
	public enum ESystemQualityOverviewSlideOption {
		/** The option to include the metric values in the slide result. */
		INCLUDE_METRIC_VALUES("Metric values"),

		/** The option to include the trend delta in the slide result. */
		INCLUDE_TREND_DELTA("Trend delta");

		/** The human-readable name of the option. */
		private final String readableName;

		ESystemQualityOverviewSlideOption(String readableName) {
			this.readableName = readableName;
		}

		/** Returns the readable name. */
		public String getReadableName() {
			return readableName;
		}
	}
}
