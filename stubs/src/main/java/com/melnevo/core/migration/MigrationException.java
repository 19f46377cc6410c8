// Stand-in for the host engine's com.melnevo.core.migration.MigrationException (not part of this program): only the members this program calls.
package com.melnevo.core.migration;

/** Signals a failed migration. */
public class MigrationException extends Exception {

	private static final long serialVersionUID = 1L;

	/** Creates the exception with a message. */
	public MigrationException(String message) {
		super(message);
	}

	/** Creates the exception with a message and a cause. */
	public MigrationException(String message, Throwable cause) {
		super(message, cause);
	}

	/** Creates the exception with a cause. */
	public MigrationException(Throwable cause) {
		super(cause);
	}
}
