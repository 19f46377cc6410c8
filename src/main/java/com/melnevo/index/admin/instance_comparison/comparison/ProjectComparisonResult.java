package com.melnevo.index.admin.instance_comparison.comparison;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** The result of comparing a part of a project that both instances have. */
@ExportToTypeScript
public class ProjectComparisonResult extends InstanceComparisonResultBase {

	private static final long serialVersionUID = 1L;

	/** JSON property of {@link #project}. */
	private static final String PROJECT_PROPERTY = "project";

	/** The (public id of the) project. */
	@JsonProperty(PROJECT_PROPERTY)
	private final String project;

	/** Constructor. */
	@JsonCreator
	public ProjectComparisonResult(@JsonProperty(NAME_PROPERTY) String name,
			@JsonProperty(PROJECT_PROPERTY) String project,
			@JsonProperty(LOCAL_ONLY_PROPERTY) List<InstanceComparisonDiffEntry> localOnly,
			@JsonProperty(REMOTE_ONLY_PROPERTY) List<InstanceComparisonDiffEntry> remoteOnly,
			@JsonProperty(DIFFS_PROPERTY) List<InstanceComparisonDiffEntry> diffs) {
		super(name, localOnly, remoteOnly, diffs);
		// The project is not checked for null and plays no part in isEmpty, so a project result
		// with no entries still counts as empty.
		this.project = project;
	}

	/** Returns the (public id of the) project. */
	public String getProject() {
		return project;
	}
}
