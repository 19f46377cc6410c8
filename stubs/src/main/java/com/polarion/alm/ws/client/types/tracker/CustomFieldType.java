// Stand-in for the Polarion web service client's com.polarion.alm.ws.client.types.tracker.CustomFieldType (vendor library, not served by a registry): only the members this program calls.
package com.polarion.alm.ws.client.types.tracker;

import javax.xml.namespace.QName;

/** The definition of a custom field of a work item type. */
public class CustomFieldType implements java.io.Serializable {

	/**
	 * Compared by identity here, since there is no equals or hashCode; Axis-generated beans
	 * compare fields.
	 */
	private static final long serialVersionUID = 1L;

	/** The id. */
	private String id;

	/** The name. */
	private String name;

	/** The type. */
	private QName type;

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

	/** Returns the type. */
	public QName getType() {
		return type;
	}

	/** Sets the type. */
	public void setType(QName type) {
		this.type = type;
	}
}
