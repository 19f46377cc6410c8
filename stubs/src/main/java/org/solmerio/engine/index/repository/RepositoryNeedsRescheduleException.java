// Stand-in for the host engine's org.solmerio.engine.index.repository.RepositoryNeedsRescheduleException (not part of this program): only the members this program calls.
package org.solmerio.engine.index.repository;

/** Stand-in for the engine's RepositoryNeedsRescheduleException. */
public class RepositoryNeedsRescheduleException extends Exception {

	/** Creates the exception with a message. */
	public RepositoryNeedsRescheduleException(String message) {
		super(message);
	}

	/** Creates the exception with a message and a cause. */
	public RepositoryNeedsRescheduleException(String message, Throwable cause) {
		super(message, cause);
	}

	/** Creates the exception with a cause. */
	public RepositoryNeedsRescheduleException(Throwable cause) {
		super(cause);
	}
}
