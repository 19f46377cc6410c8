// Stand-in for the host engine's org.solmerio.lib.simulink.model.SimulinkBlock (not part of this program): only the members this program calls.
package org.solmerio.lib.simulink.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A block of a Simulink model: a type, named parameters and sub blocks. */
public class SimulinkBlock {

	/** The block type, e.g. "SubSystem". */
	private final String type;

	/** The parameters by name. */
	private final Map<String, String> parameters = new HashMap<>();

	/** The sub blocks. */
	private final List<SimulinkBlock> subBlocks = new ArrayList<>();

	/** The parent block, {@code null} for the model. */
	private SimulinkBlock parent;

	/** Creates a block of the type with the parameters, below the parent ({@code null} for a model). */
	public SimulinkBlock(String type, Map<String, String> parameters, SimulinkBlock parent) {
		this.type = type;
		this.parameters.putAll(parameters);
		this.parent = parent;
		if (parent != null) {
			parent.subBlocks.add(this);
		}
	}

	/** Returns the value of the parameter or {@code null}. */
	public String getParameter(String name) {
		return parameters.get(name);
	}

	/** Returns whether the block is of the type. */
	public boolean isOfType(String type) {
		return this.type.equals(type);
	}

	/** Returns the block the library link or model reference of this block points to, or {@code null}. */
	public String getSourceBlock() {
		return getParameter("SourceBlock");
	}

	/** Returns the sub blocks. */
	public List<SimulinkBlock> getSubBlocks() {
		return subBlocks;
	}

	/** Returns the model this block belongs to. */
	public SimulinkModel getModel() {
		SimulinkBlock block = this;
		while (block.parent != null) {
			block = block.parent;
		}
		return (SimulinkModel) block;
	}

	/** Returns the names from the model down to this block, joined by '/' (a '/' in a name is doubled). */
	public String buildQualifiedName() {
		String name = getParameter("Name").replace("/", "//");
		if (parent == null) {
			return name;
		}
		return parent.buildQualifiedName() + "/" + name;
	}

	/** Returns whether this block holds a Stateflow chart. */
	public boolean isStateflowChartBlock() {
		return false;
	}
}
