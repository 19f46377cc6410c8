package com.melnevo.index.thresholds;

import com.melnevo.index.metrics.threshold.DatedMetricThresholdConfigurations;
import com.melnevo.index.metrics.threshold.MetricThresholdConfigurationDefaults;
import com.melnevo.index.metrics.threshold.MetricThresholdConfigurationInterval;
import com.melnevo.index.option.ProjectOptionIndex;
import com.melnevo.index.option.ProjectOptionRegistry;

import java.util.Date;
import java.util.Optional;

import org.solmerio.engine.index.configuration.indexes.MetricThresholdConfigurationIndex;
import org.solmerio.engine.index.configuration.instance.EvaluatedMetricThreshold;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfiguration;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfigurationException;
import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.resource.retrieval_strategy.MetricRetrievalStrategyFactory;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.date.DateUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/** Utility methods for dealing with project-based metric threshold configurations. */
public class ProjectThresholdConfigurationUtils {

	/** Returns the configuration interval for the threshold configuration with the given name. */
	public static MetricThresholdConfigurationInterval getConfigurationInterval(String thresholdConfigurationName,
			Date date, IStorageInfo serviceInfo) throws StorageException {
		return getConfigurationInterval(thresholdConfigurationName, serviceInfo.getProjectId(), date,
				serviceInfo.getProjectStorageSystem(), serviceInfo.getGlobalStorageSystem());
	}

	/** Returns the configuration interval for the threshold configuration with the given name. */
	public static MetricThresholdConfigurationInterval getConfigurationInterval(String thresholdConfigurationName,
			String projectName, Date date, SchemaAwareStorageSystem projectStorageSystem,
			SchemaAwareStorageSystem globalStorageSystem) throws StorageException {
		// The project default name resolves to a configuration that is selected by date. Any other
		// name resolves to a single configuration.
		if (MetricThresholdConfigurationDefaults.isProjectDefaultConfiguration(thresholdConfigurationName)) {
			return getDefaultConfigurationIntervalAtDate(projectName, date, projectStorageSystem, globalStorageSystem);
		}
		return createConfigurationIntervalFromConfigurationName(thresholdConfigurationName, date, projectName,
				projectStorageSystem,
				globalStorageSystem);
	}

	/**
	 * Creates a configuration interval from the threshold configuration with the specific name. The configuration will
	 * be interpreted as constant throughout the (infinite) interval.
	 */
	private static MetricThresholdConfigurationInterval createConfigurationIntervalFromConfigurationName(
			String thresholdConfigurationName,
			Date date, String projectId, SchemaAwareStorageSystem projectStorageSystem,
			SchemaAwareStorageSystem globalStorageSystem) throws StorageException {
		// Base configurations are always loaded on this path. A missing configuration raises
		// StorageException.
		MetricThresholdConfiguration thresholdConfiguration = loadNonProjectDefaultThresholdConfiguration(
				thresholdConfigurationName,
				projectId, projectStorageSystem, globalStorageSystem);
		// The single configuration applies throughout the interval, so the given date does not
		// select between configurations.
		return MetricThresholdConfigurationInterval.createFromSingleConfiguration(thresholdConfiguration, date);
	}

	/**
	 * Returns the dated list of {@link MetricThresholdConfiguration}s for the given project. The name can be the
	 * project default name or a regular configuration name.
	 */
	public static DatedMetricThresholdConfigurations getDatedThresholdConfigurations(IStorageInfo storageInfo,
			String thresholdConfigurationName,
			Date referenceDate)
			throws StorageException {
		if (MetricThresholdConfigurationDefaults.isProjectDefaultConfiguration(thresholdConfigurationName)) {
			return getDefaultDatedConfigurations(storageInfo.getProjectId(), referenceDate,
					storageInfo.getProjectStorageSystem(), storageInfo.getGlobalStorageSystem());
		}

		MetricThresholdConfiguration thresholdConfiguration = loadNonProjectDefaultThresholdConfiguration(
				thresholdConfigurationName,
				storageInfo.getProjectId(), storageInfo.getProjectStorageSystem(),
				storageInfo.getGlobalStorageSystem());
		// A named configuration yields a list with exactly one entry, dated at referenceDate.
		DatedMetricThresholdConfigurations list = new DatedMetricThresholdConfigurations();
		list.addEntry(thresholdConfiguration, referenceDate);
		return list;
	}

