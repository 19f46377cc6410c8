// Stand-in for the host engine's org.solmerio.engine.index.repository.RepositoryNeedsRollbackException (not part of this program): only the members this program calls.
package org.solmerio.engine.index.repository;

import java.util.HashMap;
import java.util.Map;

import org.solmerio.engine.index.shared.RepositoryException;

/** Stand-in for the engine's RepositoryNeedsRollbackException. */
public class RepositoryNeedsRollbackException extends RepositoryException {

	/** The timestamps per branch to roll back to (the last commit to keep), if known. */
	private final Map<String, Long> rollbackTimestampByBranch = new HashMap<>();

	/** Creates the exception with the reason and the timestamps per branch to roll back to. */
	public RepositoryNeedsRollbackException(String message, Map<String, Long> rollbackTimestampByBranch) {
		super(message);
		this.rollbackTimestampByBranch.putAll(rollbackTimestampByBranch);
	}

	/** Returns the timestamps per branch to roll back to. */
	public Map<String, Long> getRollbackTimestampByBranch() {
		return rollbackTimestampByBranch;
	}


	/** Creates the exception with a message. */
	public RepositoryNeedsRollbackException(String message) {
		super(message);
	}

	/** Creates the exception with a message and a cause. */
	public RepositoryNeedsRollbackException(String message, Throwable cause) {
		super(message, cause);
	}

	/** Creates the exception with a cause. */
	public RepositoryNeedsRollbackException(Throwable cause) {
		super(cause);
	}
}
