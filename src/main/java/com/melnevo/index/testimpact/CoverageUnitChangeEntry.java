package com.melnevo.index.testimpact;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.solmerio.engine.index.shared.CommitAssociatedObjectBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.PartitionAndPath;

/**
 * List of all test IDs that were added or updated in a specific commit.
 */
public class CoverageUnitChangeEntry extends CommitAssociatedObjectBase {

	private static final long serialVersionUID = 1L;

	/** The tests that changed. */
	private final List<PartitionAndPath> changedTests = new ArrayList<>();

	/**
	 * Coverage units removed in this commit; duplicates are kept, since entries are appended as
	 * given.
	 */
	private final List<PartitionAndPath> deletedTests = new ArrayList<>();

	/**
	 * Creates a new empty change entry for a commit.
	 */
	public CoverageUnitChangeEntry(CommitDescriptor commit) {
		super(commit);
	}

	/** Returns the tests that changed. */
	public List<PartitionAndPath> getChangedTests() {
		// The live mutable list is returned, so callers can change the entry's state directly.
		return changedTests;
	}

	public List<PartitionAndPath> getDeletedTests() {
		return deletedTests;
	}

	/** Registers that a list of tests changed. */
	public void addChangedTests(Collection<PartitionAndPath> changedTests) {
		this.changedTests.addAll(changedTests);
	}

	/**
	 * Appends without dropping duplicates; calling twice with the same paths lists them twice.
	 */
	public void addDeletedCoverageUnits(Collection<PartitionAndPath> deletedTests) {
		this.deletedTests.addAll(deletedTests);
	}

}
