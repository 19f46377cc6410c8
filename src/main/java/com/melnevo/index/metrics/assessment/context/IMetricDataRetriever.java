package com.melnevo.index.metrics.assessment.context;

import java.util.Optional;

import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

/** Retrieves metric values and the description of metrics from one metric tree of a project. */
public interface IMetricDataRetriever {

	/** Returns the schema entry (the description) of the metric with the given name, if the tree has it. */
	Optional<MetricDirectorySchemaEntry> getMetricDirectorySchemaEntry(String metricName) throws StorageException;

	/** Returns the metric values of the given path at the given point in history, if there are any. */
	Optional<MetricDirectoryEntry> getDirectoryEntry(String uniformPath, HistoryAccessOption historyAccessOption)
			throws StorageException;
}
