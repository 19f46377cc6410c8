/*
 * Moves an option's value to a new option and analysis group, optionally keeping the old option.
 * The base's init has already read the old value, so removing the old option first still lets
 * createNewOptionWithEnablement copy it. An emptied old group is deleted, and the new group is
 * created if missing. Unless a strategy is passed, an existing new option raises
 * IllegalStateException.
 */
package com.melnevo.index.migration.finding;

import com.fasterxml.jackson.databind.node.ObjectNode;

public class ConfigurationOptionReplacement extends ConfigurationOptionMigrationBase {

	private final boolean removeOldOption;

	public ConfigurationOptionReplacement(String oldOptionName, String oldAnalysisGroup, String newOptionName,
			String newAnalysisGroup, boolean removeOldOption) {
		super(oldOptionName, oldAnalysisGroup, newOptionName, newAnalysisGroup);
		this.removeOldOption = removeOldOption;
	}

	public ConfigurationOptionReplacement(String oldOptionName, String oldAnalysisGroup, String newOptionName,
			String newAnalysisGroup) {
		super(oldOptionName, oldAnalysisGroup, newOptionName, newAnalysisGroup);
		this.removeOldOption = true;
	}

	public ConfigurationOptionReplacement(String oldOptionName, String oldAnalysisGroup, String newOptionName,
			String newAnalysisGroup, EConflictResolutionStrategy conflictResolutionStrategy) {
		super(oldOptionName, oldAnalysisGroup, newOptionName, newAnalysisGroup, conflictResolutionStrategy);
		this.removeOldOption = true;
	}

	@Override
	protected void doMigrateJson(ObjectNode analysisProfile) {
		if (removeOldOption) {
			removeFindingFromOptions(oldOptionName);
		}
		createNewOptionWithEnablement(analysisProfile);
	}
}
