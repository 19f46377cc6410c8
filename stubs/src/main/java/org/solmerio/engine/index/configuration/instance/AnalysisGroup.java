// Stand-in for the host engine's org.solmerio.engine.index.configuration.instance.AnalysisGroup (not part of this program): only the members this program calls.
package org.solmerio.engine.index.configuration.instance;

import com.fasterxml.jackson.annotation.JsonProperty;


/** A group of an analysis profile with the values of its options. */
public class AnalysisGroup extends ConfigurableObjectBase {

	private static final long serialVersionUID = 1L;

	/** The name. */
	@JsonProperty("name")
	private String name;

	/** For deserialization. */
	protected AnalysisGroup() {
		// fields are set by the deserializer
	}

	/** Creates the group. */
	public AnalysisGroup(String name) {
		this.name = name;
	}

	/** Returns the name. */
	public String getName() {
		return name;
	}

}
