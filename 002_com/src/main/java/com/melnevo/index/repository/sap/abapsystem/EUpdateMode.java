package com.melnevo.index.repository.sap.abapsystem;

/** The kinds of updates of the ABAP code fetched from an SAP system. */
public enum EUpdateMode {

	/** The first export into a new repository. */
	INITIAL,

	/** An export of the changes since the previous export. */
	INCREMENT,

	/** An export of all code. */
	FULL,

	/** A full export after a failed update, to bring the repository back to the system's state. */
	RECOVERY
}
