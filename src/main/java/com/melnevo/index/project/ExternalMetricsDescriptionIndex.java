package com.melnevo.index.project;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.engine.service.shared.data.MetricSchemaChangeEntry;

/** Holds the definitions of the custom external metrics. */
@Index(name = ExternalMetricsDescriptionIndex.NAME, options = EStorageOption.BACKUP)
public class ExternalMetricsDescriptionIndex extends IndexBase implements IGlobalIndex {

	/** The name of the index. */
	public static final String NAME = "external-metrics-descriptions";

	/** The key of the metric definitions. */
	private static final String METRICS_KEY = "metrics";

	/** Creates the index. */
	public ExternalMetricsDescriptionIndex(IStore store) {
		super(store);
	}

	/** Returns all metric definitions. */
	public List<MetricSchemaChangeEntry> getAllMetrics() throws StorageException {
		// All definitions live under one key, so every put replaces the whole list.
		byte[] value = store.getWithString(METRICS_KEY);
		if (value == null) {
			// When nothing is stored yet, the result is an empty list, not null.
			return new ArrayList<>();
		}
		return StorageUtils.deserialize(value);
	}

	/** Replaces all metric definitions. */
	public void putMetrics(List<MetricSchemaChangeEntry> metrics) throws StorageException {
		// The copy makes the serialized value always an ArrayList. An empty list is stored as
		// such, not removed.
		store.putWithString(METRICS_KEY, StorageUtils.serialize(new ArrayList<>(metrics)));
	}
}
