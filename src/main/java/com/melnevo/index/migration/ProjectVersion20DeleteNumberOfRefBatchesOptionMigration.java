/*
 * Removes the "Number of Ref Batches For Updates" entry from the options of Gerrit connectors;
 * connectors without that entry keep their options unchanged.
 */
package com.melnevo.index.migration;

import com.melnevo.core.migration.MigrationException;
import com.melnevo.index.migration.connector.ConnectorMigrationBase;

import org.solmerio.lib.commons.xml.XMLUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Deletes the number of ref batches option from Gerrit connectors.
 */
public class ProjectVersion20DeleteNumberOfRefBatchesOptionMigration extends ConnectorMigrationBase {

	public ProjectVersion20DeleteNumberOfRefBatchesOptionMigration() {
		super("Gerrit");
	}

	@Override
	public void migrate(Document document, Element connector) throws MigrationException {
		// Throws MigrationException when the connector has no options child, so the lookup below
		// always gets an element.
		Element optionsElement = getOptionsElement(connector, getConnectorType());
		Element optionElement = getEntryElement(optionsElement, "Number of Ref Batches For Updates");
		if (optionElement != null) {
			XMLUtils.removeElement(optionElement);
		}
	}
}
