// Stand-in for the host engine's org.solmerio.engine.index.repository.RepositoryNeedsRescheduleException (not part of this program): only the members this program calls.
package org.solmerio.engine.index.repository;

import org.solmerio.engine.index.shared.RepositoryException;

/** Signals that a repository step can't run now and must be scheduled again later. */
public class RepositoryNeedsRescheduleException extends RepositoryException {

	private static final long serialVersionUID = 1L;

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
