// Stand-in for the host engine's org.solmerio.engine.index.dependencies.TypeDependencies (not part of this program): only the members this program calls.
package org.solmerio.engine.index.dependencies;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.commons.findings.location.ElementLocation;

/** The dependencies of one type declared in a file: the types it depends on and where in the file it does so. */
public class TypeDependencies implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The type. */
	private final String type;

	/** The locations of the dependencies, by the type depended on. */
	private final Map<String, List<ElementLocation>> dependencyLocations;

	/** Creates the dependencies of the type. */
	public TypeDependencies(String type, Map<String, List<ElementLocation>> dependencyLocations) {
		this.type = type;
		this.dependencyLocations = new LinkedHashMap<>(dependencyLocations);
	}

	/** Returns the type. */
	public String getType() {
		return type;
	}

	/** Returns the types the type depends on. */
	public Set<String> getDependencies() {
		return Collections.unmodifiableSet(dependencyLocations.keySet());
	}

	/** Returns the locations of the dependencies, by the type depended on. */
	public Map<String, List<ElementLocation>> getDependencyLocations() {
		return Collections.unmodifiableMap(dependencyLocations);
	}
}
