/*
 * Serves as the base for instance-wide comparison contributions, which carry no project. Jackson
 * writes the concrete class name into a "type" property, and that name is used to pick the right
 * subclass when a snapshot is read back. Comparing two contributions builds a
 * GlobalComparisonResult from three parts: entries only in this instance, entries only in the
 * other, and the differences between them.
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
 * Abstract base class for all global (instance-wide) comparison contributions.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({
		// Each name here must match the value stored in the "type" property. Renaming one stops
		// older serialized snapshots from being read back as that subclass.
		@JsonSubTypes.Type(value = MaintenanceLogErrorsComparisonContribution.class, name = "MaintenanceLogErrorsComparisonContribution"),
		@JsonSubTypes.Type(value = UserGroupComparisonContribution.class, name = "UserGroupComparisonContribution") })
@ExportToTypeScript
public abstract class GlobalComparisonContributionBase extends InstanceComparisonContributionBase {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	@JsonCreator
	protected GlobalComparisonContributionBase(@JsonProperty("contributor") String contributor) {
		super(contributor);
	}

	@Override
	public GlobalComparisonResult computeComparisonResult(InstanceComparisonContributionBase other) {
		// The helper runs twice with the arguments swapped and the flag set to true and then
		// false, so both directions are covered.
		return new GlobalComparisonResult(contributor, computeOnlyInOneInstance(this, other, true),
				computeOnlyInOneInstance(other, this, false), computeDiffs(this, other));
	}

	@Override
	public String toString() {
		return "Global comparison: " + contributor;
	}

}
