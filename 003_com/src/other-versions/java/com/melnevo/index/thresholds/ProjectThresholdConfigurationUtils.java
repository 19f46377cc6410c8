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

/** Helper methods for threshold configuration */
public class ProjectThresholdConfigurationUtils {

	/**
	 * Returns the {@link MetricThresholdConfigurationInterval} for the given threshold configuration name. The
	 * returned interval is guaranteed to be non-null if and only if no exception is thrown.
	 *
	 * @param thresholdConfigurationName the name of the threshold configuration
	 * @param date                       the date to use
	 * @param serviceInfo                object holding all needed information to access base configurations etc
	 * @throws StorageException         If the configuration does not exist or cannot be loaded due to storage errors
	 */
	public static MetricThresholdConfigurationInterval getConfigurationInterval(String thresholdConfigurationName,
																				Date date, IStorageInfo serviceInfo)
			throws StorageException {
		return getConfigurationInterval(thresholdConfigurationName, serviceInfo.getProjectId(), date,
				serviceInfo.getProjectStorageSystem(),
				serviceInfo.getGlobalStorageSystem());
	}

	/**
	 * Returns the {@link MetricThresholdConfigurationInterval} for the given threshold configuration name. The
	 * returned interval is guaranteed to be non-null if and only if no exception is thrown.
	 *
	 * @param thresholdConfigurationName the name of the threshold configuration
	 * @param projectName                the projectName
	 * @param date                       the date to use
	 * @param projectStorageSystem       the {@link SchemaAwareStorageSystem} for the project
	 * @param globalStorageSystem        the {@link SchemaAwareStorageSystem} for the global storage
	 * @throws StorageException         If the configuration does not exist or cannot be loaded due to storage errors
	 */
	public static MetricThresholdConfigurationInterval getConfigurationInterval(String thresholdConfigurationName,
																				String projectName, Date date,
																				SchemaAwareStorageSystem
																						projectStorageSystem,
																				SchemaAwareStorageSystem
																						globalStorageSystem)
			throws StorageException {
		// The project default is resolved through dated entries, so it can differ by date; any
		// other name maps to a single configuration for every date.
		if (MetricThresholdConfigurationDefaults.isProjectDefaultConfiguration(thresholdConfigurationName)) {
			return getDefaultConfigurationIntervalAtDate(projectName, date, projectStorageSystem, globalStorageSystem);
		}
		return createConfigurationIntervalFromConfigurationName(thresholdConfigurationName, date, projectName,
				projectStorageSystem, globalStorageSystem);
	}

	private static MetricThresholdConfigurationInterval createConfigurationIntervalFromConfigurationName(
			String thresholdConfigurationName, Date date, String projectName,
			SchemaAwareStorageSystem projectStorageSystem,
			SchemaAwareStorageSystem globalStorageSystem)
			throws StorageException {
		MetricThresholdConfiguration thresholdConfiguration =
				loadNonProjectDefaultThresholdConfiguration(thresholdConfigurationName, projectName, projectStorageSystem,
						globalStorageSystem);
		// A named configuration is wrapped as an interval around one configuration, so callers
		// treat both cases the same way.
		return MetricThresholdConfigurationInterval.createFromSingleConfiguration(thresholdConfiguration, date);
	}

	/**
	 * Builds the {@link DatedMetricThresholdConfigurations} for the given threshold configuration name.
	 *
	 * @param storageInfo                 the {@link IStorageInfo} for the project, used to load the base thresholds
	 * @param thresholdConfigurationName  the name of the threshold configuration
	 * @param referenceDate               the date at which the configuration is added
	 */
	public static DatedMetricThresholdConfigurations getDatedThresholdConfigurations(IStorageInfo storageInfo,
																					 String thresholdConfigurationName,
																					 Date referenceDate)
			throws StorageException {
		if (MetricThresholdConfigurationDefaults.isProjectDefaultConfiguration(thresholdConfigurationName)) {
			return getDefaultDatedConfigurations(storageInfo.getProjectId(), referenceDate,
					storageInfo.getProjectStorageSystem(),
					storageInfo.getGlobalStorageSystem());
		}

		MetricThresholdConfiguration thresholdConfiguration = loadNonProjectDefaultThresholdConfiguration(
				thresholdConfigurationName, storageInfo.getProjectId(),
				storageInfo.getProjectStorageSystem(),
				storageInfo.getGlobalStorageSystem());
		DatedMetricThresholdConfigurations list = new DatedMetricThresholdConfigurations();
		// A named configuration has exactly one dated entry, starting at the reference date.
		list.addEntry(thresholdConfiguration, referenceDate);
		return list;
	}

