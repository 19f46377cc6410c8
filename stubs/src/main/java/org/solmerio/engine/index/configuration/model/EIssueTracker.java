// Stand-in for the host engine's org.solmerio.engine.index.configuration.model.EIssueTracker (not part of this program): only the members this program calls.
package org.solmerio.engine.index.configuration.model;

/** The kinds of issue trackers a project can connect to. */
public enum EIssueTracker implements IConnectorEnum<EIssueTracker> {

	/** Commit Message Issues. */
	COMMIT_MESSAGE("Commit Message Issues"),

	/** GitHub Issues. */
	GITHUB("GitHub Issues"),

	/** GitHub App Issues. */
	GITHUB_APP_BASED("GitHub App Issues"),

	/** Jira. */
	JIRA("Jira"),

	/** IBM RTC. */
	RTC("IBM RTC"),

	/** Azure DevOps Work Items. */
	TFS("Azure DevOps Work Items");

	/** The name shown to users, also the type name in connector configurations. */
	private final String readableName;

	EIssueTracker(String readableName) {
		this.readableName = readableName;
	}

	@Override
	public String getReadableName() {
		return readableName;
	}
}
