package com.melnevo.index.migration;

import com.melnevo.core.migration.MigrationException;

/**
 * Removes a global option (by its exact name) from an analysis profile.
 */
public class GlobalOptionDeletionMigration extends GlobalOptionMigrationBase {

	/** Creates the migration that removes the global option with the given name. */
	public GlobalOptionDeletionMigration(String globalOptionName) throws MigrationException {
		// Any MigrationException comes from the base constructor, since this class adds no check
		// of its own.
		super(globalOptionName);
	}

	/** Returns {@code null}, which makes the base class remove the option. */
	@Override
	protected String transformOptionName() {
		return null;
	}

	/** Not called, as the option is removed. */
	@Override
	protected String transformOptionValue(String oldValue) {
		return oldValue;
	}
}
