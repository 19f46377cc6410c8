package com.melnevo.index.migration.finding;

/**
 * Moves a finding (with its enablement) to a new name and/or analysis group: unlike {@link JsonFindingEnablement}, the
 * old entry is removed.
 */
public class JsonFindingReplacement extends JsonFindingMigrationBase {

	/** Creates the migration; a finding already present under the new name makes it fail. */
	public JsonFindingReplacement(String oldFindingName, String oldAnalysisGroup, String newFindingName,
			String newAnalysisGroup) {
		// Leaves the handling of a finding already present under the new name to the base class
		// default.
		super(oldFindingName, oldAnalysisGroup, newFindingName, newAnalysisGroup);
	}

	/** Creates the migration with the given way of handling a finding already present under the new name. */
	public JsonFindingReplacement(String oldFindingName, String oldAnalysisGroup, String newFindingName,
			String newAnalysisGroup, EConflictResolutionStrategy conflictResolutionStrategy) {
		super(oldFindingName, oldAnalysisGroup, newFindingName, newAnalysisGroup, conflictResolutionStrategy);
	}

	/** Removes the old entry before the new one is written. */
	@Override
	protected void specificMigrateJson() {
		// Keyed by the old finding name alone; the old analysis group is not consulted at this
		// step.
		options.remove(oldFindingName);
	}
}
