package com.melnevo.index.findings;

/** The attributes of a report in checkstyle XML format (names as in the XML). */
public enum ECheckstyleReportAttributes {

	/** The name (path) of a file. */
	name,

	/** The line of a finding. */
	line,

	/** The message of a finding. */
	message
}
