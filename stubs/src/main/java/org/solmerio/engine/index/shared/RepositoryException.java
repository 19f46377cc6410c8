// Stand-in for the host engine's org.solmerio.engine.index.shared.RepositoryException (not part of this program): only the members this program calls.
package org.solmerio.engine.index.shared;

import org.solmerio.engine.core.core.SolmeRioException;

/** Signals a failure while accessing a repository. */
public class RepositoryException extends SolmeRioException {

	private static final long serialVersionUID = 1L;

	/** Creates the exception with a message. */
	public RepositoryException(String message) {
		super(message);
	}

	/** Creates the exception with a message and a cause. */
	public RepositoryException(String message, Throwable cause) {
		super(message, cause);
	}

	/** Creates the exception with a cause. */
	public RepositoryException(Throwable cause) {
		super(cause);
	}
}
