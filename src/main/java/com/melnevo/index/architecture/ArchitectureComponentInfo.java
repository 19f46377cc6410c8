package com.melnevo.index.architecture;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A component of an {@link ArchitectureInfo}: its name, its code mappings (each a pair of the mapping type, e.g.
 * "include" or "exclude", and the mapping's pattern) and its sub-components.
 */
public class ArchitectureComponentInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The name. */
	private final String name;

	/** The code mappings, each {type, pattern}. */
	private final List<String[]> codeMappings;

	/** The sub-components. */
	private final List<ArchitectureComponentInfo> subComponents;

	/** Constructor. */
	@JsonCreator
	public ArchitectureComponentInfo(@JsonProperty("name") String name,
			@JsonProperty("codeMappings") List<String[]> codeMappings,
			@JsonProperty("subComponents") List<ArchitectureComponentInfo> subComponents) {
		this.name = name;
		// Both lists are copied, so later changes to the caller's lists do not reach this object.
		// A null list fails here.
		this.codeMappings = new ArrayList<>(codeMappings);
		this.subComponents = new ArrayList<>(subComponents);
	}

	/** Returns the name. */
	public String getName() {
		return name;
	}

	/** Returns the code mappings, each {type, pattern}. */
	public List<String[]> getCodeMappings() {
		// Only the list is wrapped; the String[] pairs are shared with the caller and can still be
		// changed through it.
		return Collections.unmodifiableList(codeMappings);
	}

	/** Returns the sub-components. */
	public List<ArchitectureComponentInfo> getSubComponents() {
		return Collections.unmodifiableList(subComponents);
	}
}
