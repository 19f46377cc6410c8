package com.melnevo.index.configuration;

import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.MelnevoVersionContainer;
import com.melnevo.index.configuration.service.EMetricThresholdConfigurationVersion;

import org.solmerio.engine.index.configuration.indexes.MetricThresholdConfigurationIndex;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfiguration;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfigurationException;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.permissions.ServicePermissions;
import org.solmerio.engine.service.permissions.UnauthorizedException;
import org.solmerio.engine.service.permissions.roles.EBasicPermission;
import org.solmerio.engine.service.permissions.roles.EBasicPermissionScope;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;

/**
 * Utility class providing convenience methods for threshold configurations.
 */
public class MetricThresholdConfigurationUtils {

	/** Parse and migrate the metric threshold configuration from the given byte array. */
	static MetricThresholdConfiguration parseAndMigrateThresholdConfiguration(byte[] xmlContent)
			throws MigrationException {
		// The content is read as versioned JSON despite the parameter name, and older versions are
		// migrated up to CURRENT_VERSION.
		return MelnevoVersionContainer.<MetricThresholdConfiguration> fromJson(xmlContent,
				MetricThresholdConfiguration.class, EMetricThresholdConfigurationVersion.CURRENT_VERSION,
				"metric threshold configuration");
	}

	/**
	 * Parses the passed {@link MetricThresholdConfiguration}, checks the permissions (if given),
	 * creates it in the given index and returns the parsed instance
	 *
	 * @param validate
	 *            if true, the metric threshold configuration is validated
	 */
	public static MetricThresholdConfiguration createMetricThresholdConfiguration(byte[] data,
			MetricThresholdConfigurationIndex metricThresholdIndex, ServicePermissions permissions, boolean validate,
			SchemaAwareStorageSystem globalStorageSystem) throws MigrationException {
		// Parsing happens before validation and permission checks, so malformed input fails with
		// MigrationException before any storage access.
		MetricThresholdConfiguration metricThresholdConfiguration = parseAndMigrateThresholdConfiguration(data);
		try {
			if (validate) {
				// Validation loads base configurations and may adjust the parsed data before it is
				// stored below.
				validateMetricThresholdConfiguration(metricThresholdConfiguration, metricThresholdIndex,
						globalStorageSystem);
			}

			// A null permissions argument skips all permission checks.
			if (permissions != null) {
				// The existing entry is looked up by name without loading its base configuration,
				// because only its existence matters here. A missing entry needs the global create
				// permission, and an existing one needs edit permission on that name.
				MetricThresholdConfiguration currentMetricThresholdConfiguration = metricThresholdIndex
						.getConfigurationWithoutLoadingBaseConfiguration(metricThresholdConfiguration.getName());
				if (currentMetricThresholdConfiguration == null) {
					permissions.checkGlobalPermissionWithLegacyException(
							EGlobalPermission.CREATE_METRIC_THRESHOLD_CONFIGURATIONS);
				} else {
					permissions.checkBasicPermissionWithLegacyException(
							EBasicPermissionScope.METRIC_THRESHOLD_CONFIGURATIONS,
							metricThresholdConfiguration.getName(), EBasicPermission.EDIT);
				}
			}

			// Storing by name replaces any existing configuration with the same name.
			metricThresholdIndex.setValue(metricThresholdConfiguration.getName(), metricThresholdConfiguration);
			return metricThresholdConfiguration;
		} catch (MetricThresholdConfigurationException e) {
			// Every checked failure is wrapped in MigrationException, so callers only need to
			// handle one exception type.
			throw new MigrationException("Configuration is invalid: " + e.getMessage(), e);
		} catch (StorageException e) {
			throw new MigrationException(
					"Storage error during creation of metric threshold configuration: " + e.getMessage(), e);
		} catch (UnauthorizedException e) {
			throw new MigrationException(
					"Permission issues during creation of metric threshold configuration: " + e.getMessage(), e);
		}
	}

	/**
	 * Validates the passed {@link MetricThresholdConfiguration}.
	 * <p>
	 * The base configurations are loaded, the data is adjusted and validated, and afterward the configuration is
	 * validated against the global storage system.
	 *
	 * @throws MetricThresholdConfigurationException
	 *             on any error with the configuration
	 * @throws StorageException
	 *             on error accessing the storage system
	 */
	public static void validateMetricThresholdConfiguration(MetricThresholdConfiguration metricThresholdConfiguration,
			MetricThresholdConfigurationIndex metricThresholdIndex, SchemaAwareStorageSystem globalStorageSystem)
			throws StorageException, MetricThresholdConfigurationException {
		// Base configurations have to be loaded before adjustAndValidateData runs, because the
		// adjustment and validation depend on them.
		metricThresholdIndex.loadBaseConfigurations(metricThresholdConfiguration);
		metricThresholdConfiguration.adjustAndValidateData();
		// The global check runs last, on the already adjusted data.
		ProjectValidationUtils.validateMetricThresholdConfiguration(metricThresholdConfiguration, globalStorageSystem);
	}
}
