// Stand-in for the Polarion web service client's com.polarion.alm.ws.client.types.tracker.FieldDiff (vendor library, not served by a registry): only the members this program calls.
package com.polarion.alm.ws.client.types.tracker;

/** The change of one field of a work item in a change. */
public class FieldDiff implements java.io.Serializable {

	/**
	 * Compared by identity here, since there is no equals or hashCode; Axis-generated beans
	 * compare fields.
	 */
	private static final long serialVersionUID = 1L;

	/** The fieldName. */
	private String fieldName;

	/** The added. */
	private Object[] added;

	/** The removed. */
	private Object[] removed;

	/** Returns the fieldName. */
	public String getFieldName() {
		return fieldName;
	}

	/** Sets the fieldName. */
	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	/** Returns the added. */
	public Object[] getAdded() {
		return added;
	}

	/** Sets the added. */
	public void setAdded(Object[] added) {
		this.added = added;
	}

	/** Returns the removed. */
	public Object[] getRemoved() {
		return removed;
	}

	/** Sets the removed. */
	public void setRemoved(Object[] removed) {
		this.removed = removed;
	}
}
