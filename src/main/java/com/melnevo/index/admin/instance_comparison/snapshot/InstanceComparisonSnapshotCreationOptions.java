/*
 * Immutable settings for one snapshot creation: the requesting user, the candidate project IDs,
 * optional include and exclude regex patterns, the end timestamp and whether the snapshot is
 * detailed. getFilteredProjectsIds narrows the candidate list with the patterns. The trigger
 * passes the end timestamp and detail flag unchanged to every contributor.
 */
package com.melnevo.index.admin.instance_comparison.snapshot;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.core.pattern.IncludeExcludeRegexSupport;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.string.StringUtils;

/** Options used by the {@link InstanceComparisonSnapshotCreation} */
@ExportToTypeScript
public class InstanceComparisonSnapshotCreationOptions implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final String USERNAME_PROPERTY = "username";
	private static final String PROJECTS_OR_ALIASES_PROPERTY = "projectsOrAliases";
	private static final String PROJECT_INCLUSION_PATTERN_PROPERTY = "projectInclusionPattern";
	private static final String PROJECT_EXCLUSION_PATTERN_PROPERTY = "projectExclusionPattern";
	private static final String END_TIMESTAMP_PROPERTY = "endTimestamp";
	private static final String DETAILED_SNAPSHOT_PROPERTY = "detailed";

	@JsonProperty(USERNAME_PROPERTY)
	private final String username;

	/**
	 * Serialized under projectsOrAliases rather than under the field's own name.
	 */
	@JsonProperty(PROJECTS_OR_ALIASES_PROPERTY)
	private final List<PublicProjectId> projectIds;

	@JsonProperty(PROJECT_INCLUSION_PATTERN_PROPERTY)
	private final @Nullable String projectInclusionPattern;

	@JsonProperty(PROJECT_EXCLUSION_PATTERN_PROPERTY)
	private final @Nullable String projectExclusionPattern;

	@JsonProperty(END_TIMESTAMP_PROPERTY)
	private final long endTimestamp;

	/**
	 * Serialized under the short name "detailed".
	 */
	@JsonProperty(DETAILED_SNAPSHOT_PROPERTY)
	private final boolean detailedSnapshot;

	@JsonCreator
	public InstanceComparisonSnapshotCreationOptions(
			@JsonProperty(USERNAME_PROPERTY) String username,
			@JsonProperty(PROJECTS_OR_ALIASES_PROPERTY) @NonNull List<PublicProjectId> projectIds,
			@JsonProperty(PROJECT_INCLUSION_PATTERN_PROPERTY) String projectInclusionPattern,
			@JsonProperty(PROJECT_EXCLUSION_PATTERN_PROPERTY) String projectExclusionPattern,
			@JsonProperty(END_TIMESTAMP_PROPERTY) Long endTimestamp,
			@JsonProperty(DETAILED_SNAPSHOT_PROPERTY) boolean detailedSnapshot) {
		this.username = username;
		this.projectIds = projectIds;
		this.projectInclusionPattern = projectInclusionPattern;
		this.projectExclusionPattern = projectExclusionPattern;
		// The creator takes a boxed Long and unboxes it into the primitive field.
		this.endTimestamp = endTimestamp;
		this.detailedSnapshot = detailedSnapshot;
	}

	public String getUsername() {
		return username;
	}

	public String getProjectInclusionPattern() {
		return projectInclusionPattern;
	}

	public String getProjectExclusionPattern() {
		return projectExclusionPattern;
	}

	public long getEndTimestamp() {
		return endTimestamp;
	}

	public List<PublicProjectId> getFilteredProjectsIds() {
		// The filter is built fresh on each call from the stored patterns.
		IncludeExcludeRegexSupport filteringSupport = new IncludeExcludeRegexSupport();
		// Null or empty patterns are skipped, so only patterns actually given are added.
		if (!StringUtils.isEmpty(projectInclusionPattern)) {
			filteringSupport.addIncludePattern(projectInclusionPattern);
		}
		if (!StringUtils.isEmpty(projectExclusionPattern)) {
			filteringSupport.addExcludePattern(projectExclusionPattern);
		}
		// Each ID is matched by its toString form against the include and exclude patterns.
		return CollectionUtils.filter(projectIds, projectId -> filteringSupport.isIncluded(projectId.toString()));
	}

	public boolean isDetailedSnapshot() {
		return detailedSnapshot;
	}
}
