/*
 * Counts the tests matched by stored test queries. getMetricDirectoryEntry evaluates the query
 * through the inherited getIssueIds, or takes all tests for the root path, and stores the count as
 * a one-value entry. History uses the base extractMetricHistory, with the test execution history
 * index opened at the end commit by getHistoryIndex.
 */
package org.solmerio.engine.service.resource.retrieval_strategy;

import com.melnevo.index.testimpact.TestIndex;
import com.melnevo.index.tests.TestQueryIndex;

import java.util.List;

import org.solmerio.engine.index.issue.StoredQueryDescriptor;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.tests.TestExecutionHistoryIndex;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.index.keyed.KeyedObjectIndexBase;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Metric retrieval strategy for stored queries on tests.
 * 
 */
public class TestQueryMetricRetrievalStrategy extends StoredQueryMetricRetrievalStrategyBase {

    /** Constructor */
    public TestQueryMetricRetrievalStrategy(SchemaAwareStorageSystem projectStorageSystem) {
        super(projectStorageSystem);
    }

    /** {@inheritDoc} */
    @Override
    public MetricDirectoryEntry getMetricDirectoryEntry(UniformPath uniformPath, HistoryAccessOption historyAccessOption,
            SchemaAwareStorageSystem globalStorageSystem, User currentUser) throws StorageException {
        // The test and history indexes are read at historyAccessOption, while the query index is
        // opened with null.
        TestIndex testIndex = projectStorageSystem.openProjectIndex(TestIndex.class, historyAccessOption);
        TestQueryIndex testQueryIndex = projectStorageSystem.openProjectIndex(TestQueryIndex.class, null);
        TestExecutionHistoryIndex historyIndex = projectStorageSystem
                .openProjectIndex(TestExecutionHistoryIndex.class, historyAccessOption);

        // The history index is passed through a raw cast as the keyed history index that
        // getIssueIds expects. For the root path, the keys of testIndex are used instead of a
        // query.
        List<String> issueIds = super.getIssueIds(uniformPath, historyAccessOption.getTimestampOrNow(), testIndex,
                (KeyedObjectIndexBase) historyIndex, testQueryIndex, globalStorageSystem, currentUser);
        // Null means the query was unknown or could not be parsed, so no entry is produced.
        if (issueIds == null) {
            return null;
        }
        // Size 1 matches the schema, which here holds only the basic "Tests" entry.
        return getMetricDirectoryEntry(issueIds, uniformPath, 1);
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
    protected TestExecutionHistoryIndex getHistoryIndex(CommitDescriptor commit) throws StorageException {
        // Reads history as of the given commit. The base extractMetricHistory calls this with the
        // end commit.
        return projectStorageSystem.openProjectIndex(TestExecutionHistoryIndex.class,
                IndexUtils.createReadHistoryAccessOption(commit));
    }

}
