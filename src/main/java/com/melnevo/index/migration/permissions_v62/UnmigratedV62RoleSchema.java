package com.melnevo.index.migration.permissions_v62;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/** Migration-local copy of the role schema of version 62: the changeable roles by name. */
public class UnmigratedV62RoleSchema implements Serializable {

	/** Serialization version UID */
	private static final long serialVersionUID = 1L;

	/** The project roles by name. */
	private final Map<String, UnmigratedV62ProjectRole> projectRoles = new LinkedHashMap<>();

	/** The global roles by name. */
	private final Map<String, UnmigratedV62GlobalRole> globalRoles = new LinkedHashMap<>();

	/** Stores the project role under the old name (replacing that role), or under its own name if none is given. */
	public void setProjectRole(String oldName, UnmigratedV62ProjectRole role) {
		// After the removal, the role always lands under its own readable name, whatever oldName
		// was. An oldName that is absent is ignored.
		if (oldName != null) {
			projectRoles.remove(oldName);
		}
		// A key removed just before re-enters at the end of the LinkedHashMap order. Without a
		// removal, an existing name keeps its position and only the role is replaced.
		projectRoles.put(role.getReadableName(), role);
	}

	/** Stores the global role under the old name (replacing that role), or under its own name if none is given. */
	public void setGlobalRole(String oldName, UnmigratedV62GlobalRole role) {
		if (oldName != null) {
			globalRoles.remove(oldName);
		}
		globalRoles.put(role.getReadableName(), role);
	}
}
