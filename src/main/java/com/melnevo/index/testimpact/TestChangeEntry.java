package com.melnevo.index.testimpact;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.solmerio.engine.index.shared.CommitAssociatedObjectBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.PartitionAndTest;

/** Stores tests that were changed/deleted since the last commit. */
public class TestChangeEntry extends CommitAssociatedObjectBase {

	private static final long serialVersionUID = 1L;

	/** List of changed tests since the last commit. */
	private final List<PartitionAndTest> changedTests = new ArrayList<>();

	/** List of deleted tests since the last commit. */
	private final List<PartitionAndTest> deletedTests = new ArrayList<>();

	/** Constructs a new instance based on the given commit. */
	public TestChangeEntry(CommitDescriptor commit) {
		super(commit);
	}

	/** Returns the list of changed tests. */
	public List<PartitionAndTest> getChangedTests() {
		// The live list is returned, so callers can change the entry's contents.
		return changedTests;
	}

	/** Returns the list of deleted tests. */
	public List<PartitionAndTest> getDeletedTests() {
		return deletedTests;
	}

	/** Adds the given changed tests to changedTests. */
	public void addChangedTests(Collection<PartitionAndTest> changedTests) {
		// Duplicates are kept; the list is not deduplicated.
		this.changedTests.addAll(changedTests);
	}

	/** Adds the given deleted tests to deletedTests. */
	public void addDeletedTests(Collection<PartitionAndTest> deletedTests) {
		this.deletedTests.addAll(deletedTests);
	}

}
