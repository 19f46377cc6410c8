package com.melnevo.index.upload.cppcheck.data;

/**
 * The severities of Cppcheck errors, from the most to the least severe. The constants are written as the report writes
 * the {@code severity} attribute.
 */
public enum ECppcheckSeverity {

	/** A bug. */
	error,

	/** A possible bug. */
	warning,

	/** Stylistic issue. */
	style,

	/** Performance issue. */
	performance,

	/** Portability issue. */
	portability,

	/** Information message. */
	information,

	/** Debug message. */
	debug,

	/** No severity. */
	none
}
