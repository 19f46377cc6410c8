package com.melnevo.index.quality_report.slides;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.quality_report.ReportSlideBase;
import com.melnevo.index.quality_report.SlideRenderDataBase;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * A slide containing an actual code snippet of a finding.
 */
@ExportToTypeScript
@ReportSlide(userVisibleName = "Finding Detail", previewImageFileName = "findings-detail-slide.png")
public class FindingDetailSlide
		extends ReportSlideBase<FindingDetailSlide.FindingDetailSlideParameters, FindingDetailSlide.FindingDetailSlideResult> {

	private static final long serialVersionUID = 1L;

	/**
	 * Each slide gets its own parameters object holding the field defaults: an empty finding ID
	 * and title, scrollbars, both commit options off, and no sibling or range.
	 */
	@Override
	protected FindingDetailSlideParameters instantiateSlideParameters() {
		return new FindingDetailSlideParameters();
	}

	@Override
	protected EReportSlide getSlideType() {
		return EReportSlide.FINDING_DETAIL;
	}

	/**
	 * The parameters of a FindingDetailSlide.
	 */
	@ExportToTypeScript
	public static class FindingDetailSlideParameters extends SlideParametersBase {

		private static final long serialVersionUID = 1L;

		/** The currently selected project, including branch and tree-filter. */
		@JsonProperty("projectBranchPath")
		@SlideParameter(formattedName = "Project, Branch & Path", type = ESlideOptionType.PROJECT_BRANCH_PATH)
		private ProjectBranchPath projectBranchPath;

		/** The currently selected finding to display. */
		@JsonProperty("findingId")
		@SlideParameter(formattedName = "Finding ID", type = ESlideOptionType.SINGLE_FINDING, inputHint = "Can be copied on finding " +
				"details view")
		private @Nullable String findingId = "";

		/** Optional custom slide title set by the user. */
		@SlideParameter(formattedName = "Title", inputHint = "Markdown supported", type = ESlideOptionType.STRING)
		@JsonProperty("slideTitle")
		private String slideTitle = "";

		/**
		 * Saved parameters refer to the constant by name, so renaming an ECodeRenderOption
		 * constant affects stored slides.
		 */
		@SlideParameter(formattedName = "Overflow mode", type = ESlideOptionType.ONE_OF_ENUM_SELECTION)
		@JsonProperty("codeRenderMode")
		private ECodeRenderOption codeRenderMode = ECodeRenderOption.WITH_SCROLLBARS;

		@SlideParameter(formattedName = "Show introduction/removal commit", type = ESlideOptionType.BOOLEAN)
		@JsonProperty("showIntroOrRemovalCommit")
		private boolean showIntroOrRemovalCommit = false;

		@SlideParameter(formattedName = "Show introduction/removal diff", type = ESlideOptionType.BOOLEAN)
		@JsonProperty("showIntroOrRemovalDiff")
		private boolean showIntroOrRemovalDiff = false;

		/** The clone sibling the finding is compared with. */
		@JsonProperty("siblingInfo")
		@SlideParameter(formattedName = "Compare with", type = ESlideOptionType.CLONE_SIBLING)
		private @Nullable SiblingInfo siblingInfo;

		/** If this slide should highlight a specific part of the finding code. */
		@SlideParameter(formattedName = "Code range", type = ESlideOptionType.CODE_RANGE)
		@JsonProperty("codeRange")
		private @Nullable CodeRange codeRange;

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

		/**
		 * The default is an empty string, but the field may also hold null after deserialisation.
		 */
		public String getFindingId() {
			return findingId;
		}

		public ProjectBranchPath getProjectBranchPath() {
			return projectBranchPath;
		}

		public String getSlideTitle() {
			return slideTitle;
		}

		public boolean showIntroOrRemovalDiff() {
			return showIntroOrRemovalDiff;
		}

		/**
		 * Never returns null. A missing range comes back as a new CodeRange with empty start and
		 * end, and a new instance is built on every call.
		 */
		public CodeRange getCodeRange() {
			if (codeRange == null) {
				return new CodeRange("", "");
			}
			return codeRange;
		}

		public @Nullable SiblingInfo getSiblingInfo() {
			return siblingInfo;
		}

		/**
		 * Returns the id of the sibling finding or null if the slide does not use siblings.
		 */
		public String getSiblingId() {
			// Returns null when no sibling was chosen, so callers have to check the result.
			if (this.siblingInfo == null) {
				return null;
			}
			return this.siblingInfo.getSiblingId();
		}
	}

	/**
	 * Slide render data container. This container contains the necessary in order to render the respective
	 * FindingDetailSlide. It contains a rendered finding, the current log entry for the finding to display and a title
	 * that the user can optionally set through the ui.
	 */
	@ExportToTypeScript
	public static class FindingDetailSlideResult extends SlideRenderDataBase {

		private static final long serialVersionUID = 1L;

		private static final String PROPERTY_SLIDE_TITLE = "slideTitle";
		private static final String PROPERTY_FINDING = "finding";
		private static final String PROPERTY_LOG_ENTRY = "logEntry";
		private static final String PROPERTY_REPORT_END_COMMIT = "reportEndCommit";
		private static final String PROPERTY_CODE_RANGE = "codeRange";
		private static final String PROPERTY_DIFF_INFO = "diffInfo";
		private static final String PROPERTY_SIBLING_FINDING = "siblingFinding";

		/** A slide title that the user can set. */
		@JsonProperty(PROPERTY_SLIDE_TITLE)
		private String slideTitle;

		/** The finding to display. */
		@JsonProperty(PROPERTY_FINDING)
		private @Nullable SelfContainedFinding finding;

		@JsonProperty(PROPERTY_DIFF_INFO)
		private @Nullable DiffInfo diffInfo;

		/** The raw {@link WrappedLogEntry} that contains the introduction/removal diff entry. */
		@JsonProperty(PROPERTY_LOG_ENTRY)
		private @Nullable WrappedLogEntry logEntry;

		/** The last commit of the report in which this finding was rendered. */
		@JsonProperty(PROPERTY_REPORT_END_COMMIT)
		private CommitDescriptor reportEndCommit;

		@JsonProperty(PROPERTY_SIBLING_FINDING)
		private final @Nullable String siblingFinding;

		/** The range of lines of the finding to highlight. */
		@JsonProperty(PROPERTY_CODE_RANGE)
		private @Nullable CodeRange codeRange;

		/**
		 * Jackson binds the arguments by property name, so their order does not have to match the
		 * field order. siblingFinding is final and set only here.
		 */
		@JsonCreator
		public FindingDetailSlideResult(@JsonProperty(PROPERTY_SLIDE_TITLE) String slideTitle,
										@JsonProperty(PROPERTY_FINDING) @Nullable SelfContainedFinding finding,
										@JsonProperty(PROPERTY_LOG_ENTRY) @Nullable WrappedLogEntry logEntry,
										@JsonProperty(PROPERTY_REPORT_END_COMMIT) CommitDescriptor reportEndCommit,
										@JsonProperty(PROPERTY_SIBLING_FINDING) @Nullable String siblingFinding,
										@JsonProperty(PROPERTY_CODE_RANGE) @Nullable CodeRange codeRange,
										@JsonProperty(PROPERTY_DIFF_INFO) @Nullable DiffInfo diffInfo) {
			this.slideTitle = slideTitle;
			this.finding = finding;
			this.logEntry = logEntry;
			this.reportEndCommit = reportEndCommit;
			this.codeRange = codeRange;
			this.diffInfo = diffInfo;
			this.siblingFinding = siblingFinding;
		}

	}

	/**
	 * Both bounds are inclusive and stored as strings exactly as given. No parsing, numeric check
	 * or start-before-end check happens in this class.
	 */
	@ExportToTypeScript
	public static class CodeRange implements Serializable {

		private static final long serialVersionUID = 1L;

		private static final String PROPERTY_START = "startLine";
		private static final String PROPERTY_END = "endLine";

		/** The first line of the range. Inclusive */
		@JsonProperty(PROPERTY_START)
		private String startLine = "";
		/** The last line of the range. Inclusive */
		@JsonProperty(PROPERTY_END)
		private String endLine = "";

		@JsonCreator
		public CodeRange(
				@JsonProperty(PROPERTY_START) String startLine,
				@JsonProperty(PROPERTY_END) String endLine) {
			this.startLine = startLine;
			this.endLine = endLine;
		}

		public String getStartLine() {
			return startLine;
		}

		public String getEndLine() {
			return endLine;
		}
	}

	/**
	 * Describes how code fragments that are too long to fit into the slide shall be rendered.
	 */
	@ExportToTypeScript
	private enum ECodeRenderOption {
		/**
		 * Stored parameters refer to these constants by name, so renaming one changes how existing
		 * slides deserialise.
		 */
		WITH_SCROLLBARS("Scrollbars"),
		BREAK_INTO_MULTIPLE_PARTS("Stack code snippets");

		@JsonProperty("uiLabel")
		private String uiLabel;

		ECodeRenderOption(String uiLabel) {
			this.uiLabel = uiLabel;
		}
	}

	/**
	 * Holds the chosen sibling together with the finding it is compared to. Both IDs are final
	 * once constructed.
	 */
	@ExportToTypeScript
	public static class SiblingInfo implements Serializable {

		private static final long serialVersionUID = 1L;

		/** The ID of the finding the user selected as sibling. */
		@JsonProperty("siblingId")
		private final String siblingId;

		/** The ID of the original finding. */
		@JsonProperty("originalId")
		private final String originalId;

		@JsonCreator
		public SiblingInfo(@JsonProperty("siblingId") String siblingId,
						   @JsonProperty("originalId") String originalId) {

			this.siblingId = siblingId;
			this.originalId = originalId;
		}

		public String getSiblingId() {
			return siblingId;
		}
	}
}
