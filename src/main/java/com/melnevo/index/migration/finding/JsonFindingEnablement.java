package com.melnevo.index.migration.finding;

/** Migrates the enablement of a finding. */
public class JsonFindingEnablement extends JsonFindingMigrationBase {

	/**
	 * @param oldFindingName
	 *            the finding name that should be migrated. The finding must be present in the old findings, otherwise
	 *            the migration will do nothing
	 * @param oldAnalysisGroup
	 *            The analysis group of the old finding to be migrated
	 * @param newFindingName
	 *            The new name of the finding to be migrated
	 * @param newAnalysisGroup
	 *            The analysis group of the new finding to be migrated.
	 */
	public JsonFindingEnablement(String oldFindingName, String oldAnalysisGroup, String newFindingName, String newAnalysisGroup) {
		// A name already present in the target group makes the migration throw instead of
		// overwriting.
		super(oldFindingName, oldAnalysisGroup, newFindingName, newAnalysisGroup,
				EConflictResolutionStrategy.EXPECT_NO_CONFLICT);
	}

}
