// Stand-in for the Polarion web service client's com.polarion.alm.ws.client.types.tracker.Folder (vendor library, not served by a registry): only the members this program calls.
package com.polarion.alm.ws.client.types.tracker;

/** A folder (space) of a project. */
public class Folder implements java.io.Serializable {

	/**
	 * Compared by identity here, since there is no equals or hashCode; Axis-generated beans
	 * compare fields.
	 */
	private static final long serialVersionUID = 1L;

	/** The name. */
	private String name;

	/** The title. */
	private String title;

	/** The titleOrName. */
	private String titleOrName;

	/** Returns the name. */
	public String getName() {
		return name;
	}

	/** Sets the name. */
	public void setName(String name) {
		this.name = name;
	}

	/** Returns the title. */
	public String getTitle() {
		return title;
	}

	/** Sets the title. */
	public void setTitle(String title) {
		this.title = title;
	}

	/** Returns the titleOrName. */
	public String getTitleOrName() {
		return titleOrName;
	}

	/** Sets the titleOrName. */
	public void setTitleOrName(String titleOrName) {
		this.titleOrName = titleOrName;
	}
}
