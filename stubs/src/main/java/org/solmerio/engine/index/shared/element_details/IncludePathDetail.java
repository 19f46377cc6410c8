// Stand-in for the host engine's org.solmerio.engine.index.shared.element_details.IncludePathDetail (not part of this program): only the members this program calls.
package org.solmerio.engine.index.shared.element_details;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Detail of a C/C++ element: the include path its compile command uses, in order. */
public class IncludePathDetail implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The include path entries. */
	private final List<String> includePath = new ArrayList<>();

	/** Appends an entry to the include path. */
	public void addToPath(String path) {
		includePath.add(path);
	}

	/** Returns the include path entries, in order. */
	public List<String> getIncludePath() {
		return Collections.unmodifiableList(includePath);
	}
}
