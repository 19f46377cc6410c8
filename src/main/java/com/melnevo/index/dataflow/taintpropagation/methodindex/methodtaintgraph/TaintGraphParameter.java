package com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;

/** A parameter of a method, with its position in the parameter list. */
public class TaintGraphParameter extends TaintGraphReferenceBase {

	private static final long serialVersionUID = 1L;

	/** The 0-based position in the parameter list. */
	private final int parameterIndex;

	/** Constructor. */
	public TaintGraphParameter(String parameterName, int parameterIndex, TextRegionLocation location, int ssa,
			String methodIdentifier) {
		// The parameter index is not part of the data flow key, so the parameter is identified by
		// name and SSA number alone.
		super(ETaintGraphReferenceType.PARAMETER, parameterName, location, ssa, methodIdentifier);
		this.parameterIndex = parameterIndex;
	}

	/** Returns the 0-based position in the parameter list. */
	public int getParameterIndex() {
		return parameterIndex;
	}
}