	@SuppressWarnings("unchecked")
	private static DatedMetricThresholdConfigurations getDefaultDatedConfigurations(String projectName, Date date,
																					SchemaAwareStorageSystem projectStorageSystem,
																					SchemaAwareStorageSystem globalStorageSystem)
			throws StorageException {
		ProjectOptionIndex projectOptionIndex =
				(ProjectOptionIndex) projectStorageSystem.openProjectIndex(ProjectOptionIndex.class, null);

		ProjectThresholdConfigurationsOption option =
				ProjectOptionRegistry.getInstance()
						.getOption(
								"<p>",
								"threshold.configurations",
								null,
								ProjectThresholdConfigurationsOption.class,
								projectOptionIndex);

		// The option lookup must find a registered option; a null here fails the assertion rather
		// than falling back.
		CCSMAssert.isNotNull(option, "Option with name'threshold.configurations' does not exist");
		// Time-specified configurations take precedence; otherwise the default configuration is
		// used alone from the given date.
		if (option.thresholdConfigurationsWithTimeSpecification != null) {
			return DatedMetricThresholdConfigurations.createFromConfigurationsWithTimeSpecification(
					option.thresholdConfigurationsWithTimeSpecification, projectName, projectStorageSystem,
					globalStorageSystem);
		} else {
			DatedMetricThresholdConfigurations datedMetricThresholdConfigurations =
					new DatedMetricThresholdConfigurations();
			datedMetricThresholdConfigurations
					.addEntry(
							loadThresholdConfiguration("Melnevo Default", true, projectName, projectStorageSystem, globalStorageSystem),
							date);
			return datedMetricThresholdConfigurations;
		}
	}

	private static MetricThresholdConfigurationInterval getDefaultConfigurationIntervalAtDate(String projectName,
																							  Date date,
																							  SchemaAwareStorageSystem projectStorageSystem,
																							  SchemaAwareStorageSystem globalStorageSystem)
			throws StorageException {
		return getDefaultDatedConfigurations(projectName, date, projectStorageSystem, globalStorageSystem)
				.getConfigurationInterval(date);
	}

	private static MetricThresholdConfiguration loadNonProjectDefaultThresholdConfiguration(
			String thresholdConfigurationName,
			String projectName,
			SchemaAwareStorageSystem
					projectStorageSystem,
			SchemaAwareStorageSystem globalStorageSystem)
			throws StorageException {
		// Loading the project default by name would recurse into the interval logic, so it is
		// rejected outright.
		if (MetricThresholdConfigurationDefaults.isProjectDefaultConfiguration(thresholdConfigurationName)) {
			throw new IllegalArgumentException(
					"This method is for all configurations except the project default.");
		}

		MetricThresholdConfiguration thresholdConfiguration;
		thresholdConfiguration =
				loadThresholdConfiguration(thresholdConfigurationName, true, projectName, projectStorageSystem,
						globalStorageSystem);
		// A missing stored configuration comes back as null and is turned into a StorageException,
		// so callers get either a configuration or an exception.
		if (thresholdConfiguration == null) {
			throw new StorageException("Threshold configuration with name " + thresholdConfigurationName +
					" not found");
		}
		return thresholdConfiguration;
	}

	/**
	 * Determines the threshold configuration with the given name.
	 *
	 * @param thresholdConfigurationName the name of the threshold configuration
	 * @param loadBaseConfigurations     if true then the base configurations will also be loaded. Only applies to
	 *                                   configurations that are not built in.
	 * @param projectName				 the projectName
	 * @param projectStorageSystem       the {@link SchemaAwareStorageSystem} for the project
	 * @param globalStorageSystem        the {@link SchemaAwareStorageSystem} for the global storage
	 * @return the thresholds that should be used for the given Project
	 */
	public static MetricThresholdConfiguration loadThresholdConfiguration(String thresholdConfigurationName,
																		  boolean loadBaseConfigurations, String projectName, SchemaAwareStorageSystem projectStorageSystem,
																		  SchemaAwareStorageSystem globalStorageSystem)
			throws StorageException {
		// Passing no date and disallowing the default interval means this overload must not be
		// used with the project default name, or the assertion below fails.
		return loadThresholdConfiguration(thresholdConfigurationName, loadBaseConfigurations, projectName, projectStorageSystem,
				globalStorageSystem, null,
				false);
	}

