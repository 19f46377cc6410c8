// Stand-in for the host engine's org.solmerio.engine.index.issue.IssueHistoryIndexBase (not part of this program): only the members this program calls.
package org.solmerio.engine.index.issue;

import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.keyed.IKeyedObjectDescriber;
import org.solmerio.engine.persistence.index.keyed.KeyedObjectIndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Base class of the indexes keeping the history of issues.
 *
 * @param <T>
 *            the type of the issues.
 */
public abstract class IssueHistoryIndexBase<T extends MelnevoIssue> extends KeyedObjectIndexBase<T>
		implements IProjectIndex {

	/** Creates the index on the store. */
	protected IssueHistoryIndexBase(IStore store, IKeyedObjectDescriber<T> describer) {
		super(store, describer);
	}

	/** Returns the issue with the id (by its internal id), or {@code null}. */
	public T getById(MelnevoIssue.MelnevoIssueId id) throws StorageException {
		return getById(id.getInternalId());
	}
}
