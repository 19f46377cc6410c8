/*
 * Loads a metric threshold configuration from the raw bytes of a binary file: the override opens
 * the layer's global threshold index and global storage system, then passes both, with the bytes,
 * to the shared utility.
 */
package com.melnevo.index.fileloaders;

import com.melnevo.core.migration.MigrationException;
import com.melnevo.index.configuration.MetricThresholdConfigurationUtils;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.configuration.indexes.MetricThresholdConfigurationIndex;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Binary configuration loader for metric threshold configuration files
 */
public class MetricThresholdConfigurationLoader extends BinaryConfigurationLoaderBase {

	/** The file extension used by metric threshold configuration files */
	public static final String EXTENSION = "tsthresholds";

	@Override
	protected void createConfiguration(IndexLayer indexLayer, byte[] fileContent)
			throws StorageException, MigrationException {
		// A StorageException raised while opening the index or storage system propagates unchanged
		// to the caller, as the method declares.
		MetricThresholdConfigurationIndex metricThresholdIndex = indexLayer
				.openGlobalIndex(MetricThresholdConfigurationIndex.class);
		GlobalStorageSystem globalStorageSystem = indexLayer.openGlobalStorageSystem();

		// The configuration path is passed as null, so the utility gets only the file content and
		// the two opened global handles.
		MetricThresholdConfigurationUtils.createMetricThresholdConfiguration(fileContent, metricThresholdIndex,
				/* configPath= */null, true, globalStorageSystem);
	}
}
