// Stand-in for the Polarion web service client's com.polarion.alm.ws.client.types.tracker.LinkedWorkItem (vendor library, not served by a registry): only the members this program calls.
package com.polarion.alm.ws.client.types.tracker;

/** A link from a work item to another, with its role. */
public class LinkedWorkItem implements java.io.Serializable {

	/**
	 * Compared by identity here, since there is no equals or hashCode; Axis-generated beans
	 * compare fields.
	 */
	private static final long serialVersionUID = 1L;

	/** The role. */
	private EnumOptionId role;

	/** The workItemURI. */
	private String workItemURI;

	/** Returns the role. */
	public EnumOptionId getRole() {
		return role;
	}

	/** Sets the role. */
	public void setRole(EnumOptionId role) {
		this.role = role;
	}

	/** Returns the workItemURI. */
	public String getWorkItemURI() {
		return workItemURI;
	}

	/** Sets the workItemURI. */
	public void setWorkItemURI(String workItemURI) {
		this.workItemURI = workItemURI;
	}
}
