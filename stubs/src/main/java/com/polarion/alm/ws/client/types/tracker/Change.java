// Stand-in for the Polarion web service client's com.polarion.alm.ws.client.types.tracker.Change (vendor library, not served by a registry): only the members this program calls.
package com.polarion.alm.ws.client.types.tracker;

import java.util.Calendar;

/** A change of a work item in a revision. */
public class Change implements java.io.Serializable {

	/**
	 * Compared by identity here, since there is no equals or hashCode; Axis-generated beans
	 * compare fields.
	 */
	private static final long serialVersionUID = 1L;

	/** The revision. */
	private String revision;

	/** The date. */
	private Calendar date;

	/** The creation. */
	private boolean creation;

	/** The diffs. */
	private FieldDiff[] diffs;

	/** Returns the revision. */
	public String getRevision() {
		return revision;
	}

	/** Sets the revision. */
	public void setRevision(String revision) {
		this.revision = revision;
	}

	/** Returns the date. */
	public Calendar getDate() {
		return date;
	}

	/** Sets the date. */
	public void setDate(Calendar date) {
		this.date = date;
	}

	/** Returns the creation. */
	public boolean isCreation() {
		return creation;
	}

	/** Sets the creation. */
	public void setCreation(boolean creation) {
		this.creation = creation;
	}

	/** Returns the diffs. */
	public FieldDiff[] getDiffs() {
		return diffs;
	}

	/** Sets the diffs. */
	public void setDiffs(FieldDiff[] diffs) {
		this.diffs = diffs;
	}
}
