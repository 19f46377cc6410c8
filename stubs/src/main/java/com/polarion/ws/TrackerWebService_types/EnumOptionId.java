// Stand-in for the Polarion web service client's com.polarion.ws.TrackerWebService_types.EnumOptionId (vendor library, not served by a registry): only the members this program calls.
package com.polarion.ws.TrackerWebService_types;

import java.io.Serializable;

/** The id of an option of an enumeration field of a work item. */
public class EnumOptionId implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The id of the option. */
	private final String id;

	/** Creates the option id. */
	public EnumOptionId(String id) {
		this.id = id;
	}

	/** Returns the id of the option. */
	public String getId() {
		return id;
	}
}
