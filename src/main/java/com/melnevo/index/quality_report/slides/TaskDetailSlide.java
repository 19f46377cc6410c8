/*
 * Defines the task detail slide. It pairs user-edited parameters (project, task id, title and
 * comments) with render data that carries the title, the comments and code snippets. The base
 * class creates the parameters through instantiateSlideParameters whenever a slide is constructed.
 * Its project-overwrite routine reaches the projectBranchPath field by reflection, because that
 * field is declared as a PROJECT option. Equality covers the parameter fields plus the render
 * data. The code snippet type collects its findings after it has been built.
 */
package com.melnevo.index.quality_report.slides;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.annotations.VisibleForTesting;
import com.melnevo.index.quality_report.ReportSlideBase;
import com.melnevo.index.quality_report.SlideRenderDataBase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.service.shared.data.CodeSnippet;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** A slide to show tasks details */
@ExportToTypeScript
@ReportSlide(userVisibleName = "Task Detail", previewImageFileName = "task-detail-slide.png")
public class TaskDetailSlide
		extends ReportSlideBase<TaskDetailSlide.TaskDetailSlideParameters, TaskDetailSlide.TaskDetailSlideResult> {

	private static final long serialVersionUID = 1L;

	/** {@inheritDoc} */
	@Override
	protected EReportSlide getSlideType() {
		// The base constructor copies this constant's name into typeId.
		return EReportSlide.TASK_DETAIL;
	}

	@Override
	protected TaskDetailSlideParameters instantiateSlideParameters() {
		// Called from the base constructor before this subclass is fully constructed, so it must
		// not rely on instance state; the new parameters start with every field null.
		return new TaskDetailSlideParameters();
	}

	@Override
	public boolean equals(Object obj) {
		// Rejects null and objects of other types; instances of subclasses still pass this check.
		if (!(obj instanceof TaskDetailSlide)) {
			return false;
		}

		TaskDetailSlideParameters thisSlideParameters = getSlideParameters();
		TaskDetailSlide otherTaskDetailSlide = (TaskDetailSlide) obj;
		TaskDetailSlideParameters otherSlideParameters = otherTaskDetailSlide.getSlideParameters();
		// Compares the four parameter fields one by one rather than through the parameters' own
		// equals, then compares the render data; typeId and fullType are not compared.
		return Objects.equals(thisSlideParameters.projectBranchPath, otherSlideParameters.projectBranchPath)
				&& Objects.equals(thisSlideParameters.taskId, otherSlideParameters.taskId)
				&& Objects.equals(thisSlideParameters.slideTitle, otherSlideParameters.slideTitle)
				&& Objects.equals(thisSlideParameters.comments, otherSlideParameters.comments)
				&& Objects.equals(rawRenderData, otherTaskDetailSlide.rawRenderData);
	}

	@Override
	public int hashCode() {
		// Hashes the whole parameter object together with the render data and the three type
		// values; for equal slides to hash alike, the parameters' hashCode must agree with the
		// field-by-field comparison in equals.
		return Objects.hash(getSlideParameters(), getRawRenderData(), getSlideType(), getFullType(), getTypeId());
	}

	/** The parameters for this slide. */
	@ExportToTypeScript
	public static class TaskDetailSlideParameters extends SlideParametersBase {

		private static final long serialVersionUID = 1L;

		/**
		 * The project of the task.
		 */
		@JsonProperty("projectBranchPath")
		@SlideParameter(formattedName = "Project", type = ESlideOptionType.PROJECT)
		private ProjectBranchPath projectBranchPath;

		/**
		 * The task ID.
		 */
		@JsonProperty("taskId")
		@SlideParameter(formattedName = "Task ID", type = ESlideOptionType.STRING)
		private String taskId;

		/** Title for this slide. Supports markdown. */
		@SlideParameter(formattedName = "Title", inputHint = "Markdown supported", type = ESlideOptionType.STRING)
		@JsonProperty("slideTitle")
		private String slideTitle;

		/**
		 * Comments for this slide
		 */
		@SlideParameter(formattedName = "Comments", inputHint = "Markdown supported", type = ESlideOptionType.COMMENTS)
		@JsonProperty("comments")
		private List<SlideComment> comments;

		/**
		 * Used by instantiateSlideParameters; it leaves every field null, and
		 * getReferencedProjects handles that by returning an empty list.
		 */
		TaskDetailSlideParameters() {
		}

		@VisibleForTesting
		public TaskDetailSlideParameters(ProjectBranchPath projectBranchPath, String taskId, String slideTitle,
				List<SlideComment> comments) {
			this.projectBranchPath = projectBranchPath;
			this.slideTitle = slideTitle;
			this.taskId = taskId;
			this.comments = comments;
		}

		/** Return the project branch and path. */
		public ProjectBranchPath getProjectBranchPath() {
			return projectBranchPath;
		}

		/** Returns the {@link #taskId}. */
		public String getTaskId() {
			return taskId;
		}

		/** Returns title of this slide. */
		public String getSlideTitle() {
			return slideTitle;
		}

		/** Returns the {@link #comments}. */
		public List<SlideComment> getComments() {
			return comments;
		}

		@Override
		public List<PublicProjectId> getReferencedProjects() {
			// With no project chosen, the slide references no projects; otherwise it references
			// exactly one, the project id of the chosen path.
			if (this.projectBranchPath == null) {
				return Collections.emptyList();
			}
			return Collections.singletonList(this.projectBranchPath.getProjectId());
		}

	}

	/**
	 * A code snippet available for rendering in task detail slide.
	 */
	@ExportToTypeScript
	public static class TaskDetailSlideCodeSnippet extends CodeSnippet {

		private static final long serialVersionUID = 1L;

		private static final String FINDINGS_PROPERTY = "findings";

		@JsonProperty("content")
		private final SelfContainedFinding.FindingContent content;

		/**
		 * Starts empty and is filled through addFinding after construction; it is not a
		 * constructor argument.
		 */
		@JsonProperty(FINDINGS_PROPERTY)
		private final List<SelfContainedFinding> findings = new ArrayList<>();

		@JsonCreator
		public TaskDetailSlideCodeSnippet(@JsonProperty("location") TextRegionLocation location,
				@JsonProperty("commit") CommitDescriptor commit,
				@JsonProperty("findingIds") List<String> findingIds,
				@JsonProperty("timeCreated") long timeCreated,
				@JsonProperty("shouldRenderFromFinding") boolean renderFromFinding,
				@JsonProperty("content") SelfContainedFinding.FindingContent content) {
			// The base snippet receives the location, commit, finding ids, creation time and
			// render flag; only the content is kept in this class.
			super(location, commit, findingIds, timeCreated, renderFromFinding);
			this.content = content;
		}

		/**
		 * Add finding to this snippet.
		 */
		public void addFinding(SelfContainedFinding finding) {
			findings.add(finding);
		}

		/**
		 * Returns a list of the {@link #findings}
		 */
		public List<SelfContainedFinding> getFindings() {
			// Returns the live list, so changes made by callers affect this snippet.
			return findings;
		}

		/**
		 * Get the text content of this code snippet.
		 */
		public String getTextContent() {
			// Requires content to be set; a snippet built with null content throws a
			// NullPointerException here.
			return content.getText();
		}
	}

	/** The task detail slide render data. */
	@ExportToTypeScript
	public static class TaskDetailSlideResult extends SlideRenderDataBase {

		private static final long serialVersionUID = 1L;

		private static final String PROPERTY_SLIDE_COMMENTS = "slideComments";

		private static final String PROPERTY_SLIDE_TITLE = "slideTitle";

		private static final String PROPERTY_SLIDE_CODE_SNIPPETS = "codeSnippets";

		/** The title of the slide. */
		@JsonProperty(PROPERTY_SLIDE_TITLE)
		private final String title;

		@JsonProperty(PROPERTY_SLIDE_COMMENTS)
		private final List<SlideComment> slideComments;

		@JsonProperty(PROPERTY_SLIDE_CODE_SNIPPETS)
		private final List<TaskDetailSlideCodeSnippet> codeSnippets;

		/**
		 * The lists are stored as passed, without copying; Jackson fills them from the
		 * codeSnippets and slideComments properties.
		 */
		@JsonCreator
		public TaskDetailSlideResult(
				@JsonProperty(value = PROPERTY_SLIDE_TITLE) String title,
				@JsonProperty(value = PROPERTY_SLIDE_CODE_SNIPPETS) List<TaskDetailSlideCodeSnippet> codeSnippets,
				@JsonProperty(value = PROPERTY_SLIDE_COMMENTS) List<SlideComment> slideComments) {
			this.title = title;
			this.codeSnippets = codeSnippets;
			this.slideComments = slideComments;
		}

		/**
		 * Returns code snippets to render
		 */
		public List<TaskDetailSlideCodeSnippet> getCodeSnippets() {
			return this.codeSnippets;
		}
	}

}
