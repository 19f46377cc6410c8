/*
 * Removes one option from an analysis group; the base skips profiles lacking it and deletes the
 * group once emptied.
 */
package com.melnevo.index.migration.finding;

import com.fasterxml.jackson.databind.node.ObjectNode;

public class ConfigurationOptionDeletion extends ConfigurationOptionMigrationBase {

	public ConfigurationOptionDeletion(String optionName, String analysisGroup) {
		super(optionName, analysisGroup);
	}

	@Override
	protected void doMigrateJson(ObjectNode analysisProfile) {
		removeFindingFromOptions(oldOptionName);
	}
}
