// Stand-in for the host engine's org.solmerio.engine.index.configuration.model.jira_connector.JiraIssueUpdateConfiguration (not part of this program): only the members this program calls.
package org.solmerio.engine.index.configuration.model.jira_connector;

import java.io.Serializable;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

/**
 * Which information is written back to Jira issues (categories) and into which Jira fields (destinations). Both
 * empty means nothing is written back.
 */
public class JiraIssueUpdateConfiguration implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The categories of information written back. */
	private final Set<EJiraIssueUpdateCategory> categories = EnumSet.noneOf(EJiraIssueUpdateCategory.class);

	/** The names of the Jira fields written to. */
	private final Set<String> destinations = new HashSet<>();

	/** Returns the categories of information written back (changeable). */
	public Set<EJiraIssueUpdateCategory> getCategories() {
		return categories;
	}

	/** Returns the names of the Jira fields written to (changeable). */
	public Set<String> getDestinations() {
		return destinations;
	}
}
