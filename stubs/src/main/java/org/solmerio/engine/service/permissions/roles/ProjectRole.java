// Stand-in for the host engine's org.solmerio.engine.service.permissions.roles.ProjectRole (not part of this program): only the members this program calls.
package org.solmerio.engine.service.permissions.roles;

import java.io.Serializable;

/** A role a subject may have in projects, named. */
public class ProjectRole implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The name. */
	private final String name;

	/** Creates the role. */
	public ProjectRole(String name) {
		this.name = name;
	}

	/** Returns the name. */
	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return name;
	}
}
