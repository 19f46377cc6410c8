package com.melnevo.index.testimpact;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Tests the {@link TestLinksIndex}. */
class TestLinksIndexTest {

	/** A deleted execution without an entry in the index is skipped; the other execution is still removed. */
	@Test
	void removesTestExecutionsBesidesPathWithoutEntry() throws Exception {
		TestLinksIndex index = new TestLinksIndex(new InMemoryStore());
		// Only "-test-/A/run" is stored, in partition "unit".
		index.addTestExecutions(PairList.from(UniformPath.of("-test-/A/run"),
				new TestLinks((String) null, new HashSet<>(Set.of("unit")))));

		// The unknown path comes first, so skipping it must not stop removal of the second path.
		index.removeTestExecutions(List.of(new PartitionAndPath("unit", "-test-/A/unknown"),
				new PartitionAndPath("unit", "-test-/A/run")));

		assertEquals(0, index.getContainedKeys(List.of("-test-/A/run")).size());
	}
}
