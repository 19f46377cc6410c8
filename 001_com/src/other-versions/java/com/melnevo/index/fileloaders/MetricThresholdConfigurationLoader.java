/*
 * Turns the raw bytes of a threshold configuration file into a stored metric threshold
 * configuration, using the index layer's global threshold index and global storage system. The
 * binary loader base reads the file, calls this hook, and turns StorageException and
 * ServiceException into IOException.
 */
package com.melnevo.index.fileloaders;

import com.melnevo.core.migration.MigrationException;
import com.melnevo.index.configuration.MetricThresholdConfigurationUtils;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.configuration.indexes.MetricThresholdConfigurationIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;

/**
 * Fileloader for loading and processing metric threshold configuration files from the filesystem.
 */
public class MetricThresholdConfigurationLoader extends BinaryConfigurationLoaderBase {

	public static final String EXTENSION = "tsthresholds";

	@Override
	protected void createConfiguration(IndexLayer indexLayer, byte[] fileContent)
			throws StorageException, ServiceException {
		MetricThresholdConfigurationIndex metricThresholdIndex = indexLayer.openGlobalIndex(MetricThresholdConfigurationIndex.class);
		SchemaAwareStorageSystem globalStorageSystem = indexLayer.openGlobalStorageSystem();
		try {
			// The null and true arguments are passed as they stand to the utility that parses and
			// stores the configuration.
			MetricThresholdConfigurationUtils.createMetricThresholdConfiguration(fileContent, metricThresholdIndex,
					null, true, globalStorageSystem);
		} catch (MigrationException e) {
			// MigrationException is not among this method's declared exceptions, so it is wrapped
			// in InternalServiceException to leave the method.
			throw new InternalServiceException(e);
		}
	}

}
