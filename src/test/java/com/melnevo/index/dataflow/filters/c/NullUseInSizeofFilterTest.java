package com.melnevo.index.dataflow.filters.c;

import static org.junit.jupiter.api.Assertions.assertFalse;

import eu.cqse.check.framework.scanner.ELanguage;
import eu.cqse.check.framework.scanner.ScannerUtils;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;

/** Decides whether a null pointer use lies in the operand of {@code sizeof}. */
class NullUseInSizeofFilterTest {

	/** A pointer dereferenced after a closed {@code sizeof(type)} group is a real use and stays reported. */
	@Test
	void useAfterClosedSizeofIsNotFiltered() {
		// The sizeof group is closed before p->count, so the use of p lies outside the sizeof
		// operand.
		ControlFlowNode statement = new ControlFlowNode("1",
				ScannerUtils.getTokens("n = sizeof(int) * p->count;", ELanguage.CPP, "a.c"), false, null, null,
				List.of());
		assertFalse(new NullUseInSizeofFilter().isFiltered("p", statement, null, List.of(), null));
	}
}
