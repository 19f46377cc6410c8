// Stand-in for the host engine's org.solmerio.engine.index.configuration.model.jira_connector.EJiraIssueUpdateCategory (not part of this program): only the members this program calls.
package org.solmerio.engine.index.configuration.model.jira_connector;

/** Stand-in for the engine's EJiraIssueUpdateCategory. */
public enum EJiraIssueUpdateCategory {

	/** Findings balance. */
	FINDINGS_BALANCE,

	/** Tga coverage. */
	TGA_COVERAGE;
}
