// Stand-in for the Polarion web service client's com.polarion.alm.ws.client.types.Property (vendor library, not served by a registry): only the members this program calls.
package com.polarion.alm.ws.client.types;

/** A key-value property. */
public class Property implements java.io.Serializable {

	/**
	 * Compared by identity here, since there is no equals or hashCode; Axis-generated beans
	 * compare fields.
	 */
	private static final long serialVersionUID = 1L;

	/** The key. */
	private String key;

	/** The value. */
	private String value;

	/** Creates an empty Property. */
	public Property() {
		// filled by the setters
	}

	/** Creates the Property with its fields. */
	public Property(String key, String value) {
		this.key = key;
		this.value = value;
	}

	/** Returns the key. */
	public String getKey() {
		return key;
	}

	/** Sets the key. */
	public void setKey(String key) {
		this.key = key;
	}

	/** Returns the value. */
	public String getValue() {
		return value;
	}

	/** Sets the value. */
	public void setValue(String value) {
		this.value = value;
	}
}
