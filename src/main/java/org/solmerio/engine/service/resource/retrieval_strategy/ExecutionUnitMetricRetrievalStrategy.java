package org.solmerio.engine.service.resource.retrieval_strategy;

import java.util.List;

import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.resource.metrics.TrendIndexBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Metric retrieval strategy for
 * {@link org.solmerio.engine.index.type.UniformElementType#EXECUTION_UNIT}
 * ResourceService handles {@link UniformPath}s of element type.
 */
public class ExecutionUnitMetricRetrievalStrategy extends IndexMetricRetrievalStrategyBase {

	/**
	 * Creates a new {@link ExecutionUnitMetricRetrievalStrategy}.
	 *
	 * @param projectStorageSystem The Storage system of the current project
	 * @param globalStorageSystem  The Storage system shared by all projects
	 * @param currentUser          The current user
	 */
	public ExecutionUnitMetricRetrievalStrategy(ProjectStorageSystem projectStorageSystem,
			GlobalStorageSystem globalStorageSystem, User currentUser) {
		super(projectStorageSystem);
	}

	@Override
	public MetricDirectoryIndex openMetricDirectoryIndex(HistoryAccessOption historyAccessOption)
			throws StorageException {

		// Returns a fresh, empty index backed by an in-memory store
		return new MetricDirectoryIndex(new InMemoryStore());
	}

	@Override
	public MetricDirectorySchema getMetricDirectorySchema(HistoryAccessOption historyAccess) throws StorageException {
		// An empty schema has no metric positions, so every schema entry lookup by name returns
		// null.
		return new MetricDirectorySchema();
	}

	@Override
	public MetricDirectorySchema getMetricDirectorySchema() throws StorageException {
		return new MetricDirectorySchema();
	}

	@Override
	public List<TrendIndexBase.TrendEntry<Object[]>> extractMetricHistory(UniformPath uniformPath, CommitDescriptor start,
			CommitDescriptor end, SchemaAwareStorageSystem globalStorageSystem, User currentUser) {
		// No trend is kept for this type; an immutable empty list is returned whatever the range.
		return List.of();
	}
}
