package com.melnevo.index.dataflow;

import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;

/** The control flow graphs of the methods of a file and the file's shallow entities. */
public class CfgConstructorResult {

	/** The graphs, or {@code null} if they could not be built. */
	private final List<ControlFlowGraph> graphs;

	/** The shallow entities of the file. */
	private final List<ShallowEntity> entities;

	/** Constructor. */
	public CfgConstructorResult(List<ControlFlowGraph> graphs, List<ShallowEntity> entities) {
		// Both lists are stored as given, not copied. Graphs may be null; CFGConstructor passes an
		// empty list, not null, for entities.
		this.graphs = graphs;
		this.entities = entities;
	}

	/** Returns the graphs, or {@code null} if they could not be built. */
	public List<ControlFlowGraph> getGraphs() {
		return graphs;
	}

	/** Returns the shallow entities of the file. */
	public List<ShallowEntity> getEntities() {
		return entities;
	}
}
