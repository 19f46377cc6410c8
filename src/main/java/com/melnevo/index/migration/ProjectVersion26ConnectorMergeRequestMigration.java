/*
 * Rewrites a project configuration JSON so that connectors of known repository connector types
 * move from the older voting and line-comment switches to per-feature merge request options.
 * migrate deserializes the JSON, passes each connector through migrateConnectorConfiguration, and
 * serializes the result. Connectors whose type is not a known repository connector are returned
 * untouched. The three dependent-option moves must run before migrateFindingsOptions. They read
 * "Enable Voting" and "Enable Detailed Line Comments" as reference options, and
 * migrateFindingsOptions deletes both.
 */
package com.melnevo.index.migration;

import java.util.Collections;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;

public class ProjectVersion26ConnectorMergeRequestMigration {

	/**
	 * Returns the project configuration json after migration.
	 */
	public static String migrate(String json) throws JsonSerializationException {
		ProjectConfigurationHolder projectConfigurationHolder = JsonUtils.deserializeFromJson(
				json,
				ProjectConfigurationHolder.class
		);

		// replaceAll keeps each connector at its position; migrateConnectorConfiguration mutates
		// and returns the same object it was given.
		projectConfigurationHolder.connectors.replaceAll(ProjectVersion26ConnectorMergeRequestMigration::migrateConnectorConfiguration);
		return JsonUtils.serializeToJSON(projectConfigurationHolder);
	}

	private static ConnectorConfiguration migrateConnectorConfiguration(ConnectorConfiguration connectorConfiguration) {
		if (ERepositoryConnector.findByReadableName(connectorConfiguration.getType()) != null) {
			migrateOptionDependingOnOtherOption(
					connectorConfiguration,
					"Enable Test Gap Badge for votes",
					"Enable Test Gap integration for merge requests",
					"Enable Voting"
			);
			migrateOptionDependingOnOtherOption(
					connectorConfiguration,
					"Enable Commit Alerts for votes",
					"Enable Commit Alerts for merge requests",
					"Enable Detailed Line Comments"
			);
			migrateOptionDependingOnOtherOption(
					connectorConfiguration,
					"Enable Commit Alerts Comments",
					"Enable Commit Alerts for merge requests",
					"Enable Detailed Line Comments"
			);
			migrateFindingsOptions(connectorConfiguration);
		}

		return connectorConfiguration;
	}

	private static void migrateFindingsOptions(ConnectorConfiguration connectorConfiguration) {
		// Both values are read before removal so they can still be copied into the new findings
		// options below.
		String enableVoting = connectorConfiguration.getOptionValue("Enable Voting");
		if (enableVoting != null) {
			connectorConfiguration.removeOptions(Collections.singleton("Enable Voting"));
		}

		String enableDetailedLineComments = connectorConfiguration.getOptionValue("Enable Detailed Line Comments");
		if (enableDetailedLineComments != null) {
			connectorConfiguration.removeOptions(Collections.singleton("Enable Detailed Line Comments"));
		}

		// Remove duplicate option in new version for findings
		String enableFindingsBadge = connectorConfiguration.getOptionValue("Enable Findings Badge for votes");
		if (enableFindingsBadge != null) {
			connectorConfiguration.removeOptions(Collections.singleton("Enable Findings Badge for votes"));
		}

		// If both old switches were absent, no findings option is written. Example: voting "false"
		// and line comments absent give integration "false" and no per-feature options. Voting
		// "true" and line comments "false" give integration "true", Voting for Findings "true" and
		// Detailed Line Comments for Findings "false".
		if (enableVoting != null || enableDetailedLineComments != null) {
			if (!Boolean.parseBoolean(enableVoting) && !Boolean.parseBoolean(enableDetailedLineComments)) {
				connectorConfiguration.setOptionValue(
						"Enable Findings integration for merge requests",
						Boolean.toString(false)
				);
			} else {
				connectorConfiguration.setOptionValue("Enable Findings integration for merge requests", Boolean.toString(true));
				connectorConfiguration.setOptionValue("Enable Voting for Findings", enableVoting);
				connectorConfiguration.setOptionValue("Enable Detailed Line Comments for Findings", enableDetailedLineComments);
			}
		}
	}

	/**
	 * Moves oldOptionName to newOptionName only while the reference option parses as true. Otherwise
	 * the new option is set to false when the reference option is present and false. If neither
	 * applies, the new option is not set.
	 */
	private static void migrateOptionDependingOnOtherOption(
			ConnectorConfiguration connectorConfiguration, String oldOptionName, String newOptionName, String referenceOptionName
	) {
		String oldOptionValue = connectorConfiguration.getOptionValue(oldOptionName);
		if (oldOptionValue != null) {
			connectorConfiguration.removeOptions(Collections.singleton(oldOptionName));
		}

		String enableVoting = connectorConfiguration.getOptionValue(referenceOptionName);

		// Boolean.parseBoolean ignores case, so reference "TRUE" with old value "false" writes
		// "false" to the new option. A reference of "false" writes "false" whatever the old value
		// was. An absent reference leaves the old option removed and the new one unset.
		if (oldOptionValue != null && enableVoting != null && Boolean.parseBoolean(enableVoting)) {
			connectorConfiguration.setOptionValue(newOptionName, oldOptionValue);
		} else {
			// Disable the new option if the reference option was disabled
			String referenceOptionValue = connectorConfiguration.getOptionValue(referenceOptionName);
			if (referenceOptionValue != null && !Boolean.parseBoolean(referenceOptionValue)) {
				connectorConfiguration.setOptionValue(newOptionName, Boolean.toString(false));
			}
		}
	}
}
