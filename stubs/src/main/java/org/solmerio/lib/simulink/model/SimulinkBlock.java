// Stand-in for the host engine's org.solmerio.lib.simulink.model.SimulinkBlock (not part of this program): only the members this program calls.
package org.solmerio.lib.simulink.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A block of a Simulink model: a type, named parameters, in and out ports and sub blocks. */
public class SimulinkBlock extends SimulinkElementBase {

	/** The block type, e.g. "SubSystem". */
	private final String type;

	/** The sub blocks. */
	private final List<SimulinkBlock> subBlocks = new ArrayList<>();

	/** The parent block, {@code null} for the model. */
	private SimulinkBlock parent;

	/** Creates a block of the type with the parameters, below the parent ({@code null} for a model). */
	public SimulinkBlock(String type, Map<String, String> parameters, SimulinkBlock parent) {
		super(parameters);
		this.type = type;
		this.parent = parent;
		if (parent != null) {
			parent.subBlocks.add(this);
		}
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
		// This stub always returns false, so no block is ever reported as holding a Stateflow
		// chart, whatever its type, parameters or sub blocks.
		return false;
	}

	/** The in ports, by index. */
	private final Map<String, SimulinkInPort> inPorts = new LinkedHashMap<>();

	/** The out ports, by index. */
	private final Map<String, SimulinkOutPort> outPorts = new LinkedHashMap<>();

	/** Adds the in port. */
	void addInPort(SimulinkInPort port) {
		inPorts.put(port.getIndex(), port);
	}

	/** Adds the out port. */
	void addOutPort(SimulinkOutPort port) {
		outPorts.put(port.getIndex(), port);
	}

	/** Returns the id: the qualified name. */
	public String getId() {
		return buildQualifiedName();
	}

	/** Returns the name for display: line breaks replaced by spaces. */
	public String getNamePretty() {
		String name = getName();
		return name == null ? null : name.replaceAll("\\s*[\\r\\n]+\\s*", " ");
	}

	/** Returns the type the block stands for: the source type for a reference to a library block, else the type. */
	public String getResolvedType() {
		if ("Reference".equals(type) && getSourceType() != null) {
			return getSourceType();
		}
		return type;
	}

	/** Returns the block type. */
	public String getType() {
		return type;
	}

	/** Returns the parent block, {@code null} for the model. */
	public SimulinkBlock getParent() {
		return parent;
	}

	/** Returns the sub block with the name, or {@code null}. */
	public SimulinkBlock getSubBlock(String name) {
		for (SimulinkBlock subBlock : subBlocks) {
			if (name.equals(subBlock.getName())) {
				return subBlock;
			}
		}
		return null;
	}

	/**
	 * Returns the library block a reference block points to (the parameter "SourceBlock"), or {@code null} if the
	 * block references none.
	 */
	public ReferencedBlockInfo getReferencedBlockInfo() {
		String sourceBlock = getSourceBlock();
		if (sourceBlock == null) {
			return null;
		}
		return new ReferencedBlockInfo(sourceBlock);
	}

	/** Returns whether the block has sub blocks. */
	public boolean hasSubBlocks() {
		return !subBlocks.isEmpty();
	}

	/** Returns the type of the library block a reference block points to (the parameter "SourceType"). */
	public String getSourceType() {
		return getParameter("SourceType");
	}

	/** Returns whether the block references a library block of the source type. */
	public boolean isOfSourceType(String sourceType) {
		return sourceType.equals(getSourceType());
	}

	/** Returns the in ports, by index. */
	public List<SimulinkInPort> getInPorts() {
		return new ArrayList<>(inPorts.values());
	}

	/** Returns the out ports, by index. */
	public List<SimulinkOutPort> getOutPorts() {
		return new ArrayList<>(outPorts.values());
	}

	/** Returns the in port with the index, or {@code null}. */
	public SimulinkInPort getInPort(String index) {
		return inPorts.get(index);
	}

	/** Returns the out port with the index, or {@code null}. */
	public SimulinkOutPort getOutPort(String index) {
		return outPorts.get(index);
	}

	/** Returns the lines ending at the in ports. */
	public List<SimulinkLine> getInLines() {
		List<SimulinkLine> lines = new ArrayList<>();
		for (SimulinkInPort port : inPorts.values()) {
			if (port.getLine() != null) {
				lines.add(port.getLine());
			}
		}
		return lines;
	}

	/** Returns the lines starting at the out ports. */
	public List<SimulinkLine> getOutLines() {
		List<SimulinkLine> lines = new ArrayList<>();
		for (SimulinkOutPort port : outPorts.values()) {
			lines.addAll(port.getLines());
		}
		return lines;
	}

	@Override
	public String toString() {
		return getId();
	}
}
