// Stand-in for the host engine's org.solmerio.engine.index.shared.tests.TestExecutionWithPartition (not part of this program): only the members this program calls.
package org.solmerio.engine.index.shared.tests;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;

/**
 * A test execution together with the partition it was uploaded to, the commit it was uploaded for and the commits of
 * the executions it replaces.
 */
public class TestExecutionWithPartition implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The test execution. */
	private final TestExecution testExecution;

	/** The partition the execution was uploaded to. */
	private final String partition;

	/** The commit the execution belongs to. */
	private final CommitDescriptor commit;

	/** The commits of the earlier executions of the test this one replaces. */
	private final List<CommitDescriptor> previousCommits;

	/** Creates the value. */
	public TestExecutionWithPartition(TestExecution testExecution, String partition, CommitDescriptor commit,
			List<CommitDescriptor> previousCommits) {
		this.testExecution = testExecution;
		this.partition = partition;
		this.commit = commit;
		this.previousCommits = new ArrayList<>(previousCommits);
	}

	/**
	 * Merges the executions of one test from the parents of a merge commit: the execution of the latest commit is
	 * kept, now belonging to the merge commit and replacing all merged executions.
	 */
	public static TestExecutionWithPartition merge(CommitDescriptor mergeCommit,
			List<TestExecutionWithPartition> executions) {
		TestExecutionWithPartition latest = executions.stream()
				.max(Comparator.comparing(execution -> execution.commit, CommitDescriptor.BY_TIMESTAMP_COMPARATOR))
				.orElseThrow(() -> new IllegalArgumentException("No test executions to merge"));
		List<CommitDescriptor> mergedCommits = new ArrayList<>();
		for (TestExecutionWithPartition execution : executions) {
			mergedCommits.add(execution.commit);
		}
		return new TestExecutionWithPartition(latest.testExecution, latest.partition, mergeCommit, mergedCommits);
	}

	/** Returns the test execution. */
	public TestExecution getTestExecution() {
		return testExecution;
	}

	/** Returns the partition the execution was uploaded to. */
	public String getPartition() {
		return partition;
	}

	/** Returns the commit the execution belongs to. */
	public CommitDescriptor getCommit() {
		return commit;
	}
}
