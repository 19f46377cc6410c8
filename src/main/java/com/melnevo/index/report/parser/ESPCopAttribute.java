package com.melnevo.index.report.parser;

/** The XML attributes of SPCop reports that are read (named as in the report). */
public enum ESPCopAttribute {

	/** The name of a visitor group or check. */
	Name,

	/** The severity of a check. */
	Severity,

	/** The id of a check. */
	CheckID
}
