package com.melnevo.index.metrics.assessment.context;

import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;

/** Base class of the {@link IMetricDataRetriever}s: they read from a project and know the schema of their tree. */
public abstract class MetricDataRetrieverBase implements IMetricDataRetriever {

	/** The storage system of the project the data is read from. */
	protected final SchemaAwareStorageSystem projectStorageSystem;

	/** The schema of the metrics in the tree. */
	protected final MetricDirectorySchema metricSchema;

	/** Constructor. */
	protected MetricDataRetrieverBase(SchemaAwareStorageSystem projectStorageSystem, MetricDirectorySchema metricSchema) {
		// Both are fixed at construction, so a retriever reads one project with one schema for its
		// whole life.
		this.projectStorageSystem = projectStorageSystem;
		this.metricSchema = metricSchema;
	}
}
