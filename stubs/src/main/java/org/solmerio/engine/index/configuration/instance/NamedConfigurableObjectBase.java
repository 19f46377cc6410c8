// Stand-in for the host engine's org.solmerio.engine.index.configuration.instance.NamedConfigurableObjectBase (not part of this program): only the members this program calls.
package org.solmerio.engine.index.configuration.instance;

import com.fasterxml.jackson.annotation.JsonProperty;

/** A configuration with a name (e.g. an analysis profile) and option values. */
public abstract class NamedConfigurableObjectBase extends ConfigurableObjectBase {

	private static final long serialVersionUID = 1L;

	/** The name. */
	@JsonProperty("name")
	private String name;

	/** For deserialization. */
	protected NamedConfigurableObjectBase() {
		// the name is set by the deserializer
	}

	/** Creates the configuration with the name. */
	protected NamedConfigurableObjectBase(String name) {
		this.name = name;
	}

	/** Returns the name. */
	public String getName() {
		return name;
	}
}
