package com.melnevo.index.architecture;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** An architecture as sent to the instance (e.g. by the architecture editor): its top-level components. */
public class ArchitectureInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The top-level components. */
	private final List<ArchitectureComponentInfo> components;

	/** Constructor. */
	@JsonCreator
	public ArchitectureInfo(@JsonProperty("components") List<ArchitectureComponentInfo> components) {
		// Copied, so later changes to the caller's list do not reach this object. A null list
		// fails here.
		this.components = new ArrayList<>(components);
	}

	/** Returns the top-level components. */
	public List<ArchitectureComponentInfo> getComponents() {
		return Collections.unmodifiableList(components);
	}
}
