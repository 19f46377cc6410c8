// Stand-in for the Polarion web service client's com.polarion.alm.ws.client.types.tracker.EnumOption (vendor library, not served by a registry): only the members this program calls.
package com.polarion.alm.ws.client.types.tracker;

import com.polarion.alm.ws.client.types.Property;

/** An option of an enumeration of a project, with its properties. */
public class EnumOption implements java.io.Serializable {

	/**
	 * Compared by identity here, since there is no equals or hashCode; Axis-generated beans
	 * compare fields.
	 */
	private static final long serialVersionUID = 1L;

	/** The id. */
	private String id;

	/** The name. */
	private String name;

	/** The properties. */
	private Property[] properties;

	/** Returns the id. */
	public String getId() {
		return id;
	}

	/** Sets the id. */
	public void setId(String id) {
		this.id = id;
	}

	/** Returns the name. */
	public String getName() {
		return name;
	}

	/** Sets the name. */
	public void setName(String name) {
		this.name = name;
	}

	/** Returns the properties. */
	public Property[] getProperties() {
		return properties;
	}

	/** Sets the properties. */
	public void setProperties(Property[] properties) {
		this.properties = properties;
	}
}
