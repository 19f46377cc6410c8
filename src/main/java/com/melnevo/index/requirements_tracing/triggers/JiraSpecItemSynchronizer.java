/*
 * Turns Jira issues into spec items for the shared Jira synchronization base. It gives the base
 * the spec item index and its history index to write to, and converts each fetched Jira issue into
 * a SpecItem tagged with its type and that type's abbreviation. The abbreviation comes from a map
 * the caller supplies, keyed by the value of the issue's "Type" field.
 */
package com.melnevo.index.requirements_tracing.triggers;

import com.melnevo.index.issues.IssueIndexBase;
import com.melnevo.index.issues.jira.JiraIssueSynchronizer;
import com.melnevo.index.issues.jira.JiraJsonIssue;
import com.melnevo.index.issues.jira.JiraSynchronizerBase;
import com.melnevo.index.requirements_tracing.index.SpecItemHistoryIndex;
import com.melnevo.index.requirements_tracing.index.SpecItemIndex;
import com.melnevo.index.requirements_tracing.model.SpecItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.issue.IssueHistoryIndexBase;
import org.solmerio.engine.index.shared.MelnevoIssue;

/**
 * Jira synchronizer for specitems.
 */
public class JiraSpecItemSynchronizer extends JiraSynchronizerBase<SpecItem> {

    /** Index with the latest versions of all specitems */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	protected SpecItemIndex specItemIndex;

    /** Index storing the change histories of all specitems */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	protected SpecItemHistoryIndex specItemHistoryIndex;

	@Override
	protected IssueIndexBase<SpecItem> getIssueIndex() {
		return specItemIndex;
	}

	@Override
	protected IssueHistoryIndexBase<SpecItem> getIssueHistoryIndex() {
		return specItemHistoryIndex;
	}

	@Override
	protected SpecItem createIssue(JiraJsonIssue jiraIssue, String url, ArrayList<String> customFieldNames, ArrayList<String> customFieldValues, Map<String, String> typeToAbbreviation) {
		MelnevoIssue issue = JiraIssueSynchronizer.createMelnevoIssue(jiraIssue, connectorId, url, customFieldNames, customFieldValues);
		// When the issue has no "Type" additional field, both type and abbreviation stay as empty
		// strings rather than null.
		String type = "";
		String typeAbbreviation = "";
		if (issue.getAdditionalFieldValue("Type") != null) {
			type = issue.getAdditionalFieldValue("Type");
			// Returns null if the map has no entry for this type, so the abbreviation can be null
			// even though type is set.
			typeAbbreviation = typeToAbbreviation.get(type);
		}
		// The four list arguments start empty; only the type and abbreviation come from the lookup
		// above.
		return new SpecItem(JiraIssueSynchronizer.createMelnevoIssue(jiraIssue, connectorId, url, customFieldNames, customFieldValues), Collections.emptyList(), Collections.emptyList(), Collections.emptyList(), Collections.emptyList(), type, typeAbbreviation);
	}
}
