package com.melnevo.index.repository.sap.abapsystem.rfc;

import org.solmerio.engine.index.shared.RepositoryException;

/**
 * Signals an error with the communication with the SAP system.
 */
public class SapSystemCommunicationException extends RepositoryException {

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
