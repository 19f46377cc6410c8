// Stand-in for the host engine's Simulink model workspace (not part of this program): only the members this program calls.
package org.solmerio.lib.simulink.model;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.solmerio.lib.simulink.builder.SimulinkParameter;

/** The workspace of a model: the parameters it defines, by name. */
public class ModelWorkspace {

	/** The parameters by name. */
	private final Map<String, SimulinkParameter> parameters = new HashMap<>();

	/** Returns the parameter with the name. */
	public Optional<SimulinkParameter> findParameter(String name) {
		return Optional.ofNullable(parameters.get(name));
	}

	/** Defines the parameter under the name. */
	public void addParameter(String name, SimulinkParameter parameter) {
		parameters.put(name, parameter);
	}
}
