package com.melnevo.index.report.parser;

/** The XML elements of SPCop reports that are read (named as in the report). */
public enum ESPCopElement {

	/** A group of checks (visitors). */
	VisitorGroup,

	/** A notification (finding) of a check. */
	Notification,

	/** The location of the notification in the SharePoint hive. */
	HiveLocation,

	/** The location of the notification relative to the WSP package. */
	WSPRelativeLocation,

	/** The message of the notification. */
	Message,

	/** The line of the notification. */
	LineNumber
}
