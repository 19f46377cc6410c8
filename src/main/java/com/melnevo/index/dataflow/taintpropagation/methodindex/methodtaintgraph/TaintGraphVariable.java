package com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;

/** A value of a local variable, or the value the method returns. */
public class TaintGraphVariable extends TaintGraphReferenceBase {

	private static final long serialVersionUID = 1L;

	/** The name of the reference that stands for the method's return value. */
	public static final String RETURN_VALUE_NAME = "<return>";

	/** Creates the reference of a local variable's value. */
	public TaintGraphVariable(String variableName, TextRegionLocation location, int ssa, String methodIdentifier) {
		super(ETaintGraphReferenceType.VARIABLE, variableName, location, ssa, methodIdentifier);
	}

	/** Creates the reference of the method's return value (one per method). */
	public TaintGraphVariable(String methodIdentifier) {
		// The return value has no location and SSA number 0, so each method has exactly one key
		// for it, e.g. "RETURN_VALUE m <return>#0".
		super(ETaintGraphReferenceType.RETURN_VALUE, RETURN_VALUE_NAME, null, 0, methodIdentifier);
	}
}
