// Stand-in for the host engine's org.solmerio.engine.index.tests.TestExecutionHistoryIndex (not part of this program): only the members this program calls.
package org.solmerio.engine.index.tests;

import java.util.Comparator;
import java.util.Map;
import java.util.function.Function;

import org.solmerio.engine.index.shared.tests.TestExecutionWithPartition;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.keyed.EKeyedObjectType;
import org.solmerio.engine.persistence.index.keyed.KeyedObjectDescriberBase;
import org.solmerio.engine.persistence.index.keyed.KeyedObjectIndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * The history of the test executions of a project, queryable by the fields {@code id} (the uniform path of the test),
 * {@code result} (the results of its executions), {@code partition} and {@code duration} (the longest, in seconds).
 */
@Index(name = "test-execution-history")
public class TestExecutionHistoryIndex extends KeyedObjectIndexBase<TestHistoryEntry> implements IProjectIndex {

	/** The describer of the entries, shared by all instances. */
	private static final TestHistoryEntryDescriber DESCRIBER = new TestHistoryEntryDescriber();

	/** Creates the index on the store. */
	public TestExecutionHistoryIndex(IStore store) {
		super(store, DESCRIBER);
	}

	/** Describes the test history entries. */
	private static class TestHistoryEntryDescriber extends KeyedObjectDescriberBase<TestHistoryEntry> {

		private TestHistoryEntryDescriber() {
			addKey("id", TestHistoryEntry::getUniformPath);
			addKey("result", entry -> CollectionUtils.map(entry.getExecutions(),
					execution -> execution.getTestExecution().getResult()));
			addKey("partition", entry -> CollectionUtils.map(entry.getExecutions(),
					TestExecutionWithPartition::getPartition));
			addKey("duration", entry -> entry.getExecutions().stream()
					.mapToDouble(execution -> execution.getTestExecution().getDurationSeconds()).max().orElse(0));
			addFieldTypeMappings(Map.of("result", EKeyedObjectType.STRING_LIST, "partition",
					EKeyedObjectType.STRING_LIST, "duration", EKeyedObjectType.NUMBER));
		}

		private void addKey(String key, Function<TestHistoryEntry, ?> accessor) {
			defaultValueDescriber.put(key, new ValueDescriber<>(this, accessor,
					Comparator.comparing(entry -> valueToString(accessor.apply(entry)),
							Comparator.nullsFirst(Comparator.naturalOrder()))));
		}

		@Override
		public String getId(TestHistoryEntry entry) {
			return entry.getUniformPath();
		}
	}
}
