// Stand-in for the host engine's org.solmerio.engine.index.configuration.model.ConfigurationItemBase (not part of this program): only the members this program calls.
package org.solmerio.engine.index.configuration.model;

import java.io.Serializable;

/** An item of the analysis configuration (an option or a finding) with a name and a description. */
public abstract class ConfigurationItemBase implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The name. */
	private final String name;

	/** The description. */
	private final String description;

	/** Creates the item. */
	protected ConfigurationItemBase(String name, String description) {
		this.name = name;
		this.description = description;
	}

	/** Returns the name. */
	public String getName() {
		return name;
	}

	/** Returns the description. */
	public String getDescription() {
		return description;
	}

	/** Sets the value from its text form. */
	public abstract void setValue(String value);
}
