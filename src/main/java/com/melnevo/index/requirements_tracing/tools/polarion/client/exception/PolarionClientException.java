/*
 * Checked exception with a message and optional cause; the Polarion validator throws it for an
 * unknown project or unmatched documents.
 */
package com.melnevo.index.requirements_tracing.tools.polarion.client.exception;

public class PolarionClientException extends Exception {

	/**
	 * Serialization ID
	 */
	private static final long serialVersionUID = 1L;

	public PolarionClientException(String message) {
		super(message);
	}

	public PolarionClientException(String message, Throwable cause) {
		super(message, cause);
	}

}
