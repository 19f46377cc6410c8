/*
 * Turns Jira JSON issues into Melnevo issues for the synchronizer base and exposes the issue and
 * issue-history indexes, both declared with read-write access. createIssue ignores the type
 * abbreviation map and delegates to the static createMelnevoIssue. That method derives additional
 * field names and values from the issue's fields plus the custom field lists, then builds the
 * issue from key, connector id, url and those additional fields.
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
 * JiraSynchronizerBase implementation that extracts jira issues into the
 * melnevo issue format.
 */
public class JiraIssueSynchronizer extends JiraSynchronizerBase<MelnevoIssue> {

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private IssueIndex issueIndex;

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

	/** {@inheritDoc} */
	@Override
	protected MelnevoIssue createIssue(JiraJsonIssue jiraIssue, String url, ArrayList<String> customFieldNames,
			ArrayList<String> customFieldValues, Map<String, String> typeAbbreviation) {
		// The type abbreviation map is not used for Melnevo issues; only the connector id
		// distinguishes them.
		return createMelnevoIssue(jiraIssue, getConnectorId(), url, customFieldNames, customFieldValues);
	}

	public static MelnevoIssue createMelnevoIssue(JiraJsonIssue jiraIssue, String connectorId, String url,
			List<String> customFieldNames, List<String> customFieldValues) {

		// Both lists start empty and go to addAdditionalFields beside the custom field lists, so
		// the two must be created before that call.
		List<String> additionalFieldNames = new ArrayList<>();
		List<String> additionalFieldValues = new ArrayList<>();
		JiraJsonIssue.addAdditionalFields(jiraIssue.fields, jiraIssue.key, customFieldNames, customFieldValues,
				additionalFieldNames, additionalFieldValues);

		// The same lists, after addAdditionalFields has had them, are handed on here together with
		// the raw fields.
		return JiraJsonIssue.createMelnevoIssue(jiraIssue.key, connectorId, url, jiraIssue.fields,
				additionalFieldNames, additionalFieldValues);
	}

}
