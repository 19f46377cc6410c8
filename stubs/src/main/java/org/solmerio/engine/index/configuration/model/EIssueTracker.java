// Stand-in for the host engine's org.solmerio.engine.index.configuration.model.EIssueTracker (not part of this program): only the members this program calls.
package org.solmerio.engine.index.configuration.model;

/** Stand-in for the engine's EIssueTracker. */
public enum EIssueTracker {

	/** Commit message. */
	COMMIT_MESSAGE,

	/** Github. */
	GITHUB,

	/** Github app based. */
	GITHUB_APP_BASED,

	/** Jira. */
	JIRA,

	/** Rtc. */
	RTC,

	/** Tfs. */
	TFS;
}
