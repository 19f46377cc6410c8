// Stand-in for the host engine's com.melnevo.core.migration.IXmlMigration (not part of this program): only the members this program calls.
package com.melnevo.core.migration;

import org.w3c.dom.Document;

/** A migration of an XML document, changed in place. */
public interface IXmlMigration {

	/** Migrates the document in place. */
	void migrate(Document document) throws MigrationException;
}
