package com.melnevo.index.migration;

import java.util.Set;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.model.ERequirementsManagementTool;

/**
 * Converts the option {@code Document (module) name(s)} to {@code Document (module) ID(s)} for all Polarion
 * configurations. All values of the old option are copied as is to the new option's value. The old option is removed.
 */
public class ProjectVersion28PolarionDocumentNameDocumentIdMigration {

	private static final String OLD_CONFIGURATION_OPTION = "Document (module) name(s)";
	private static final String NEW_CONFIGURATION_OPTION = "Document (module) ID(s)";

	/**
	 * Deserializes the whole project, rewrites Polarion connectors in place and serializes it
	 * back, so connectors of other types pass through unchanged.
	 */
	public static String migrate(String projectJson) throws JsonSerializationException {
		ProjectConfigurationHolder projectConfig = JsonUtils.deserializeFromJson(projectJson,
				ProjectConfigurationHolder.class);

		for (ConnectorConfiguration connectorConfiguration : projectConfig.connectors) {
			// Connector types are compared by readable name, since the JSON stores the type as
			// that display string.
			if (ERequirementsManagementTool.POLARION.getReadableName().equals(connectorConfiguration.getType())) {
				migratePolarionConnectorConfiguration(connectorConfiguration);
			}
		}

		return JsonUtils.serializeToJSON(projectConfig);
	}

	private static void migratePolarionConnectorConfiguration(ConnectorConfiguration connectorConfiguration) {
		String oldValue = connectorConfiguration.getOptionValue(OLD_CONFIGURATION_OPTION);
		// Connectors without the old option are left untouched, so running the migration twice
		// changes nothing.
		if (oldValue != null) {
			connectorConfiguration.setOptionValue(NEW_CONFIGURATION_OPTION, oldValue);
			// The new option is set before the old one is removed; an existing new-option value is
			// overwritten by the old value.
			connectorConfiguration.removeOptions(Set.of(OLD_CONFIGURATION_OPTION));
		}
	}
}
