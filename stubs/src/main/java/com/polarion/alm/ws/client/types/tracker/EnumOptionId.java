// Stand-in for the Polarion web service client's com.polarion.alm.ws.client.types.tracker.EnumOptionId (vendor library, not served by a registry): only the members this program calls.
package com.polarion.alm.ws.client.types.tracker;

/** The id of an option of an enumeration field. */
public class EnumOptionId implements java.io.Serializable {

	/**
	 * Two ids with the same string are not equal here, since there is no equals or hashCode;
	 * Axis-generated beans compare fields.
	 */
	private static final long serialVersionUID = 1L;

	/** The id. */
	private String id;

	/** Creates an empty EnumOptionId. */
	public EnumOptionId() {
		// filled by the setters
	}

	/** Creates the EnumOptionId with its fields. */
	public EnumOptionId(String id) {
		this.id = id;
	}

	/** Returns the id. */
	public String getId() {
		return id;
	}

	/** Sets the id. */
	public void setId(String id) {
		this.id = id;
	}
}
