package com.melnevo.index.repository.sap.abapsystem;

/** The kinds of updates of the ABAP code fetched from an SAP system. */
public enum EUpdateMode {

	/** The first export into a new repository. */
	INITIAL(true),

	/** An export of the changes since the previous export. */
	INCREMENT(false),

	/** An export of all code. */
	FULL(true),

	/** A full export after a failed update, to bring the repository back to the system's state. */
	RECOVERY(true);

	/** Whether exports of this kind are archived even if they changed nothing (complete snapshots are kept). */
	public final boolean archiveUnmodifiedExports;

	/**
	 * Only INCREMENT passes false, so it is the one kind whose exports are not archived when they
	 * changed nothing.
	 */
	EUpdateMode(boolean archiveUnmodifiedExports) {
		this.archiveUnmodifiedExports = archiveUnmodifiedExports;
	}
}
