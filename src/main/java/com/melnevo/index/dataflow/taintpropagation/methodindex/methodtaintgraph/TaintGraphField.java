package com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;

/**
 * A field of the file (or another variable the method does not declare) as a method reads or writes it.
 */
public class TaintGraphField extends TaintGraphReferenceBase {

	private static final long serialVersionUID = 1L;

	/** The uniform path of the file the field belongs to. */
	private final String uniformPath;

	/** Constructor. */
	public TaintGraphField(String uniformPath, String fieldName, @Nullable TextRegionLocation location, int ssa,
			String methodIdentifier) {
		super(ETaintGraphReferenceType.FIELD, fieldName, location, ssa, methodIdentifier);
		this.uniformPath = uniformPath;
	}

	/** Returns whether this is the field's value on method entry (SSA number 0), not one the method writes. */
	public boolean isValueOnMethodEntry() {
		return getSsa() == 0;
	}

	@Override
	public String getDataflowKey() {
		// Fields of different files may share a name, so the file's path is part of the key, and
		// such fields stay separate data flows.
		return super.getDataflowKey() + " in " + uniformPath;
	}
}
