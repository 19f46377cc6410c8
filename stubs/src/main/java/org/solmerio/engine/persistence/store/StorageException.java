// Stand-in for the host engine's org.solmerio.engine.persistence.store.StorageException (not part of this program): only the members this program calls.
package org.solmerio.engine.persistence.store;

import org.solmerio.engine.core.core.SolmeRioException;

/** Signals a failure of the storage. */
public class StorageException extends SolmeRioException {

	private static final long serialVersionUID = 1L;

	/** Creates the exception with a message. */
	public StorageException(String message) {
		super(message);
	}

	/** Creates the exception with a message and a cause. */
	public StorageException(String message, Throwable cause) {
		super(message, cause);
	}

	/** Creates the exception with a cause. */
	public StorageException(Throwable cause) {
		super(cause);
	}
}
