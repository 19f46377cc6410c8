// Stand-in for the host engine's org.solmerio.engine.index.issue.StoredQueryDescriptor (not part of this program): only the members this program calls.
package org.solmerio.engine.index.issue;

import java.io.Serializable;

/** A query stored under a name (the key in its index), e.g. to define a metric over the objects it selects. */
public class StoredQueryDescriptor implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The query. */
	private final String query;

	/** Constructor. */
	public StoredQueryDescriptor(String query) {
		this.query = query;
	}

	/** Returns the query. */
	public String getQuery() {
		return query;
	}
}
