package com.melnevo.index.findings;

/** The elements of a report in checkstyle XML format (names as in the XML). */
public enum ECheckstyleReportElements {

	/** A checked file. */
	file,

	/** A finding in a file. */
	error
}
