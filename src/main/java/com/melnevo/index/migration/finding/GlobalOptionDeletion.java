package com.melnevo.index.migration.finding;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.melnevo.core.migration.IJsonMigration;

/**
 * Deletes an option from the global configuration.
 */
public class GlobalOptionDeletion implements IJsonMigration {

	private static final String OPTIONS = "options";

	/** The name of the option that is deleted */
	private final String optionName;

	public GlobalOptionDeletion(String optionName) {
		this.optionName = optionName;
	}

	@Override
	public void migrateJson(ObjectNode globalOrRootProfile) {
		// Assumes "options", when present, is a JSON object; another node type fails the cast.
		ObjectNode options = (ObjectNode) globalOrRootProfile.get(OPTIONS);

		// Nothing to do when the options object or the option is absent, so repeated runs are
		// harmless.
		if (options == null || !options.has(optionName)) {
			return;
		}

		options.remove(optionName);

		// An options object left empty is removed entirely rather than kept as "{}".
		if (options.isEmpty()) {
			globalOrRootProfile.remove(OPTIONS);
		}
	}

}
