// Stand-in for the host engine's org.solmerio.engine.index.tests.TestHistoryEntry (not part of this program): only the members this program calls.
package org.solmerio.engine.index.tests;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.solmerio.engine.index.shared.tests.TestExecutionWithPartition;

/** The executions of a test (one per partition) as stored in the test execution history. */
public class TestHistoryEntry implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The uniform path of the test. */
	private final String uniformPath;

	/** The executions of the test. */
	private final ArrayList<TestExecutionWithPartition> executions;

	/** Constructor. */
	public TestHistoryEntry(String uniformPath, Collection<TestExecutionWithPartition> executions) {
		this.uniformPath = uniformPath;
		this.executions = new ArrayList<>(executions);
	}

	/** Returns the uniform path of the test. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Returns the executions of the test. */
	public List<TestExecutionWithPartition> getExecutions() {
		return executions;
	}
}
