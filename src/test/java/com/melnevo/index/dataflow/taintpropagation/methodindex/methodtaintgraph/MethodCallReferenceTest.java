package com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** Equality and hashing of method call references. */
class MethodCallReferenceTest {

	/** Two references to the same call on different CFG nodes are equal and have the same hash code. */
	@Test
	void referencesDifferingOnlyInCfgNodeHashAlike() {
		// The CFG node id is not part of equality, so references to one call from different nodes
		// count as one in hashed collections.
		assertEquals(call(1), call(2));
		assertEquals(call(1).hashCode(), call(2).hashCode());
	}

	/** Returns a reference to the call of {@code C.m} from {@code caller} on the CFG node. */
	private static MethodCallReference call(int cfgNodeId) {
		MethodCallReference call = new MethodCallReference();
		call.setMethodName("m");
		call.setMethodContainerName("C");
		call.setCallsiteMethodName("caller");
		call.setCfgNodeId(cfgNodeId);
		return call;
	}
}
