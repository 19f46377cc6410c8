/*
 * Checked exception with a message and optional cause, propagated by the Polarion validator and
 * importer or wrapped by them.
 */
package com.melnevo.index.requirements_tracing.tools.polarion.client.exception;

public class PolarionServerException extends Exception {

	private static final long serialVersionUID = 1L;

	public PolarionServerException(String message) {
		super(message);
	}

	public PolarionServerException(String message, Throwable cause) {
		super(message, cause);
	}

}
