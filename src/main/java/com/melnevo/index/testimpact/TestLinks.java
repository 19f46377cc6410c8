package com.melnevo.index.testimpact;

import java.io.Serializable;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Links the test implementation belonging to a coverage unit and the partitions in which it has test executions.
 * This class is serializable to persist it as value of the test links index.
 */
public class TestLinks implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Set<String> partitions;
	private final @Nullable String testImplementation;

	/**
	 * @param testImplementationPath null if no such implementation could be found.
	 */
	public TestLinks(@Nullable UniformPath testImplementationPath, Set<String> partitions) {
		// A null path is kept as null, meaning no implementation was found.
		this(uniformPathToString(testImplementationPath), partitions);
	}

	private static @Nullable String uniformPathToString(@Nullable UniformPath testImplementation) {
		return Optional.ofNullable(testImplementation)
				.map(UniformPath::toString)
				.orElse(null);
	}

	/**
	 * @param testImplementationPath null if no such implementation could be found.
	 */
	public TestLinks(@Nullable String testImplementationPath, Set<String> partitions) {
		// The given set is kept as is, not copied, so later removals act on the caller's set.
		this.testImplementation = testImplementationPath;
		this.partitions = partitions;
	}

	public @Nullable String getTestImplementation() {
		return testImplementation;
	}

	/**
	 * Merges the given old and new test links. Takes the new implementation and a union of the partitions.
	 */
	public static TestLinks merge(TestLinks oldValue, TestLinks newValue) {
		// The new implementation always wins, even when it is null; partitions accumulate from
		// both values.
		return new TestLinks(newValue.testImplementation,
				CollectionUtils.unionSet(oldValue.partitions, newValue.partitions));
	}

	public void removePartitions(List<String> partitionsToDelete) {
		// Changes this object in place; partitions not present are ignored.
		partitionsToDelete.forEach(partitions::remove);
	}

	public Set<String> getPartitions() {
		return partitions;
	}
}
