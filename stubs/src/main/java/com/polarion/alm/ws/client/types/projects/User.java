// Stand-in for the Polarion web service client's com.polarion.alm.ws.client.types.projects.User (vendor library, not served by a registry): only the members this program calls.
package com.polarion.alm.ws.client.types.projects;

/** A Polarion user. */
public class User implements java.io.Serializable {

	/**
	 * Compared by identity here, since there is no equals or hashCode; Axis-generated beans
	 * compare fields.
	 */
	private static final long serialVersionUID = 1L;

	/** The id. */
	private String id;

	/** The name. */
	private String name;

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
}
