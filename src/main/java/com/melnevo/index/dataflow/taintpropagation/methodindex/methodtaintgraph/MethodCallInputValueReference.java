package com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;

/**
 * The value a method passes to a method it calls (an argument or the object it calls the method on); in the calling
 * method's graph it is influenced by the values the argument is computed from.
 */
public class MethodCallInputValueReference extends TaintGraphReferenceBase {

	/**
	 * Stored graphs are deserialized with this value, so changing it makes stored references
	 * unreadable.
	 */
	private static final long serialVersionUID = 1L;

	/** Constructor; the name identifies the call and the argument. */
	public MethodCallInputValueReference(String name, TextRegionLocation location, int ssa, String methodIdentifier) {
		// The type is fixed here, so code that switches on getType can recognize call inputs.
		super(ETaintGraphReferenceType.METHOD_CALL_INPUT, name, location, ssa, methodIdentifier);
	}
}
