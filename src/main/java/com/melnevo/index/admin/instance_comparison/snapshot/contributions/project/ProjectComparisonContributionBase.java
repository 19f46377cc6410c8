/*
 * Serves as the base for contributions tied to a single project. It adds the project name,
 * registers the project subtypes for Jackson by a "type" property, and builds comparison results
 * that carry the project. The contribution key is extended with the project, so one contributor
 * can supply separate contributions for several projects without their keys clashing.
 */
package com.melnevo.index.admin.instance_comparison.snapshot.contributions.project;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.melnevo.index.admin.instance_comparison.comparison.ProjectComparisonResult;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.InstanceComparisonContributionBase;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.project.tga.TestGapAnalysisComparisonContribution;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Abstract base class for all project-specific comparison contributions.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({
		// Each name must match the value stored in "type". Renaming one stops older serialized
		// snapshots from being read back as that subclass.
		@JsonSubTypes.Type(value = FilePathsComparisonContribution.class, name = "FilePathsComparisonContribution"),
		@JsonSubTypes.Type(value = FindingsComparisonContribution.class, name = "FindingsComparisonContribution"),
		@JsonSubTypes.Type(value = LogErrorsComparisonContribution.class, name = "LogErrorsComparisonContribution"),
		@JsonSubTypes.Type(value = MetricsComparisonContribution.class, name = "MetricsComparisonContribution"),
		@JsonSubTypes.Type(value = RepositoryActivityComparisonContribution.class, name = "RepositoryActivityComparisonContribution"),
		@JsonSubTypes.Type(value = TestGapAnalysisComparisonContribution.class, name = "TestGapAnalysisComparisonContribution") })
@ExportToTypeScript
public abstract class ProjectComparisonContributionBase extends InstanceComparisonContributionBase {

	private static final long serialVersionUID = 1L;

	// Protected so that subclass creators can name the project parameter with the same property.
	protected static final String PROJECT_PROPERTY = "project";

	/** The project to which this contribution applies. */
	@JsonProperty(PROJECT_PROPERTY)
	protected final String project;

	/** Constructor. */
	@JsonCreator
	protected ProjectComparisonContributionBase(@JsonProperty("contributor") String contributor,
			@JsonProperty(PROJECT_PROPERTY) String project) {
		super(contributor);
		this.project = project;
	}

	@Override
	public ProjectComparisonResult computeComparisonResult(InstanceComparisonContributionBase other) {
		// Same pattern as the global base: one helper call with this instance first and true, the
		// swapped call with false, then the differences. The project is added to the result.
		return new ProjectComparisonResult(contributor, project, computeOnlyInOneInstance(this, other, true),
				computeOnlyInOneInstance(other, this, false), computeDiffs(this, other));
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
		// For example, with a base key "K" and project "p1" this gives "K#p1".
		return super.makeContributionKey() + "#" + project;
	}

}
