package com.melnevo.index.configuration.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.melnevo.core.migration.IJsonFileVersion;
import com.melnevo.core.migration.JsonMigrator;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.migrators.MigrateVersion101Dashboards;

import org.solmerio.engine.index.configuration.instance.MetricThresholdConfiguration;

/**
 * Lists all known versions in which a {@link MetricThresholdConfiguration} is
 * saved as a file.
 */
public enum EMetricThresholdConfigurationVersion implements IJsonFileVersion<MetricThresholdConfiguration> {

	/** Version 7 of metric thresholds */
	THRESHOLD_CONFIGURATION_VERSION_7 {
		// This is the oldest known version; there is no earlier format to migrate from, so
		// reaching this migration is unsupported.
		@Override
		public String migrate(String xml) throws MigrationException {
			throw new UnsupportedOperationException();
		}
	},

	/** Version 8 of metric thresholds */
	THRESHOLD_CONFIGURATION_VERSION_8 {
		@Override
		public String migrate(String content) throws MigrationException {
			// JsonMigrator applies migrateTestPath to the parsed JSON object and returns the
			// serialized result.
			return new JsonMigrator(EMetricThresholdConfigurationVersion::migrateTestPath).migrate(content);
		}
	};

	/** Always points to the last entry, which is the current version */
	public static final EMetricThresholdConfigurationVersion CURRENT_VERSION = values()[values().length - 1];

	/**
	 * The possible values of the metric threshold subPath property were changed
	 * from {@code -test-} to {@code -test-execution-}. This migration updates
	 * outdated paths to the new format.
	 */
	private static void migrateTestPath(ObjectNode jsonNodes) {
		ArrayNode metricThresholdGroupList = (ArrayNode) jsonNodes.get("metricThresholdGroupList");
		// Files without a group list are left unchanged.
		if (metricThresholdGroupList == null) {
			return;
		}

		for (JsonNode metricThresholdGroup : metricThresholdGroupList) {
			ArrayNode metricThresholdList = (ArrayNode) metricThresholdGroup.get("metricThresholdList");
			// Groups without a threshold list are skipped rather than failing the migration.
			if (metricThresholdList == null) {
				continue;
			}
			for (JsonNode metricThreshold : metricThresholdList) {
				migrateTestPathInMetricThreshold((ObjectNode) metricThreshold);
			}
		}
	}

	/** Update metric thresholds to the new path format */
	private static void migrateTestPathInMetricThreshold(ObjectNode metricThreshold) {
		TextNode subPath = (TextNode) metricThreshold.get("subPath");
		// Only sub paths starting with "-test-" are converted; all others, and thresholds without
		// a sub path, are kept as they are.
		if (subPath == null || !subPath.textValue().startsWith("-test-")) {
			return;
		}

		String convertedSubPath = MigrateVersion101Dashboards.convertTestToTestExecution(subPath.textValue());
		metricThreshold.set("subPath", JsonNodeFactory.instance.textNode(convertedSubPath));
	}
}
