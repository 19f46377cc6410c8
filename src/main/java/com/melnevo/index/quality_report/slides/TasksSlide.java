/*
 * Defines the quality tasks slide. Its parameters choose a project, task statuses, a tag filter
 * and a baseline relation. Its result carries the tasks, title, comments and a project reference
 * to the TypeScript side. Default parameters select open tasks after the baseline, and setters let
 * callers change them after creation. The result keeps the project as a plain string and turns it
 * back into a PublicProjectId on request, giving null when the string is empty.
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

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.service.shared.data.ETaskStatus;
import org.solmerio.engine.service.shared.data.Task;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.string.StringUtils;

@ExportToTypeScript
@ReportSlide(userVisibleName = "Quality Tasks", previewImageFileName = "tasks-slide.png")
public class TasksSlide extends ReportSlideBase<TasksSlide.TasksSlideParameters, TasksSlide.TasksSlideResult> {

	private static final long serialVersionUID = 1;

	/** Default title that will be used for the slide. */
	static final String DEFAULT_SLIDE_TITLE = "Quality Tasks";

	/**
	 * Gives the superclass parameters that hold every field default declared below.
	 */
	@Override
	protected TasksSlideParameters instantiateSlideParameters() {
		return new TasksSlideParameters();
	}

	/**
	 * Identifies this class as the TASKS slide kind.
	 */
	@Override
	protected EReportSlide getSlideType() {
		return EReportSlide.TASKS;
	}

	/** Parameters for generating the tasks slide. */
	@ExportToTypeScript
	public static class TasksSlideParameters extends SlideParametersBase {
		private static final long serialVersionUID = 1;

		/**
		 * Starts null and uses the PROJECT option type, so only a project is chosen here.
		 * getReferencedProjects handles the unset case.
		 */
		@SlideParameter(formattedName = "Project", type = ESlideOptionType.PROJECT)
		@JsonProperty(value = "projectBranchPath")
		private @Nullable ProjectBranchPath projectBranchPath;

		@SlideParameter(formattedName = "Title", inputHint = "Markdown supported", type = ESlideOptionType.STRING)
		@JsonProperty(value = "slideTitle")
		private String slideTitle = DEFAULT_SLIDE_TITLE;

		/**
		 * Defaults to an immutable one-element list holding OPEN, so callers change the selection
		 * by calling setTaskStatuses with a new list, not by editing this one.
		 */
		@SlideParameter(formattedName = "Status", type = ESlideOptionType.TASK_STATUSES)
		@JsonProperty(value = "taskStatuses")
		private List<ETaskStatus> taskStatuses = Collections.singletonList(ETaskStatus.OPEN);


		/**
		 * Defaults to a mutable empty ArrayList.
		 */
		@SlideParameter(formattedName = "Tags Filter", type = ESlideOptionType.TASK_TAGS)
		@JsonProperty(value = "taskTags")
		private List<String> taskTags = new ArrayList<>();

		/**
		 * Defaults to an immutable list holding only AFTER. As a multiselect list it can hold
		 * BEFORE, AFTER or both.
		 */
		@SlideParameter(formattedName = "Include Tasks", type = ESlideOptionType.MULTISELECT_TASKS)
		@JsonProperty(value = "baselineRelation")
		private List<EBaselineRelation> baselineRelation = Collections.singletonList(EBaselineRelation.AFTER);

		@SlideParameter(formattedName = "Comments", inputHint = "Markdown supported", type = ESlideOptionType.COMMENTS)
		@JsonProperty(value = "comments")
		private List<SlideComment> comments = new ArrayList<>();

		/**
		 * Package-private so instantiateSlideParameters can create defaults; every field keeps its
		 * declared initial value.
		 */
		TasksSlideParameters() {
		}

		/** Constructor for tests. */
		@VisibleForTesting
		public TasksSlideParameters(ProjectBranchPath projectBranchPath, String slideTitle,
				List<ETaskStatus> taskStatuses, List<EBaselineRelation> baselineRelation,
				List<SlideComment> comments, List<String> taskTags) {
			// The parameter order differs from the field order (baselineRelation comes before
			// comments, and taskTags is last), so test calls must follow the signature. References
			// are stored without copying.
			this.projectBranchPath = projectBranchPath;
			this.slideTitle = slideTitle;
			this.taskStatuses = taskStatuses;
			this.baselineRelation = baselineRelation;
			this.comments = comments;
			this.taskTags = taskTags;
		}

		@Override
		public List<PublicProjectId> getReferencedProjects() {
			// Returns an empty list for the default state where no project is chosen; otherwise
			// the list holds the one chosen project.
			if (projectBranchPath == null) {
				return Collections.emptyList();
			}
			return Collections.singletonList(projectBranchPath.getProjectId());
		}

		public List<SlideComment> getComments() {
			return comments;
		}

		public ProjectBranchPath getProjectBranchPath() {
			return projectBranchPath;
		}

		public List<ETaskStatus> getTaskStatuses() {
			return taskStatuses;
		}

		public List<EBaselineRelation> getBaselineRelation() {
			return baselineRelation;
		}

		public String getSlideTitle() {
			return slideTitle;
		}

		/**
		 * Setters replace references directly with no validation, so a null argument is stored as
		 * is.
		 */
		public void setProjectBranchPath(ProjectBranchPath projectBranchPath) {
			this.projectBranchPath = projectBranchPath;
		}

		public void setSlideTitle(String slideTitle) {
			this.slideTitle = slideTitle;
		}

		public void setTaskStatuses(List<ETaskStatus> taskStatuses) {
			this.taskStatuses = taskStatuses;
		}

		public void setBaselineRelation(List<EBaselineRelation> baselineRelation) {
			this.baselineRelation = baselineRelation;
		}

		public List<String> getTaskTags() {
			return taskTags;
		}

		public void setTaskTags(List<String> taskTags) {
			this.taskTags = taskTags;
		}
	}

	/** Data that will be passed to .ts side for file generation. */
	@ExportToTypeScript
	public static class TasksSlideResult extends SlideRenderDataBase {

		private static final long serialVersionUID = 1;

		/**
		 * Each key constant is shared by a field annotation and the matching JsonCreator
		 * parameter.
		 */
		private static final String PROPERTY_SLIDE_TITLE = "slideTitle";
		private static final String PROPERTY_SLIDE_COMMENTS = "slideComments";
		private static final String PROPERTY_PROJECT_OR_ALIAS = "projectOrAlias";
		private static final String PROPERTY_TASKS = "tasks";

		@JsonProperty(value = PROPERTY_SLIDE_TITLE)
		private String slideTitle;
		@JsonProperty(value = PROPERTY_TASKS)
		private List<Task> tasks;
		/**
		 * Holds the project as a plain string under the projectOrAlias key; getProjectId wraps it
		 * into a PublicProjectId when asked.
		 */
		@JsonProperty(value = PROPERTY_PROJECT_OR_ALIAS)
		private String projectOrAlias;
		@JsonProperty(value = PROPERTY_SLIDE_COMMENTS)
		private List<SlideComment> slideComments;

		/**
		 * The third parameter is named projectId but is bound to the projectOrAlias key and stored
		 * in projectOrAlias.
		 */
		@JsonCreator
		public TasksSlideResult(@JsonProperty(value = PROPERTY_SLIDE_TITLE) String slideTitle,
				@JsonProperty(value = PROPERTY_TASKS) List<Task> tasks,
				@JsonProperty(value = PROPERTY_PROJECT_OR_ALIAS) String projectId,
				@JsonProperty(value = PROPERTY_SLIDE_COMMENTS) List<SlideComment> slideComments) {
			this.slideTitle = slideTitle;
			this.tasks = tasks;
			this.projectOrAlias = projectId;
			this.slideComments = slideComments;
		}

		public List<SlideComment> getSlideComments() {
			return slideComments;
		}

		public String getSlideTitle() {
			return slideTitle;
		}

		public List<Task> getTasks() {
			return tasks;
		}

		/** Returns the project id or alias, or null if none is set. */
		public PublicProjectId getProjectId() {
			// Returns null whenever StringUtils.isEmpty reports the stored string as empty;
			// otherwise each call creates a new PublicProjectId wrapping the string, so callers
			// must check for null first.
			if (StringUtils.isEmpty(projectOrAlias)) {
				return null;
			}
			return new PublicProjectId(projectOrAlias);
		}
	}

	/**
	 * Indicates whether tasks should be selected based on relation to baseline.
	 */
	@ExportToTypeScript
	public enum EBaselineRelation {
		/** Select tasks before the baseline. */
		BEFORE("Before baseline"),
		/** Select tasks after the baseline. */
		AFTER("After baseline");

		/** The human-readable name of the option. */
		private final String readableName;

		EBaselineRelation(String readableName) {
			this.readableName = readableName;
		}

		/** Returns the human-readable name of the option. */
		public String getReadableName() {
			return readableName;
		}

	}
}
