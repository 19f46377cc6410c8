package com.melnevo.index.quality_report.slides;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.quality_report.ReportSlideBase;
import com.melnevo.index.quality_report.SlideRenderDataBase;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** Slide that shows details of a finding. */
@ExportToTypeScript
@ReportSlide(userVisibleName = "Finding Detail", previewImageFileName = "findings-detail-slide.png")
public class FindingDetailSlide extends
		ReportSlideBase<FindingDetailSlide.FindingDetailSlideParameters, FindingDetailSlide.FindingDetailSlideResult> {

	private static final long serialVersionUID = 1L;

	@Override
	protected FindingDetailSlideParameters instantiateSlideParameters() {
		// The base constructor calls this, so it must not read fields of this slide.
		return new FindingDetailSlideParameters();
	}

	/** {@inheritDoc} */
	@Override
	protected EReportSlide getSlideType() {
		return EReportSlide.FINDING_DETAIL;
	}

	/** The parameters for this slide. */
	@ExportToTypeScript
	public static class FindingDetailSlideParameters extends SlideParametersBase {

		private static final long serialVersionUID = 1L;

		/**
		 * The project, branch and path of the finding.
		 */
		@JsonProperty("projectBranchPath")
		@SlideParameter(formattedName = "Project, Branch & Path", type = ESlideOptionType.PROJECT_BRANCH_PATH)
		private ProjectBranchPath projectBranchPath;

		/**
		 * The id of the finding to render.
		 */
		@JsonProperty("findingId")
		@SlideParameter(formattedName = "Finding ID", type = ESlideOptionType.SINGLE_FINDING, inputHint = "Can be copied on finding details view")
		@Nullable
		private String findingId = "";

		/** Title for this slide. Supports markdown. */
		@SlideParameter(formattedName = "Title", inputHint = "Markdown supported", type = ESlideOptionType.STRING)
		@JsonProperty("slideTitle")
		private String slideTitle = "";

		/** Setting for the overflow behaviour of the code panel. */
		@SlideParameter(formattedName = "Overflow mode", type = ESlideOptionType.ONE_OF_ENUM_SELECTION)
		@JsonProperty("codeRenderMode")
		private ECodeRenderOption codeRenderMode = ECodeRenderOption.WITH_SCROLLBARS;

		/** Shows or hides the commit that introduced or removed the finding. */
		@SlideParameter(formattedName = "Show introduction/removal commit", type = ESlideOptionType.BOOLEAN)
		@JsonProperty("showIntroOrRemovalCommit")
		private boolean showIntroOrRemovalCommit = false;

		/** Shows or hides the diff of the introduction or removal of the finding. */
		@SlideParameter(formattedName = "Show introduction/removal diff", type = ESlideOptionType.BOOLEAN)
		@JsonProperty("showIntroOrRemovalDiff")
		private boolean showIntroOrRemovalDiff = false;

		/**
		 * Shows a sibling instance
		 */
		@JsonProperty("siblingInfo")
		@SlideParameter(formattedName = "Compare with", type = ESlideOptionType.CLONE_SIBLING)
		@Nullable
		private SiblingInfo siblingInfo;

		/** The range of code to show. */
		@SlideParameter(formattedName = "Code range", type = ESlideOptionType.CODE_RANGE)
		@JsonProperty("codeRange")
		@Nullable
		private CodeRange codeRange;

		@Override
		public List<String> getReferencedProjects() {
			// A missing project yields an empty list rather than a list holding null.
			if (this.projectBranchPath == null) {
				return Collections.emptyList();
			}
			return Collections.singletonList(this.projectBranchPath.getProjectOrAlias());
		}

		/** Return the {@link #findingId}. */
		public String getFindingId() {
			// May be null when the stored JSON holds null, despite the empty-string default.
			return findingId;
		}

		/** Return the project branch and path. */
		public ProjectBranchPath getProjectBranchPath() {
			return projectBranchPath;
		}

		/** Returns title of this slide. */
		public String getSlideTitle() {
			return slideTitle;
		}

		/** @see #showIntroOrRemovalDiff */
		public boolean showIntroOrRemovalDiff() {
			return showIntroOrRemovalDiff;
		}

		/** @see #codeRange */
		public CodeRange getCodeRange() {
			// Never returns null. An absent range becomes empty start and end strings, so callers
			// must treat empty strings as "no range".
			if (codeRange == null) {
				return new CodeRange("", "");
			}
			return codeRange;
		}

		/**
		 * Returns the sibling info
		 */
		@Nullable
		public SiblingInfo getSiblingInfo() {
			return siblingInfo;
		}

		/** Returns the siblingId, or null if no sibling is set. */
		public String getSiblingId() {
			if (siblingInfo == null) {
				return null;
			}
			return siblingInfo.getSiblingId();
		}
	}

	/** The finding detail slide render data. */
	@ExportToTypeScript
	public static class FindingDetailSlideResult extends SlideRenderDataBase {

		private static final long serialVersionUID = 1L;

		/**
		 * The creator parameters use these names, but several field annotations repeat them as
		 * literals. Both spellings must stay equal, or a field is written under one name and read
		 * back under another.
		 */
		private static final String PROPERTY_SLIDE_TITLE = "slideTitle";

		private static final String PROPERTY_FINDING = "finding";

		private static final String PROPERTY_LOG_ENTRY = "logEntry";

		private static final String PROPERTY_REPORT_END_COMMIT = "reportEndCommit";

		private static final String PROPERTY_CODE_RANGE = "codeRange";

		private static final String PROPERTY_DIFF_INFO = "diffInfo";

		private static final String PROPERTY_SIBLING_FINDING = "siblingFinding";

		/** The title of the slide. */
		@JsonProperty("slideTitle")
		private String slideTitle;

		/** The finding to render. */
		@Nullable
		@JsonProperty(PROPERTY_FINDING)
		private SelfContainedFinding finding;

		/**
		 * Null when no diff is part of the render data.
		 */
		@Nullable
		@JsonProperty("diffInfo")
		private DiffInfo diffInfo;

		/**
		 * Can be the entry where the finding was introduced or where it was removed. See
		 * {@link FindingDetailSlideParameters#showIntroOrRemovalDiff}
		 */
		@Nullable
		@JsonProperty("logEntry")
		private WrappedLogEntry logEntry;

		/** The latest commit transactions, where we have findings in the report. */
		@JsonProperty("reportEndCommit")
		private CommitDescriptor reportEndCommit;

		/** Id of finding (e.g. clone-sibling). */
		@Nullable
		@JsonProperty(PROPERTY_SIBLING_FINDING)
		private final String siblingFinding;

		/** The range of code to show. */
		@Nullable
		@JsonProperty(PROPERTY_CODE_RANGE)
		private CodeRange codeRange;

		/** Constructor. */
		@JsonCreator
		public FindingDetailSlideResult(
				@JsonProperty(value = PROPERTY_SLIDE_TITLE) String slideTitle,
				@JsonProperty(value = PROPERTY_FINDING) @Nullable SelfContainedFinding finding,
				@JsonProperty(value = PROPERTY_LOG_ENTRY) @Nullable WrappedLogEntry logEntry,
				@JsonProperty(value = PROPERTY_REPORT_END_COMMIT) CommitDescriptor reportEndCommit,
				@JsonProperty(value = PROPERTY_SIBLING_FINDING) @Nullable String siblingFinding,
				@JsonProperty(value = PROPERTY_CODE_RANGE) @Nullable CodeRange codeRange,
				@JsonProperty(value = PROPERTY_DIFF_INFO) @Nullable DiffInfo diffInfo) {
			// The constructor is the only place these fields are set. The render result cannot be
			// changed after creation through this class.
			this.slideTitle = slideTitle;
			this.finding = finding;
			this.logEntry = logEntry;
			this.reportEndCommit = reportEndCommit;
			this.codeRange = codeRange;
			this.diffInfo = diffInfo;
			this.siblingFinding = siblingFinding;
		}

	}

	/** User selectable range of code to show. */
	@ExportToTypeScript
	public static class CodeRange implements Serializable {

		private static final long serialVersionUID = 1L;

		/**
		 * Lines are kept as strings, so an unset bound is an empty string rather than a number.
		 */
		private static final String PROPERTY_START = "startLine";

		private static final String PROPERTY_END = "endLine";

		/**
		 * The empty-string defaults are always overwritten by the only constructor. A null
		 * argument stays null.
		 */
		@JsonProperty(PROPERTY_START)
		private String startLine = "";

		@JsonProperty(PROPERTY_END)
		private String endLine = "";

		@JsonCreator
		public CodeRange(@JsonProperty(value = PROPERTY_START) String startLine,
				@JsonProperty(value = PROPERTY_END) String endLine) {
			this.startLine = startLine;
			this.endLine = endLine;
		}

		/** Getter. */
		public String getStartLine() {
			return startLine;
		}

		/** Getter. */
		public String getEndLine() {
			return endLine;
		}
	}

	/** The different ways to render the code panel. */
	@ExportToTypeScript
	private enum ECodeRenderOption {

		/** Scrollbars. */
		WITH_SCROLLBARS("Scrollbars"),
		/** Break the code space into multiple parts. */
		BREAK_INTO_MULTIPLE_PARTS("Stack code snippets");

		/**
		 * Read only through JSON serialization, which sends the label to the client; hence the
		 * unused warning is suppressed.
		 */
		@SuppressWarnings("unused")
		@JsonProperty("uiLabel")
		private String uiLabel;

		/** Constructor. */
		ECodeRenderOption(String label) {
			// The label is the text shown for this option in the overflow mode choice.
			this.uiLabel = label;
		}

	}

	/**
	 * The sibling info is used to show another code clone instance besides the one for the finding
	 */
	@ExportToTypeScript
	public static class SiblingInfo implements Serializable {

		private static final long serialVersionUID = 1L;

		/**
		 * The sibling id
		 */
		@JsonProperty("siblingId")
		private final String siblingId;

		/**
		 * The original id of the finding that was used when the slide was added to a quality report.
		 */
		@JsonProperty("originalId")
		private final String originalId;

		/**
		 * originalId has no getter and reaches clients only through JSON.
		 */
		@JsonCreator
		public SiblingInfo(@JsonProperty(value = "siblingId") String siblingId,
				@JsonProperty(value = "originalId") String originalId) {
			this.siblingId = siblingId;
			this.originalId = originalId;
		}

		/**
		 * Returns the siblingId
		 */
		public String getSiblingId() {
			return siblingId;
		}

	}

}
