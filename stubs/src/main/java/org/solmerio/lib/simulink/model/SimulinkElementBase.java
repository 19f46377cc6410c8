// Stand-in for the host engine's org.solmerio.lib.simulink.model.SimulinkElementBase (not part of this program): only the members this program calls.
package org.solmerio.lib.simulink.model;

import java.util.HashMap;
import java.util.Map;

/** Base of the elements of a Simulink model (blocks, ports): named parameters. */
public abstract class SimulinkElementBase {

	/** The parameters by name. */
	private final Map<String, String> parameters = new HashMap<>();

	/** Creates the element with the parameters. */
	protected SimulinkElementBase(Map<String, String> parameters) {
		this.parameters.putAll(parameters);
	}

	/** Returns the value of the parameter or {@code null}. */
	public String getParameter(String name) {
		return parameters.get(name);
	}

	/** Returns the name (the parameter "Name"), or {@code null}. */
	public String getName() {
		return getParameter("Name");
	}
}