	/**
	 * Returns the dated list of {@link MetricThresholdConfiguration}s used as the project default at the given time
	 * interval.
	 */
	private static DatedMetricThresholdConfigurations getDefaultDatedConfigurations(String projectId, Date date,
			SchemaAwareStorageSystem projectStorageSystem, SchemaAwareStorageSystem globalStorageSystem)
			throws StorageException {
		ProjectOptionIndex projectOptionIndex = projectStorageSystem.openProjectIndex(ProjectOptionIndex.class,
				null);
		ProjectThresholdConfigurationsOption option = (ProjectThresholdConfigurationsOption) ProjectOptionRegistry
				.getInstance().getOption("<p>",
						"threshold.configurations", null,
						ProjectThresholdConfigurationsOption.class, projectOptionIndex);
		// This fails as an assertion, not as a StorageException, when the option is not
		// registered.
		CCSMAssert.isNotNull(option, "Option with name'threshold.configurations' does not exist");
		// A dated list defined in the option takes precedence. The fixed fallback below is used
		// only when that list is null.
		if (option.thresholdConfigurationsWithTimeSpecification != null) {
			return DatedMetricThresholdConfigurations
					.createFromConfigurationsWithTimeSpecification(
							option.thresholdConfigurationsWithTimeSpecification, projectId, projectStorageSystem,
							globalStorageSystem);
		}

		DatedMetricThresholdConfigurations datedMetricThresholdConfigurations = new DatedMetricThresholdConfigurations();
		// The fallback is a single configuration loaded by name with its base configurations. The
		// result of that load is not checked for null before it is added.
		datedMetricThresholdConfigurations
				.addEntry(ProjectThresholdConfigurationUtils.loadThresholdConfiguration(
						"Melnevo Default", true,
						projectId, projectStorageSystem, globalStorageSystem), date);
		return datedMetricThresholdConfigurations;
	}

	/**
	 * Returns the {@link MetricThresholdConfigurationInterval} used as the project default at the given time interval.
	 */
	private static MetricThresholdConfigurationInterval getDefaultConfigurationIntervalAtDate(String projectName,
			Date date, SchemaAwareStorageSystem projectStorageSystem, SchemaAwareStorageSystem globalStorageSystem)
			throws StorageException {
		return getDefaultDatedConfigurations(projectName, date, projectStorageSystem, globalStorageSystem)
				.getConfigurationInterval(date);
	}

	/**
	 * Loads the configuration for the given name including its base configurations. Not meant for the project
	 * default configuration.
	 */
	private static MetricThresholdConfiguration loadNonProjectDefaultThresholdConfiguration(
			String thresholdConfigurationName, String projectId, SchemaAwareStorageSystem projectStorageSystem,
			SchemaAwareStorageSystem globalStorageSystem) throws StorageException {

		// The project default is rejected because it can only be resolved through a dated
		// interval, not by loading a single name.
		if (MetricThresholdConfigurationDefaults.isProjectDefaultConfiguration(thresholdConfigurationName)) {
			throw new IllegalArgumentException("This method is for all configurations except the project default.");
		}
		MetricThresholdConfiguration thresholdConfiguration = loadThresholdConfiguration(thresholdConfigurationName,
				true, projectId, projectStorageSystem, globalStorageSystem);
		// A null result from the loader is turned into StorageException, so callers get either a
		// configuration or an exception.
		if (thresholdConfiguration == null) {
			throw new StorageException("Threshold configuration with name " + thresholdConfigurationName + " not found");
		}
		return thresholdConfiguration;
	}

	/**
	 * Loads a threshold configuration, optionally together with its base configurations.
	 *
	 * @param loadBaseConfigurations
	 *            true if base configurations should also be loaded
	 */
	public static MetricThresholdConfiguration loadThresholdConfiguration(String thresholdConfigurationName,
			boolean loadBaseConfigurations, String projectName, SchemaAwareStorageSystem projectStorageSystem,
			SchemaAwareStorageSystem globalStorageSystem) throws StorageException {
		// Passing a null date and false here means a project default name triggers the assertion
		// in the overload below. This overload therefore only serves regular or built-in names.
		return loadThresholdConfiguration(thresholdConfigurationName, loadBaseConfigurations, projectName,
				projectStorageSystem, globalStorageSystem, null, false);
	}

	/**
	 * Loads a threshold configuration. The parameter <code>allowLoadingConfigurationFromDefaultInterval</code>
	 * controls if a configuration for the project default configuration name is allowed to be loaded from the
	 * configuration interval.
	 * <p>
	 * <b>The parameter allowLoadingConfigurationFromDefaultInterval is meant for internal usage only!</b>
	 */
	public static MetricThresholdConfiguration loadThresholdConfiguration(
			String thresholdConfigurationName,
			boolean loadBaseConfigurations, IStorageInfo storageInfo, HistoryAccessOption historyAccessOption,
			boolean allowLoadingConfigurationFromDefaultInterval)
			throws StorageException {
		// If the history access option refers to HEAD, we do not want to retrieve the dated list of
		// configurations that was defined in the past. Instead we want to get the current list of configurations,
		// so today's date is used.
		Date date = DateUtils.getNowWithoutTime();
		// For a historical read, the access option's timestamp selects which dated configuration
		// was active. For a HEAD read, the date stays today with the time part removed.
		if (!historyAccessOption.isReadHead()) {
			date = new Date(historyAccessOption.getTimestamp());
		}
		return loadThresholdConfiguration(thresholdConfigurationName, loadBaseConfigurations,
				storageInfo.getProjectId(), storageInfo.getProjectStorageSystem(), storageInfo.getGlobalStorageSystem(),
				date, allowLoadingConfigurationFromDefaultInterval);
	}

