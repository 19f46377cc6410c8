package com.melnevo.index.report.parser;

/** Signals that a report could not be parsed. */
public class ReportParserException extends Exception {

	/**
	 * Exceptions are serializable, and a fixed id keeps the serialized form stable.
	 */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public ReportParserException(String message) {
		super(message);
	}

	/** Constructor. */
	public ReportParserException(String message, Throwable cause) {
		super(message, cause);
	}

	/** Constructor. */
	public ReportParserException(Throwable cause) {
		super(cause);
	}
}
