// Stand-in for the host engine's org.solmerio.lib.simulink.model.SimulinkModel (not part of this program): only the members this program calls.
package org.solmerio.lib.simulink.model;

import java.util.Map;
import java.util.Optional;

import org.solmerio.lib.simulink.model.stateflow.StateflowMachine;

/** A Simulink model: the root block, stored under a uniform path. */
public class SimulinkModel extends SimulinkBlock {

	/** The uniform path of the model file. */
	private final String uniformPath;

	/** The Stateflow machine of the model's charts. */
	private final StateflowMachine stateflowMachine = new StateflowMachine(this);

	/** Creates the model stored under the uniform path, with the model parameters (e.g. "Name"). */
	public SimulinkModel(String uniformPath, Map<String, String> parameters) {
		super("Model", parameters, null);
		this.uniformPath = uniformPath;
	}

	/** The parameters defined in the model workspace. */
	public final ModelWorkspace modelWorkspace = new ModelWorkspace();

	/** Returns whether the model is a library (block diagram type "library"). */
	public boolean isLibraryModel() {
		return "library".equalsIgnoreCase(getParameter("BlockDiagramType"));
	}

	/** Returns whether the model is a library (same as {@link #isLibraryModel()}). */
	public boolean isLibrary() {
		return isLibraryModel();
	}

	/**
	 * Returns the block of the qualified name (the model's name, then the block names, separated by '/'; a '/' in a
	 * name is doubled), or {@code null}.
	 */
	public SimulinkBlock getBlock(String qualifiedName) {
		for (SimulinkBlock block : org.solmerio.lib.simulink.util.SimulinkUtils.listBlocksDepthFirst(this)) {
			if (qualifiedName.equals(block.buildQualifiedName())) {
				return block;
			}
		}
		return null;
	}

	/** Returns the uniform path of the model file. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Returns the Stateflow machine of the model's charts. */
	public StateflowMachine getStateflowMachine() {
		return stateflowMachine;
	}

	/**
	 * Returns the model with the name as seen from this model. Models referenced by name are loaded by the engine's
	 * model builder, which the stand-in does not have, so only this model itself is found.
	 */
	public Optional<SimulinkModel> resolveModel(String name) {
		if (name.equals(getParameter("Name"))) {
			return Optional.of(this);
		}
		return Optional.empty();
	}
}
