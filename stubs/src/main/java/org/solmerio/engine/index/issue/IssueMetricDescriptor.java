// Stand-in for the host engine's org.solmerio.engine.index.issue.IssueMetricDescriptor (not part of this program): only the members this program calls.
package org.solmerio.engine.index.issue;

import java.io.Serializable;

/** Describes a metric computed over issues: the query that selects the issues, stored per metric name. */
public class IssueMetricDescriptor implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The query that selects the issues. */
	private final String query;

	/** Constructor. */
	public IssueMetricDescriptor(String query) {
		this.query = query;
	}

	/** Returns the query that selects the issues. */
	public String getQuery() {
		return query;
	}
}
