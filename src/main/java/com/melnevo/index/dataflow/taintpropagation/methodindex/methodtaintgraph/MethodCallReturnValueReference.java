package com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;

/**
 * A value a called method gives back to the calling method: its return value or an argument as the call leaves it.
 * How it depends on the call's inputs is known only from the called method's graph.
 */
public class MethodCallReturnValueReference extends TaintGraphReferenceBase {

	/**
	 * Stored graphs are deserialized with this value, so changing it makes stored references
	 * unreadable.
	 */
	private static final long serialVersionUID = 1L;

	/** Constructor; the name identifies the call and the argument (or the return value). */
	public MethodCallReturnValueReference(String name, TextRegionLocation location, int ssa, String methodIdentifier) {
		// The type is fixed here, so code that switches on getType can recognize call results.
		super(ETaintGraphReferenceType.METHOD_CALL_RETURN, name, location, ssa, methodIdentifier);
	}
}
