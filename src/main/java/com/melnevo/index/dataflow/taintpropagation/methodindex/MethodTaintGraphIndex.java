package com.melnevo.index.dataflow.taintpropagation.methodindex;

import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.MethodTaintGraph;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/** The {@link MethodTaintGraph}s of the methods of each file, by uniform path and method identifier. */
@Index(name = MethodTaintGraphIndex.INDEX_NAME)
public class MethodTaintGraphIndex extends SerializationBasedValueIndexBase<HashMap<String, MethodTaintGraph>>
		implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "method-taint-graphs";

	/** Creates the index on the given store. */
	public MethodTaintGraphIndex(IStore store) {
		super(store);
	}

	/** Returns the graphs of the file's methods by method identifier (empty if there are none). */
	public Map<String, MethodTaintGraph> getMethodTaintGraphs(String uniformPath) throws StorageException {
		// No value is stored for a path that was never set or has been removed.
		HashMap<String, MethodTaintGraph> graphs = getValue(uniformPath);
		if (graphs == null) {
			// A new map is returned each time, so filling it stores nothing in the index.
			return new HashMap<>();
		}
		return graphs;
	}

	/** Replaces the graphs of the file's methods. */
	public void setMethodTaintGraphs(String uniformPath, List<MethodTaintGraph> graphs) throws StorageException {
		HashMap<String, MethodTaintGraph> graphsByMethod = new HashMap<>();
		for (MethodTaintGraph graph : graphs) {
			// Keyed by method identifier, so of two graphs with the same identifier, the later one
			// in the list wins.
			graphsByMethod.put(graph.getMethodIdentifier(), graph);
		}
		// Overwrites all graphs stored for the file. An empty list stores an empty map rather than
		// removing the entry.
		setValue(uniformPath, graphsByMethod);
	}

	/** Removes the graphs of the files. */
	public void removeForUniformPaths(List<String> uniformPaths) throws StorageException {
		removeValues(uniformPaths);
	}
}
