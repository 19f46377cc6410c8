/*
 * Adds the project name to the contributor-level contribution, so that values, results and keys
 * are per project. Jackson chooses the concrete subclass from the "type" property, using the five
 * registered names. computeComparisonResult pairs this contribution with the other instance's
 * contribution. It collects entries present on only one side, in each direction, plus the
 * differing values into a ProjectComparisonResult. makeContributionKey appends the project, so one
 * contributor across several projects yields distinct keys.
 */
package com.melnevo.index.admin.instance_comparison.snapshot.contributions.project;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.melnevo.index.admin.instance_comparison.comparison.ProjectComparisonResult;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.InstanceComparisonContributionBase;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** Base class for {@link InstanceComparisonContributionBase}s of a project comparison. */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({
		// The name written into "type" must be registered here, or Jackson cannot read that
		// subclass back; a new project contribution class needs its own entry.
		@JsonSubTypes.Type(value = FilePathsComparisonContribution.class, name = "FilePathsComparisonContribution"),
		@JsonSubTypes.Type(value = FindingsComparisonContribution.class, name = "FindingsComparisonContribution"),
		@JsonSubTypes.Type(value = LogErrorsComparisonContribution.class, name = "LogErrorsComparisonContribution"),
		@JsonSubTypes.Type(value = MetricsComparisonContribution.class, name = "MetricsComparisonContribution"),
		@JsonSubTypes.Type(value = RepositoryActivityComparisonContribution.class, name = "RepositoryActivityComparisonContribution")
})
@ExportToTypeScript
public abstract class ProjectComparisonContributionBase extends InstanceComparisonContributionBase {

	private static final long serialVersionUID = 1L;

	protected static final String PROJECT_PROPERTY = "project";

	@JsonProperty(PROJECT_PROPERTY)
	protected final String project;

	@JsonCreator
	protected ProjectComparisonContributionBase(@JsonProperty("contributor") String contributor,
			@JsonProperty(PROJECT_PROPERTY) String project) {
		super(contributor);
		this.project = project;
	}

	@Override
	public ProjectComparisonResult computeComparisonResult(InstanceComparisonContributionBase other) {
		// The two one-sided calls swap their arguments: the first looks from this side with flag
		// true, the second from the other side with flag false.
		return new ProjectComparisonResult(contributor, project,
				computeOnlyInOneInstance(this, other, true),
				computeOnlyInOneInstance(other, this, false),
				computeDiffs(this, other));
	}

	public String getProject() {
		return project;
	}

	@Override
	public String toString() {
		return "Project comparison: " + project + ", " + contributor;
	}

	@Override
	public String makeContributionKey() {
		// For example, a base key "K" and project "p" give "K#p".
		return super.makeContributionKey() + "#" + project;
	}
}
