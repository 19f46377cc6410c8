// Stand-in for the host engine's com.melnevo.core.migration.LanguageFilteredCompositeXmlMigration (not part of this program): only the members this program calls.
package com.melnevo.core.migration;

import java.util.List;
import java.util.Set;

import org.w3c.dom.Document;

/**
 * Applies several XML migrations, but only to documents whose languages all lie in the given set of language names.
 */
public class LanguageFilteredCompositeXmlMigration implements IXmlMigration {

	/** The migrations to apply. */
	private final List<? extends IXmlMigration> migrations;

	/** The language names a document may use for the migrations to apply. */
	private final Set<String> languages;

	/** Creates the migration. */
	public LanguageFilteredCompositeXmlMigration(List<? extends IXmlMigration> migrations, Set<String> languages) {
		this.migrations = migrations;
		this.languages = languages;
	}

	@Override
	public void migrate(Document document) throws MigrationException {
		if (!languages.containsAll(MigrationUtils.getLanguages(document))) {
			return;
		}
		for (IXmlMigration migration : migrations) {
			migration.migrate(document);
		}
	}
}
