package com.melnevo.index.migration;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.model.EIssueTracker;
import org.solmerio.engine.index.configuration.model.ERequirementsManagementTool;

/**
 * Gives each issue tracker and requirements management tool connector, of which a project may have several, an
 * identifier: the n-th connector of each kind gets "issues&lt;n&gt;" or "requirements&lt;n&gt;", so the first one keeps
 * the identifier that connectors without one had so far. Connectors that have an identifier keep it.
 */
public class ProjectVersion25ConnectorIdentifierMigration {

	/** The option of the identifier of issue tracker connectors. */
	private static final String ISSUE_CONNECTOR_IDENTIFIER = "Issue Connector identifier";

	/** The option of the identifier of requirements management tool connectors. */
	private static final String REQUIREMENTS_CONNECTOR_IDENTIFIER = "Requirements Connector identifier";

	/** Returns the project configuration json after migration. */
	public static String migrate(String json) throws JsonSerializationException {
		ProjectConfigurationHolder projectConfigurationHolder = JsonUtils.deserializeFromJson(json,
				ProjectConfigurationHolder.class);
		// Connector types are stored as readable names, so both sets hold readable names.
		Set<String> issueTrackers = Arrays.stream(EIssueTracker.values()).map(EIssueTracker::getReadableName)
				.collect(Collectors.toSet());
		Set<String> requirementsTools = Arrays.stream(ERequirementsManagementTool.values())
				.map(ERequirementsManagementTool::getReadableName).collect(Collectors.toSet());
		// The counters number connectors by position within their kind, starting at 1.
		int issueConnectors = 0;
		int requirementsConnectors = 0;
		for (ConnectorConfiguration connector : projectConfigurationHolder.connectors) {
			// a type named like both kinds (e.g. "Jira") counts as issue tracker
			if (issueTrackers.contains(connector.getType())) {
				// The counter also advances for connectors that keep an existing identifier, so
				// the second issue tracker gets "issues2" even if the first already had one.
				issueConnectors++;
				setIfAbsent(connector, ISSUE_CONNECTOR_IDENTIFIER, "issues" + issueConnectors);
			} else if (requirementsTools.contains(connector.getType())) {
				requirementsConnectors++;
				setIfAbsent(connector, REQUIREMENTS_CONNECTOR_IDENTIFIER, "requirements" + requirementsConnectors);
			}
		}
		// Properties other than the connectors are written back unchanged through the holder.
		return JsonUtils.serializeToJSON(projectConfigurationHolder);
	}

	/** Sets the option to the value if it has none. */
	private static void setIfAbsent(ConnectorConfiguration connector, String optionName, String value) {
		if (connector.getOptionValue(optionName) == null) {
			connector.setOptionValue(optionName, value);
		}
	}
}
