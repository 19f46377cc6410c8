/*
 * Counts test-execution entities: stored queries are read from TestQueryIndex and evaluated
 * against TestHistoryIndex, and the root path counts every key of TestImplementationIndex. Each
 * path yields a single-value entry, or null when its query fails, which the base listing then
 * skips.
 */
package org.solmerio.engine.service.resource.retrieval_strategy;

import com.melnevo.index.testimpact.TestImplementationIndex;
import com.melnevo.index.tests.TestQueryIndex;

import java.util.List;

import org.solmerio.engine.index.issue.StoredQueryDescriptor;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.tests.TestHistoryIndex;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.index.keyed.KeyedObjectIndexBase;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * {@link IMetricRetrievalStrategy} for metrics which are defined as stored queries of test executions.
 */
public class TestQueryMetricRetrievalStrategy extends StoredQueryMetricRetrievalStrategyBase {

	/** Constructor. */
	public TestQueryMetricRetrievalStrategy(SchemaAwareStorageSystem projectStorageSystem,
			SchemaAwareStorageSystem globalStorageSystem, User currentUser) {
		super(projectStorageSystem, globalStorageSystem, currentUser);
	}

	/** {@inheritDoc} */
	@Override
	public MetricDirectoryEntry getMetricDirectoryEntry(UniformPath uniformPath, HistoryAccessOption historyAccessOption)
			throws StorageException {
		// The implementation and history indexes follow the requested history option. The query
		// index is opened with null, as in getStoredQueryIndex.
		TestImplementationIndex testImplementationIndex = projectStorageSystem
				.openProjectIndex(TestImplementationIndex.class, historyAccessOption);
		TestQueryIndex testQueryIndex = projectStorageSystem.openProjectIndex(TestQueryIndex.class, null);
		TestHistoryIndex historyIndex = projectStorageSystem.openProjectIndex(TestHistoryIndex.class, historyAccessOption);

		// The timestamp for the query comes from the same history option that was used to open the
		// indexes.
		List<String> issueIds = super.getIssueIds(uniformPath, historyAccessOption.getTimestampOrNow(), testImplementationIndex,
				(KeyedObjectIndexBase) historyIndex, testQueryIndex, globalStorageSystem, currentUser);
		// Null means the query could not be parsed or the path has no stored query.
		if (issueIds == null) {
			return null;
		}
		// A size of 1 matches the single entry declared by createMetricSchema.
		return getMetricDirectoryEntry(issueIds, uniformPath, /* a single metric value */ 1);
	}

	/** {@inheritDoc} */
	@Override
	protected String getBasicMetricName() {
		return "Tests";
	}

	/** {@inheritDoc} */
	@Override
	protected String getPathPrefix() {
		return TestQueryIndex.TEST_QUERY_PATH_PREFIX;
	}

	/** {@inheritDoc} */
	@Override
	protected String getPathPrefixWithSeparator() {
		return TestQueryIndex.TEST_QUERY_PATH_PREFIX_WITH_SEPARATOR;
	}

	/** {@inheritDoc} */
	@Override
	protected SerializationBasedValueIndex<StoredQueryDescriptor> getStoredQueryIndex() throws StorageException {
		return projectStorageSystem.openProjectIndex(TestQueryIndex.class, null);
	}

	/** {@inheritDoc} */
	@Override
	protected TestHistoryIndex getHistoryIndex(CommitDescriptor end) throws StorageException {
		// The history index is read at the end commit of the requested range.
		return projectStorageSystem.openProjectIndex(TestHistoryIndex.class, IndexUtils.createReadHistoryAccessOption(end));
	}

}
