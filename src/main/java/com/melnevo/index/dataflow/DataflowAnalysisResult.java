package com.melnevo.index.dataflow;

import java.util.Collections;
import java.util.Map;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;

/** The result of a dataflow analysis of a control flow graph: a value per key (e.g. the facts at each node). */
public class DataflowAnalysisResult<KeyT, ValueT> {

	/** The analyzed graph. */
	private final ControlFlowGraph graph;

	/** The values. */
	private final Map<KeyT, ValueT> values;

	/** Constructor. */
	public DataflowAnalysisResult(ControlFlowGraph graph, Map<KeyT, ValueT> values) {
		this.graph = graph;
		// A read-only view: later changes to the passed map show through, and writes through
		// getValues() fail.
		this.values = Collections.unmodifiableMap(values);
	}

	/** Returns the analyzed graph. */
	public ControlFlowGraph getGraph() {
		return graph;
	}

	/** Returns all keys with their values (unmodifiable). */
	public Map<KeyT, ValueT> getValues() {
		return values;
	}

	/** Returns the value of the key, or {@code null}. */
	public ValueT get(KeyT key) {
		// Also null when the key is present with a null value.
		return values.get(key);
	}
}
