// Stand-in for the Polarion web service client's com.polarion.alm.ws.client.types.tracker.Module (vendor library, not served by a registry): only the members this program calls.
package com.polarion.alm.ws.client.types.tracker;

/** A module (document) of a project. */
public class Module implements java.io.Serializable {

	/**
	 * Compared by identity here, since there is no equals or hashCode; Axis-generated beans
	 * compare fields.
	 */
	private static final long serialVersionUID = 1L;

	/** The id. */
	private String id;

	/** The moduleFolder. */
	private String moduleFolder;

	/** The uri. */
	private String uri;

	/** Returns the id. */
	public String getId() {
		return id;
	}

	/** Sets the id. */
	public void setId(String id) {
		this.id = id;
	}

	/** Returns the moduleFolder. */
	public String getModuleFolder() {
		return moduleFolder;
	}

	/** Sets the moduleFolder. */
	public void setModuleFolder(String moduleFolder) {
		this.moduleFolder = moduleFolder;
	}

	/** Returns the uri. */
	public String getUri() {
		return uri;
	}

	/** Sets the uri. */
	public void setUri(String uri) {
		this.uri = uri;
	}
}
