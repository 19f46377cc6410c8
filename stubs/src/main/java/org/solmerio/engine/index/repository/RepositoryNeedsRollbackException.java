// Stand-in for the host engine's org.solmerio.engine.index.repository.RepositoryNeedsRollbackException (not part of this program): only the members this program calls.
package org.solmerio.engine.index.repository;

/** Stand-in for the engine's RepositoryNeedsRollbackException. */
public class RepositoryNeedsRollbackException extends Exception {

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
