package com.melnevo.index.task;

import java.util.Map;

import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.service.shared.data.Task;

/** A change of a task: the task before and after it, and the findings added to and removed from it (by id). */
public class TaskDiff {

	/** The task before the change. */
	private final Task previousTask;

	/** The task after the change. */
	private final Task updatedTask;

	/** The findings added to the task, by id. */
	private final Map<String, TrackedFinding> addedTaskFindings;

	/** The findings removed from the task, by id. */
	private final Map<String, TrackedFinding> removedTaskFindings;

	/** Constructor. */
	public TaskDiff(Task previousTask, Task updatedTask, Map<String, TrackedFinding> addedTaskFindings,
			Map<String, TrackedFinding> removedTaskFindings) {
		// The maps are kept as given, so later changes to them show through the getters.
		this.previousTask = previousTask;
		this.updatedTask = updatedTask;
		this.addedTaskFindings = addedTaskFindings;
		this.removedTaskFindings = removedTaskFindings;
	}

	/** Returns the task before the change. */
	public Task getPreviousTask() {
		return previousTask;
	}

	/** Returns the task after the change. */
	public Task getUpdatedTask() {
		return updatedTask;
	}

	/** Returns the findings added to the task, by id. */
	public Map<String, TrackedFinding> getAddedTaskFindings() {
		// Returns the stored map itself, so a caller's changes alter this diff.
		return addedTaskFindings;
	}

	/** Returns the findings removed from the task, by id. */
	public Map<String, TrackedFinding> getRemovedTaskFindings() {
		return removedTaskFindings;
	}
}
