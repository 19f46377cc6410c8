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
 * Holds a project or project alias, a path and a branch.
 */
@ExportToTypeScript
public class ProjectBranchPath implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final String PROPERTY_PROJECT = "projectOrAlias";
	private static final String PROPERTY_PATH = "path";
	private static final String PROPERTY_BRANCH = "branch";

	@JsonProperty(PROPERTY_PROJECT)
	private final @Nullable String projectOrAlias;

	@JsonProperty(PROPERTY_PATH)
	private final String path;

	@JsonProperty(PROPERTY_BRANCH)
	private final @Nullable String branch;

	/** Constructor for Jackson deserialization. */
	@JsonCreator
	public ProjectBranchPath(@JsonProperty(PROPERTY_PROJECT) @Nullable String projectOrAlias,
							 @JsonProperty(PROPERTY_PATH) String path,
							 @JsonProperty(PROPERTY_BRANCH) @Nullable String branch) {
		this.projectOrAlias = projectOrAlias;
		this.path = path;
		this.branch = branch;
	}

	/** Returns the {@link PublicProjectId} of this instance, {@code null} if not set. */
	public PublicProjectId getProjectId() {
		// An empty project string is treated the same as a missing one.
		if (StringUtils.isEmpty(projectOrAlias)) {
			return null;
		}
		return new PublicProjectId(this.projectOrAlias);
	}

	/** Returns the path of this instance. */
	public String getPath() {
		return path;
	}

	/** Returns the branch name of this instance, {@code null} if not set. */
	public @Nullable String getBranch() {
		return branch;
	}

	@Override
	public int hashCode() {
		// Uses the same three fields as equals, so equal instances share a hash code.
		return Objects.hash(projectOrAlias, path, branch);
	}


	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		// instanceof also rejects null, so equals(null) returns false.
		if (!(obj instanceof ProjectBranchPath)) {
			return false;
		}
		ProjectBranchPath other = (ProjectBranchPath) obj;
		return Objects.equals(projectOrAlias, other.projectOrAlias) &&
				Objects.equals(path, other.path) &&
				Objects.equals(branch, other.branch);
	}

}
