/*
 * Adapts the shared Jira synchronization to requirements. It gives the base class the current and
 * history requirement indexes to work on, and it converts each fetched Jira issue into a
 * Requirement.
 */
package com.melnevo.index.requirements_tracing.triggers;

import com.melnevo.index.issues.IssueIndexBase;
import com.melnevo.index.issues.jira.JiraIssueSynchronizer;
import com.melnevo.index.issues.jira.JiraJsonIssue;
import com.melnevo.index.issues.jira.JiraSynchronizerBase;
import com.melnevo.index.requirements_tracing.index.RequirementsHistoryIndex;
import com.melnevo.index.requirements_tracing.index.RequirementsIndex;
import com.melnevo.index.requirements_tracing.model.Requirement;

import java.util.ArrayList;
import java.util.Collections;

import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.issue.IssueHistoryIndexBase;

/**
 * Both indexes are declared READ_WRITE, so this step is granted write access to the current
 * requirements and to their history.
 */
public class JiraRequirementsSynchronizer extends JiraSynchronizerBase<Requirement> {

	/** The {@link RequirementsIndex}. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	protected RequirementsIndex requirementsIndex;

	/** The {@link RequirementsHistoryIndex}. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	protected RequirementsHistoryIndex requirementsHistoryIndex;

	@Override
	protected IssueIndexBase<Requirement> getIssueIndex() {
		return requirementsIndex;
	}

	@Override
	protected IssueHistoryIndexBase<Requirement> getIssueHistoryIndex() {
		return requirementsHistoryIndex;
	}

	/**
	 * Builds the generic issue from the Jira JSON, URL, custom field names and custom field
	 * values, then wraps it in a Requirement. The four extra lists are always empty, so
	 * requirements synced from Jira carry none of that additional data.
	 */
	@Override
	protected Requirement createIssue(JiraJsonIssue jiraIssue, String url,
			ArrayList<String> customFieldNames, ArrayList<String> customFieldValues) {
		return new Requirement(JiraIssueSynchronizer.createMelnevoIssue(jiraIssue, url, customFieldNames, customFieldValues), Collections.emptyList(), Collections.emptyList(), Collections.emptyList(), Collections.emptyList());
	}

}
