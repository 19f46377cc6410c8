package com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * The local data flow of one method: for each value (parameter, variable, field, call argument, return value) the
 * values it is computed from, and the calls the method makes. The global part of the taint analysis connects these
 * graphs along the calls.
 */
public class MethodTaintGraph implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The identifier of the method ({@code <container>.<method name>}). */
	private final String methodIdentifier;

	/** The uniform path of the file with the method. */
	private final String uniformPath;

	/** The timestamp of the commit the graph was built for. */
	private final long timestamp;

	/** Each value with the values it is computed from. */
	private final TreeMap<TaintGraphReferenceBase, TreeSet<TaintGraphReferenceBase>> influences = new TreeMap<>();

	/** The calls the method makes. */
	private final ArrayList<MethodCallReference> methodCalls;

	/** Constructor. */
	public MethodTaintGraph(String methodIdentifier, String uniformPath, long timestamp,
			Map<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>> influences, List<MethodCallReference> methodCalls) {
		this.methodIdentifier = methodIdentifier;
		this.uniformPath = uniformPath;
		this.timestamp = timestamp;
		// Each source set is copied into a TreeSet, so later changes to the caller's map or sets
		// do not reach the graph. Sources that compare equal collapse into one.
		influences.forEach((target, sources) -> this.influences.put(target, new TreeSet<>(sources)));
		// Copied, so the caller's list can change afterwards without affecting the graph.
		this.methodCalls = new ArrayList<>(methodCalls);
	}

	/** Returns the identifier of the method ({@code <container>.<method name>}). */
	public String getMethodIdentifier() {
		return methodIdentifier;
	}

	/**
	 * Returns whether the other graph describes the same data flow: the same method with the same edges between the
	 * same values and the same calls, wherever in the file they lie.
	 */
	public boolean containsSameDataflowAs(MethodTaintGraph other) {
		// Values are compared by data flow key, so edges moved elsewhere in the file still match.
		// Calls are compared as a list, so their order matters.
		return methodIdentifier.equals(other.methodIdentifier) && getDataflowEdges().equals(other.getDataflowEdges())
				&& getCallKeys().equals(other.getCallKeys());
	}

	/** Returns the edges as {@code target <- source} of the values' data flow keys. */
	private Set<String> getDataflowEdges() {
		// A TreeSet makes the edge set sorted and free of duplicates, which keeps toString stable
		// and equal graphs equal.
		Set<String> edges = new TreeSet<>();
		// Example: target key x with source key y gives the edge x <- y.
		influences.forEach((target, sources) -> sources
				.forEach(source -> edges.add(target.getDataflowKey() + " <- " + source.getDataflowKey())));
		return edges;
	}

	/** Returns the called methods, each with its number of unnamed arguments and its position in the method. */
	private List<String> getCallKeys() {
		List<String> keys = new ArrayList<>();
		for (MethodCallReference call : methodCalls) {
			// Example: A.foo with two unnamed arguments gives A.foo/2. Named arguments are not
			// counted.
			keys.add(call.getCalledMethodIdentifier() + "/" + call.getUnnamedParameters().size());
		}
		return keys;
	}

	@Override
	public String toString() {
		// The edges are printed by data flow key, not by source location.
		return "Taint graph of " + methodIdentifier + " in " + uniformPath + " at " + timestamp + ": "
				+ getDataflowEdges();
	}
}
