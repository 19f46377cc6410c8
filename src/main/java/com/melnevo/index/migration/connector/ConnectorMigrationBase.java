package com.melnevo.index.migration.connector;

import com.melnevo.core.migration.MigrationException;
import com.melnevo.index.migration.ConfigurationMigrationBase;

import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** Base class for migrations of the connectors of one type in a project configuration. */
public abstract class ConnectorMigrationBase extends ConfigurationMigrationBase {

	/** The tag name of connector elements. */
	private static final String CONNECTOR_ELEMENT_NAME = ConnectorConfiguration.class.getName();

	/** The tag name of the element that holds the connector type. */
	private static final String TYPE_ELEMENT_NAME = "type";

	/** The type of the connectors to migrate, e.g. "Git". */
	private final String connectorType;

	/** Constructor. */
	protected ConnectorMigrationBase(String connectorType) {
		// Must not be null, since migrate calls equals on it.
		this.connectorType = connectorType;
	}

	/** Returns the type of the connectors to migrate. */
	protected String getConnectorType() {
		return connectorType;
	}

	/** Migrates each connector of the type, in document order. */
	@Override
	public void migrate(Document document) throws MigrationException {
		// The tag name is the fully qualified class name of ConnectorConfiguration, and matching
		// elements are taken from anywhere in the document.
		for (Element connector : XMLUtils.elementNodes(document.getElementsByTagName(CONNECTOR_ELEMENT_NAME))) {
			// The type must match exactly and case-sensitively; calling equals on connectorType
			// means a null type content never matches.
			if (connectorType.equals(XMLUtils.getNamedChildContent(connector, TYPE_ELEMENT_NAME))) {
				migrate(document, connector);
			}
		}
	}

	/** Migrates one connector element of the type in place. */
	public abstract void migrate(Document document, Element connector) throws MigrationException;
}
