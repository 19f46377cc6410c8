package com.melnevo.index.migration.finding;

import com.fasterxml.jackson.databind.node.ObjectNode;

/** Removes a finding (with its enablement) from its analysis group, without adding it anywhere else. */
public class JsonFindingDeletion extends JsonFindingMigrationBase {

	/** Creates the migration that removes the finding with the given name from the analysis group. */
	public JsonFindingDeletion(String findingName, String analysisGroup) {
		// The new names are unused, since migrateJson below never writes a new entry.
		super(findingName, analysisGroup, findingName, analysisGroup);
	}

	/** Removes the entry; a profile without the group or the finding is left unchanged. */
	@Override
	public void migrateJson(ObjectNode analysisProfile) {
		if (init(analysisProfile)) {
			// The group is kept even when this removes its last entry.
			options.remove(oldFindingName);
		}
	}
}
