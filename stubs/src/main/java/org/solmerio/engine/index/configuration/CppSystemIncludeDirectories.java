// Stand-in for the host engine's org.solmerio.engine.index.configuration.CppSystemIncludeDirectories (not part of this program): only the members this program calls.
package org.solmerio.engine.index.configuration;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The system include directories of C/C++ code of a project (kept in the project's meta index). */
public class CppSystemIncludeDirectories implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The directories. */
	private final ArrayList<String> directories;

	/** Creates the entry with the directories. */
	public CppSystemIncludeDirectories(List<String> directories) {
		this.directories = new ArrayList<>(directories);
	}

	/** Returns the directories. */
	public List<String> getDirectories() {
		return Collections.unmodifiableList(directories);
	}
}
