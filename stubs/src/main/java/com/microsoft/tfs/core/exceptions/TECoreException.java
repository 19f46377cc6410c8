// Stand-in for the vendor library TFS SDK for Java's com.microsoft.tfs.core.exceptions.TECoreException (not served by any registry): only the members this program calls.
package com.microsoft.tfs.core.exceptions;

/** A failure reported by the TFS SDK. */
public class TECoreException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/** Creates the exception with a message. */
	public TECoreException(String message) {
		super(message);
	}

	/** Creates the exception with a message and its cause. */
	public TECoreException(String message, Throwable cause) {
		super(message, cause);
	}
}
