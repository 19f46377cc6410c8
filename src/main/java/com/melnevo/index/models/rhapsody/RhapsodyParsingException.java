package com.melnevo.index.models.rhapsody;

/** Thrown if a Rhapsody model file cannot be read (it is no Rhapsody archive, or its structure is broken). */
public class RhapsodyParsingException extends Exception {

	/**
	 * Fixed so that serialized instances stay readable after the class changes.
	 */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public RhapsodyParsingException(String message) {
		super(message);
	}
}
