package com.melnevo.index.repository.sap.abapsystem.rfc;

/**
 * Signals an error with the communication with the SAP system.
 */
public class SapSystemCommunicationException extends Exception {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public SapSystemCommunicationException(Throwable cause) {
		super(cause);
	}

	/** Constructor. */
	public SapSystemCommunicationException(String message) {
		super(message);
	}

	/** Constructor. */
	public SapSystemCommunicationException(String message, Throwable cause) {
		super(message, cause);
	}
}
