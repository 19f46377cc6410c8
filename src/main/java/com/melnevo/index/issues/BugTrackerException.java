package com.melnevo.index.issues;

/** Signals a failure while accessing or reading a bug tracker. */
public class BugTrackerException extends Exception {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public BugTrackerException(String message) {
		// Tracker failures of this type are logged by the synchronizer step, not rethrown.
		super(message);
	}

	/** Constructor. */
	public BugTrackerException(String message, Throwable cause) {
		super(message, cause);
	}
}