	/**
	 * Determines the threshold configuration with the given name.
	 *
	 * @param thresholdConfigurationName                  the name of the threshold configuration
	 * @param loadBaseConfigurations                      if true then the base configurations will also be loaded. Only applies to
	 *                                                     configurations that are not built in.
	 * @param storageInfo                                 the {@link IStorageInfo} for the project
	 * @param historyAccessOption                         determines the reference date; the current day if it reads
	 *                                                     the head, otherwise its timestamp
	 * @param allowLoadingConfigurationFromDefaultInterval see {@link ProjectThresholdConfigurationsOption} defines
	 *                                                     whether it is ok to
	 *                                                     load configurations from the default configuration interval.
	 * @return the threshold configuration for the given name and the given reference date
	 */
	public static MetricThresholdConfiguration loadThresholdConfiguration(
			String thresholdConfigurationName,
			boolean loadBaseConfigurations,
			IStorageInfo storageInfo,
			HistoryAccessOption historyAccessOption,
			boolean allowLoadingConfigurationFromDefaultInterval
	)
			throws StorageException {
		// The head reads with today's date truncated to midnight; a historic read uses the exact
		// timestamp of the access option.
		Date date = DateUtils.getNowWithoutTime();
		if (!historyAccessOption.isReadHead()) {
			date = new Date(historyAccessOption.getTimestamp());
		}
		return loadThresholdConfiguration(thresholdConfigurationName, loadBaseConfigurations, storageInfo.getProjectId(),
				storageInfo.getProjectStorageSystem(), storageInfo.getGlobalStorageSystem(),
				date, allowLoadingConfigurationFromDefaultInterval);
	}

	public static MetricThresholdConfiguration loadThresholdConfiguration(String thresholdConfigurationName,
																		  boolean loadBaseConfigurations,
																		  String projectName,
																		  SchemaAwareStorageSystem projectStorageSystem,
																		  SchemaAwareStorageSystem globalStorageSystem,
																		  Date date,
																		  boolean allowLoadingConfigurationFromDefaultInterval)
			throws StorageException {

		// The project default is not one stored configuration, so it is picked from the dated
		// interval at the given date, and only when the caller explicitly permits it.
		if (MetricThresholdConfigurationDefaults.isProjectDefaultConfiguration(thresholdConfigurationName)) {
			CCSMAssert.isTrue(allowLoadingConfigurationFromDefaultInterval,
					"Not allowed to pick a configuration from the interval");
			return getDefaultConfigurationIntervalAtDate(projectName, date, projectStorageSystem, globalStorageSystem)
					.getConfigurationAtDate(date);
		}
		// Built-in configurations are generated from the project's metric schema rather than
		// loaded from storage, so loadBaseConfigurations has no effect here.
		if (MetricThresholdConfigurationDefaults.isBuiltInThresholdConfiguration(thresholdConfigurationName)) {
			UniformPath uniformPath = UniformPathCompatibilityUtil.convert(projectName);
			MetricDirectorySchema schema =
					MetricRetrievalStrategyFactory.getStrategy(uniformPath, projectStorageSystem)
							.getMetricDirectorySchema();
			return MetricThresholdConfigurationDefaults
					.createMelnevoDefaultConfiguration(schema, thresholdConfigurationName);
		}

		// Stored configurations live in global storage, so projectName and date do not influence
		// this lookup.
		return loadNonBuiltInThresholdConfiguration(globalStorageSystem, thresholdConfigurationName,
				loadBaseConfigurations);
	}

	private static MetricThresholdConfiguration loadNonBuiltInThresholdConfiguration(
			SchemaAwareStorageSystem globalStorageSystem, String thresholdConfigurationName,
			boolean loadBaseConfigurations)
			throws StorageException {
		MetricThresholdConfigurationIndex metricConfigurationIndex =
				(MetricThresholdConfigurationIndex) globalStorageSystem
						.openGlobalIndex(MetricThresholdConfigurationIndex.class, null);
		// Base configurations are only merged in when requested; otherwise only the
		// configuration's own thresholds are returned.
		if (loadBaseConfigurations) {
			return metricConfigurationIndex
					.getConfigurationAndLoadBaseConfiguration(thresholdConfigurationName);
		} else {
			return metricConfigurationIndex
					.getConfigurationWithoutLoadingBaseConfiguration(thresholdConfigurationName);
		}
	}

	/** Evaluate the given threshold */
	public static Optional<EvaluatedMetricThreshold> evaluateThreshold(
			String thresholdConfigurationName, IStorageInfo storageInfo,
			String thresholdGroupName, String thresholdDisplayName,
			Date evaluationDate) throws MetricThresholdConfigurationException, StorageException {
		// Throws a StorageException for unknown names, so an empty result comes only from the
		// threshold evaluation itself.
		MetricThresholdConfigurationInterval relevantThresholdInterval = getConfigurationInterval(
				thresholdConfigurationName, evaluationDate, storageInfo);

		return relevantThresholdInterval.evaluateThresholdWithDefaultLogic(thresholdDisplayName,
				thresholdGroupName, evaluationDate);
	}
}