	/**
	 * Loads a threshold configuration. The parameter <code>allowLoadingConfigurationFromDefaultInterval</code>
	 * controls if a configuration for the project default configuration name is allowed to be loaded from the
	 * configuration interval.
	 * <p>
	 * <b>The parameter allowLoadingConfigurationFromDefaultInterval is meant for internal usage only!</b>
	 */
	public static MetricThresholdConfiguration loadThresholdConfiguration(
			String thresholdConfigurationName,
			boolean loadBaseConfigurations, String projectName, SchemaAwareStorageSystem projectStorageSystem,
			SchemaAwareStorageSystem globalStorageSystem, Date date, boolean allowLoadingConfigurationFromDefaultInterval)
			throws StorageException {
		if (MetricThresholdConfigurationDefaults.isProjectDefaultConfiguration(thresholdConfigurationName)) {
			// The caller must opt in explicitly. Otherwise the project default name would quietly
			// resolve to whichever configuration is active at the date.
			CCSMAssert.isTrue(allowLoadingConfigurationFromDefaultInterval,
					"Not allowed to pick a configuration from the interval");
			return getDefaultConfigurationIntervalAtDate(projectName, date, projectStorageSystem, globalStorageSystem)
					.getConfigurationAtDate(date);
		}
		// Built-in configurations are not stored. They are generated from the project's current
		// metric schema, read at the unbranched head regardless of the given date, and base
		// configurations do not apply to them.
		if (MetricThresholdConfigurationDefaults.isBuiltInThresholdConfiguration(thresholdConfigurationName)) {
			// The project name is converted into a uniform path, because the metric retrieval
			// strategy is looked up by path.
			UniformPath uniformPath = UniformPathCompatibilityUtil.convert(projectName);
			MetricDirectorySchema schema = MetricRetrievalStrategyFactory.getStrategy(uniformPath,
					projectStorageSystem).getMetricDirectorySchema(HistoryAccessOption.readHeadUnbranched());
			return MetricThresholdConfigurationDefaults.createMelnevoDefaultConfiguration(schema,
					thresholdConfigurationName);
		}

		return loadNonBuiltInThresholdConfiguration(globalStorageSystem, thresholdConfigurationName,
				loadBaseConfigurations);
	}

	/**
	 * Loads a threshold configuration from the config index. This is meant for all threshold configurations that
	 * aren't built-in and not Melnevo's project default threshold configuration.
	 */
	private static MetricThresholdConfiguration loadNonBuiltInThresholdConfiguration(
			SchemaAwareStorageSystem globalStorageSystem,
			String thresholdConfigurationName, boolean loadBaseConfigurations) throws StorageException {
		MetricThresholdConfigurationIndex metricConfigurationIndex = globalStorageSystem
				.openGlobalIndex(MetricThresholdConfigurationIndex.class, null);
		// Configurations that are neither built-in nor the project default come from the global
		// index. Whether a missing name yields null is up to that index.
		if (loadBaseConfigurations) {
			return metricConfigurationIndex.getConfigurationAndLoadBaseConfiguration(thresholdConfigurationName);
		}
		return metricConfigurationIndex.getConfigurationWithoutLoadingBaseConfiguration(thresholdConfigurationName);
	}

	/**
	 * Evaluates a threshold with the given name under the given project within a configuration interval defined by the
	 * given threshold configuration name.
	 *
	 * @param thresholdDisplayName
	 *            - the name of the threshold to evaluate
	 * @param evaluationDate
	 *            the date describing the time at which the threshold has to be evaluated. Mostly equal to the current
	 *            date.
	 *
	 * @throws StorageException
	 *             if the desired configuration is not found
	 * @throws MetricThresholdConfigurationException
	 *             if the configurations containing the threshold are not evaluatable
	 */
	public static Optional<EvaluatedMetricThreshold> evaluateThreshold(
			String thresholdConfigurationName, IStorageInfo storageInfo,
			String thresholdGroupName, String thresholdDisplayName,
			Date evaluationDate) throws MetricThresholdConfigurationException, StorageException {

		// This goes through getConfigurationInterval, so a project default name is resolved by
		// evaluationDate and any other name is treated as constant over time.
		MetricThresholdConfigurationInterval relevantThresholdInterval = getConfigurationInterval(
				thresholdConfigurationName, evaluationDate, storageInfo);
		return relevantThresholdInterval.evaluateThresholdWithDefaultLogic(thresholdDisplayName, thresholdGroupName,
				evaluationDate);
	}
}
