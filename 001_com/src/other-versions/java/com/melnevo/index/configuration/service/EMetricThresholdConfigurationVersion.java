package com.melnevo.index.configuration.service;

import com.melnevo.core.migration.IJsonFileVersion;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.migrators.XmlToJsonMigrator;

import org.solmerio.engine.index.configuration.instance.MetricThresholdConfiguration;

/**
 * Enum representing the available metric threshold configuration versions and their migration paths
 * to the Json format.
 */
public enum EMetricThresholdConfigurationVersion implements IJsonFileVersion<MetricThresholdConfiguration> {
	/**
	 * The oldest version has no predecessor, so migrating into it always fails.
	 */
	THRESHOLD_CONFIGURATION_VERSION_6 {
		@Override
		public String migrate(String xml) throws MigrationException {
			throw new MigrationException("Can not migrate very first version!");
		}
	},

	THRESHOLD_CONFIGURATION_VERSION_7 {
		@Override
		public String migrate(String xml) throws MigrationException {
			// Version 7 converts the XML format into JSON.
			return XmlToJsonMigrator.migrate(xml);
		}
	},

    ;

	/**
	 * Retrieves the current configuration version
	 */
	public static final EMetricThresholdConfigurationVersion CURRENT_VERSION = values()[values().length - 1];
}
