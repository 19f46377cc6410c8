package com.melnevo.index.gitbridge;

/** Signals that importing exported code into a Git repository failed. */
public class GitBridgeException extends Exception {

	/**
	 * The class has no state of its own, so the serialization version stays fixed.
	 */
	private static final long serialVersionUID = 1L;

	public GitBridgeException(String message) {
		super(message);
	}

	public GitBridgeException(Throwable cause) {
		super(cause);
	}

	public GitBridgeException(String message, Throwable cause) {
		super(message, cause);
	}
}
