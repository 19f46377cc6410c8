/*
 * Turns raw stored configuration bytes into a MetricThresholdConfiguration, can validate it,
 * checks the caller's rights and writes it to the threshold index.
 * createMetricThresholdConfiguration drives the path: parse and migrate to the current version,
 * validate when asked, and check either the create or the edit right depending on whether the name
 * already exists in the index. It then stores the result under the configuration's own name.
 * Validation, storage and permission failures are all rethrown as MigrationException, so callers
 * handle a single exception type.
 */
package com.melnevo.index.configuration;

import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.MelnevoVersionContainer;
import com.melnevo.index.configuration.service.EMetricThresholdConfigurationVersion;

import jakarta.ws.rs.ForbiddenException;

import org.solmerio.engine.index.configuration.indexes.MetricThresholdConfigurationIndex;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfiguration;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfigurationException;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.permissions.ServicePermissions;
import org.solmerio.engine.service.permissions.roles.EBasicPermission;
import org.solmerio.engine.service.permissions.roles.EBasicPermissionScope;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;

/**
 * Utilities related to creating and storing metric threshold configurations.
 */
public class MetricThresholdConfigurationUtils {

	/**
	 * Deserializes through MelnevoVersionContainer.fromJson. It passes
	 * EMetricThresholdConfigurationVersion.CURRENT_VERSION as the target version and a
	 * human-readable label for the content; parse or migration problems surface as
	 * MigrationException.
	 */
	static MetricThresholdConfiguration parseAndMigrateThresholdConfiguration(byte[] xmlContent)
			throws MigrationException {
		return MelnevoVersionContainer.fromJson(xmlContent, MetricThresholdConfiguration.class,
				EMetricThresholdConfigurationVersion.CURRENT_VERSION,
				"metric threshold configuration");
	}

	/**
	 * Creates metric threshold data from the given raw content.
	 * Returns the data object. If validate is true, it will be validated using the
	 * given threshold index and storage system. If it is invalid, this will cause a
	 * {@link MigrationException}.
	 */
	public static MetricThresholdConfiguration createMetricThresholdConfiguration(byte[] data,
			MetricThresholdConfigurationIndex metricThresholdIndex, ServicePermissions permissions, boolean validate,
			GlobalStorageSystem globalStorageSystem) throws MigrationException {

		MetricThresholdConfiguration metricThresholdConfiguration = parseAndMigrateThresholdConfiguration(data);

		// When validate is true, validation runs before the permission check and before setValue,
		// so a configuration that fails validation is not written to the index.
		try {
			if (validate) {
				validateMetricThresholdConfiguration(metricThresholdConfiguration, metricThresholdIndex,
						globalStorageSystem);
			}

			// A null permissions object skips every check. Otherwise the lookup by name picks the
			// right that is needed: a name not yet in the index needs the global create
			// permission, and an existing name needs edit permission on that configuration.
			if (permissions != null) {
				MetricThresholdConfiguration currentMetricThresholdConfiguration = metricThresholdIndex
						.getConfigurationWithoutLoadingBaseConfiguration(metricThresholdConfiguration.getName());
				if (currentMetricThresholdConfiguration == null) {
					permissions.checkGlobalPermission(EGlobalPermission.CREATE_METRIC_THRESHOLD_CONFIGURATIONS);
				} else {
					permissions.checkBasicPermission(EBasicPermissionScope.METRIC_THRESHOLD_CONFIGURATIONS,
							metricThresholdConfiguration.getName(), EBasicPermission.EDIT);
				}
			}

			// The storage key is the name read from the parsed content, not a separate argument.
			metricThresholdIndex.setValue(metricThresholdConfiguration.getName(), metricThresholdConfiguration);
			return metricThresholdConfiguration;
		} catch (MetricThresholdConfigurationException e) {
			// Each of the three checked failures is wrapped with a descriptive prefix, and the
			// original exception is kept as the cause.
			throw new MigrationException("Configuration is invalid: " + e.getMessage(), e);
		} catch (StorageException e) {
			throw new MigrationException(
					"Storage error during creation of metric threshold configuration: " + e.getMessage(), e);
		} catch (ForbiddenException e) {
			throw new MigrationException(
					"Permission issues during creation of metric threshold configuration: " + e.getMessage(), e);
		}
	}

	/**
	 * Validates the given threshold configuration.
	 */
	public static void validateMetricThresholdConfiguration(MetricThresholdConfiguration metricThresholdConfiguration,
			MetricThresholdConfigurationIndex metricThresholdIndex, GlobalStorageSystem globalStorageSystem)
			throws StorageException, MetricThresholdConfigurationException {

		// Base configurations are loaded for this configuration before adjustAndValidateData runs
		// on it. The project-level check against the global storage system comes last.
		metricThresholdIndex.loadBaseConfigurations(metricThresholdConfiguration);

		metricThresholdConfiguration.adjustAndValidateData();

		ProjectValidationUtils.validateMetricThresholdConfiguration(metricThresholdConfiguration, globalStorageSystem);
	}
}
