// Stand-in for the Polarion web service client's com.polarion.alm.ws.client.types.tracker.Custom (vendor library, not served by a registry): only the members this program calls.
package com.polarion.alm.ws.client.types.tracker;

/** The value of a custom field of a work item. */
public class Custom implements java.io.Serializable {

	/**
	 * Compared by identity here, since there is no equals or hashCode; Axis-generated beans
	 * compare fields.
	 */
	private static final long serialVersionUID = 1L;

	/** The key. */
	private String key;

	/** The value. */
	private Object value;

	/** Returns the key. */
	public String getKey() {
		return key;
	}

	/** Sets the key. */
	public void setKey(String key) {
		this.key = key;
	}

	/** Returns the value. */
	public Object getValue() {
		return value;
	}

	/** Sets the value. */
	public void setValue(Object value) {
		this.value = value;
	}
}
