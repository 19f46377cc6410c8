/*
 * Serves as the shared parent for comparison contributions that cover the whole instance rather
 * than one project. In JSON, the "type" property picks the subclass by its registered name, so a
 * new global contribution must be added to the subtype list to deserialize. A stored snapshot
 * compares itself against the current one through inherited helpers and yields a
 * GlobalComparisonResult.
 */
package com.melnevo.index.admin.instance_comparison.snapshot.contributions.global;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.melnevo.index.admin.instance_comparison.comparison.GlobalComparisonResult;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.InstanceComparisonContributionBase;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Base class of comparison contributions that are global (i.e. not project specific.)
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes(value = { @JsonSubTypes.Type(value = MaintenanceLogErrorsComparisonContribution.class, name = "MaintenanceLogErrorsComparisonContribution"),
		@JsonSubTypes.Type(value = UserGroupComparisonContribution.class, name = "UserGroupComparisonContribution") })
@ExportToTypeScript
public abstract class GlobalComparisonContributionBase extends InstanceComparisonContributionBase {

	private static final long serialVersionUID = 1L;

	/** Create a global comparison contribution by a contributor. */
	@JsonCreator
	public GlobalComparisonContributionBase(@JsonProperty("contributor") String contributor) {
		super(contributor);
	}

	/** Computes comparison results for two instance comparison contributions */
	@Override
	public GlobalComparisonResult computeComparisonResult(InstanceComparisonContributionBase currentSnapshot) {
		// The one-sided helper runs twice with the snapshots in opposite order, this one first and
		// then the current one first, so entries missing from either side are reported; the
		// boolean differs between the two calls.
		return new GlobalComparisonResult(contributor, computeOnlyInOneInstance(this, currentSnapshot, true),
				computeOnlyInOneInstance(currentSnapshot, this, false),
				computeDiffs(this, currentSnapshot));
	}

	@Override
	public String toString() {
		return "Global comparison: " + contributor;
	}
}
