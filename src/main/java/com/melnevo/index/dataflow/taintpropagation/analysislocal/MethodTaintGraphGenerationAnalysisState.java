package com.melnevo.index.dataflow.taintpropagation.analysislocal;

import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphReferenceBase;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The data flow fact of the local taint analysis at a point of a method: for each variable name the values
 * ({@link TaintGraphReferenceBase}s) it may hold there. Where paths join, the values of all paths are kept.
 */
public class MethodTaintGraphGenerationAnalysisState {

	/** The identifier of the analyzed method. */
	private final String methodIdentifier;

	/** The values each variable may hold. */
	private final Map<String, Set<TaintGraphReferenceBase>> references = new HashMap<>();

	/** Creates an empty state. */
	public MethodTaintGraphGenerationAnalysisState(String methodIdentifier) {
		this.methodIdentifier = methodIdentifier;
	}

	/** Returns the identifier of the analyzed method. */
	public String getMethodIdentifier() {
		return methodIdentifier;
	}

	/** Sets the value of the variable: it holds only this value from now on. */
	public void putReferenceFor(String name, TaintGraphReferenceBase reference) {
		// A fresh set replaces whatever the name held before, so an assignment drops the earlier
		// values. Only addAll keeps values from several paths.
		Set<TaintGraphReferenceBase> values = new HashSet<>();
		values.add(reference);
		references.put(name, values);
	}

	/** Returns whether the state knows values of the variable. */
	public boolean hasReferencesFor(String name) {
		return references.containsKey(name);
	}

	/** Returns the values the variable may hold (empty if none is known). */
	public Set<TaintGraphReferenceBase> getReferencesFor(String name) {
		// The view is read-only, so callers cannot change the state's sets, but later changes to
		// this state still show through it.
		return Collections.unmodifiableSet(references.getOrDefault(name, Collections.emptySet()));
	}

	/** Returns a copy that can be changed independently. */
	public MethodTaintGraphGenerationAnalysisState copy() {
		MethodTaintGraphGenerationAnalysisState copy = new MethodTaintGraphGenerationAnalysisState(methodIdentifier);
		// Joining into an empty state gives the copy its own sets, so changing one state never
		// changes the other's sets. The references themselves stay shared.
		copy.addAll(this);
		return copy;
	}

	/** Adds the values of the other state (the join of both); returns whether this state changed. */
	public boolean addAll(MethodTaintGraphGenerationAnalysisState other) {
		boolean changed = false;
		for (Map.Entry<String, Set<TaintGraphReferenceBase>> entry : other.references.entrySet()) {
			// Uses |= rather than ||, so every entry is merged even after the first change.
			// Example: this {x: {a}} joined with {x: {a, b}} adds b and returns true; joining {x:
			// {a}} again returns false.
			changed |= references.computeIfAbsent(entry.getKey(), name -> new HashSet<>()).addAll(entry.getValue());
		}
		return changed;
	}
}
