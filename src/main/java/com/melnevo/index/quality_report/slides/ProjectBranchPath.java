/*
 * An immutable value naming a project (by id or alias), a path and a branch. The project and
 * branch may be null. It is read and written as JSON under the three property-name constants.
 * getProjectId turns the project string into a PublicProjectId. Equality and hashing use all three
 * fields, so instances holding equal strings behave as the same key in sets and maps.
 */
package com.melnevo.index.quality_report.slides;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Value object containing settings for a project, path and branch. Project and branch are optional.
 */
@ExportToTypeScript
public class ProjectBranchPath implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final String PROPERTY_PROJECT = "projectOrAlias";
	private static final String PROPERTY_PATH = "path";
	private static final String PROPERTY_BRANCH = "branch";

	@JsonProperty(value = PROPERTY_PROJECT)
	private final @Nullable String projectOrAlias;
	@JsonProperty(value = PROPERTY_PATH)
	private final String path;
	@JsonProperty(value = PROPERTY_BRANCH)
	private final @Nullable String branch;

	@JsonCreator
	public ProjectBranchPath(@JsonProperty(value = PROPERTY_PROJECT) @Nullable String projectOrAlias,
			@JsonProperty(value = PROPERTY_PATH) String path,
			@JsonProperty(value = PROPERTY_BRANCH) @Nullable String branch) {
		this.projectOrAlias = projectOrAlias;
		this.path = path;
		this.branch = branch;
	}

	/**
	 * If StringUtils.isEmpty reports projectOrAlias as empty, this returns null instead of an id.
	 * Otherwise it wraps the raw string, whether that string holds an id or an alias.
	 */
	public PublicProjectId getProjectId() {
		if (StringUtils.isEmpty(projectOrAlias)) {
			return null;
		}
		return new PublicProjectId(projectOrAlias);
	}

	public String getPath() {
		return path;
	}

	public @Nullable String getBranch() {
		return branch;
	}

	/**
	 * Hashes exactly the three fields that equals compares, which keeps hashing consistent with
	 * equality.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(projectOrAlias, path, branch);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof ProjectBranchPath)) {
			return false;
		}
		ProjectBranchPath other = (ProjectBranchPath) obj;
		return Objects.equals(projectOrAlias, other.projectOrAlias) && Objects.equals(path, other.path) && Objects
				.equals(branch, other.branch);
	}
}
