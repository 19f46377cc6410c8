/*
 * Gives the Jira synchronizer base its two read-write indexes and the factory that turns a
 * deserialized Jira issue into a MelnevoIssue. createIssue hands off to the static
 * createMelnevoIssue, which first lets JiraJsonIssue.addAdditionalFields fill two empty lists with
 * extra field names and values, using the issue's fields and the given custom fields, then builds
 * the issue from its key, connector ID, URL, fields and those lists.
 */
package com.melnevo.index.issues.jira;

import com.melnevo.index.issues.IssueIndex;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.issue.IssueHistoryIndex;
import org.solmerio.engine.index.shared.MelnevoIssue;

/**
 * Synchronizer for Jira connector.
 */
public class JiraIssueSynchronizer extends JiraSynchronizerBase<MelnevoIssue> {

	/** The issue index. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private IssueIndex issueIndex;

	/** The issue history index. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private IssueHistoryIndex issueHistoryIndex;


	@Override
	public IssueHistoryIndex getIssueHistoryIndex() {
		return issueHistoryIndex;
	}

	@Override
	public IssueIndex getIssueIndex() {
		return issueIndex;
	}

	@Override
	protected MelnevoIssue createIssue(
			JiraJsonIssue jiraIssue, String url,
			List<String> customFieldNames, List<String> customFieldValues, Map<String, String> typeAbbreviation) {
		// The connector ID is taken from getConnectorId() rather than from a parameter, so each
		// issue built here carries this synchronizer's connector ID.
		return JiraIssueSynchronizer.createMelnevoIssue(jiraIssue, getConnectorId(), url, customFieldNames,
				customFieldValues);
	}

	public static MelnevoIssue createMelnevoIssue(
			JiraJsonIssue jiraIssue, String connectorId, String url, List<String> customFieldNames, List<String> customFieldValues) {
		List<String> additionalFieldNames = new ArrayList<>();
		List<String> additionalFieldValues = new ArrayList<>();

		JiraJsonIssue.addAdditionalFields(jiraIssue.fields, jiraIssue.key, customFieldNames, customFieldValues,
				additionalFieldNames, additionalFieldValues);

		return JiraJsonIssue.createMelnevoIssue(jiraIssue.key, connectorId, url, jiraIssue.fields, additionalFieldNames,
				additionalFieldValues);
	}

}
