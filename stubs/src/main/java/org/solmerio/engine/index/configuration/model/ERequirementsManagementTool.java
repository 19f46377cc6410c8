// Stand-in for the host engine's org.solmerio.engine.index.configuration.model.ERequirementsManagementTool (not part of this program): only the members this program calls.
package org.solmerio.engine.index.configuration.model;

/** The requirements management tools a project can connect to. */
public enum ERequirementsManagementTool implements IConnectorEnum<ERequirementsManagementTool> {

	/** Azure DevOps work items. */
	AZURE_DEVOPS("Azure DevOps"),

	/** Jira issues. */
	JIRA("Jira"),

	/** Polarion work items. */
	POLARION("Polarion"),

	/** IBM RTC work items. */
	RTC("RTC");

	/** The name shown to users. */
	private final String readableName;

	ERequirementsManagementTool(String readableName) {
		this.readableName = readableName;
	}

	@Override
	public String getReadableName() {
		return readableName;
	}
}
