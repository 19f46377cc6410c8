// Stand-in for the host engine's org.solmerio.engine.index.resource.metrics.MetricSchemaIndex (not part of this program): only the members this program calls.
package org.solmerio.engine.index.resource.metrics;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.EMetricProperty;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/** Keeps the metric schema of a project and the sources the values of its metrics come from. */
@Index(name = "metric-schema")
public class MetricSchemaIndex extends IndexBase implements IProjectIndex {

	/** Key of the schema. */
	private static final String SCHEMA_KEY = "schema";

	/** Key of the metric sources. */
	private static final String SOURCES_KEY = "sources";

	/** Creates the index on the given store. */
	public MetricSchemaIndex(IStore store) {
		super(store);
	}

	/** Returns the schema (empty if none is stored); if {@code publicOnly} is set, without the hidden metrics. */
	public MetricDirectorySchema getSchema(boolean publicOnly) throws StorageException {
		MetricDirectorySchema schema = StorageUtils.deserialize(store.getWithString(SCHEMA_KEY));
		if (schema == null) {
			return new MetricDirectorySchema();
		}
		if (!publicOnly) {
			return schema;
		}
		MetricDirectorySchema publicSchema = new MetricDirectorySchema();
		for (MetricDirectorySchemaEntry entry : schema.getEntries()) {
			if (!entry.getProperties().contains(EMetricProperty.HIDDEN)) {
				publicSchema.addEntry(entry);
			}
		}
		return publicSchema;
	}

	/** Returns the schema without the hidden metrics. */
	public MetricDirectorySchema getPublicSchema() throws StorageException {
		return getSchema(true);
	}

	/** Stores the schema. */
	public void setSchema(MetricDirectorySchema schema) throws StorageException {
		store.putWithString(SCHEMA_KEY, StorageUtils.serialize(schema));
	}

	/** Returns the sources of the metric values, in the order of the schema (empty if none are stored). */
	public List<IMetricSource> getMetricSources() throws StorageException {
		ArrayList<IMetricSource> sources = StorageUtils.deserialize(store.getWithString(SOURCES_KEY));
		if (sources == null) {
			return new ArrayList<>();
		}
		return sources;
	}

	/** Stores the sources of the metric values. */
	public void setMetricSources(List<IMetricSource> sources) throws StorageException {
		store.putWithString(SOURCES_KEY, StorageUtils.serialize(new ArrayList<>(sources)));
	}
}
