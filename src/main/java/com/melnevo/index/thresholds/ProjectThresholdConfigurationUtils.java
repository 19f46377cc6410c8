/*
 * Resolves metric threshold configurations for a project by name, in three kinds: the project
 * default, built-in configurations, and configurations kept in the global
 * MetricThresholdConfigurationIndex. The project default is a dated list read from the project
 * option "threshold.configurations". When that list is null or empty, it is instead a single
 * "Melnevo Default" entry dated at the requested date, and a date then selects an interval or a
 * configuration from it. Any other name resolves to one configuration, wrapped in an interval or a
 * one-entry dated list at the given date. The IStorageInfo overloads only unpack ids and storage
 * systems before delegating.
 */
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
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.resource.retrieval_strategy.MetricRetrievalStrategyFactory;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.date.DateUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

public class ProjectThresholdConfigurationUtils {

	public static MetricThresholdConfigurationInterval getConfigurationInterval(
			String thresholdConfigurationName, Date date, IStorageInfo serviceInfo) throws StorageException {
		// Only unpacks the storage info; the caller's date is passed through unchanged.
		return getConfigurationInterval(thresholdConfigurationName, serviceInfo.getInternalId(), date, serviceInfo.getProjectStorageSystem(), serviceInfo.getGlobalStorageSystem());
	}

	public static MetricThresholdConfigurationInterval getConfigurationInterval(
			String thresholdConfigurationName, InternalProjectId projectName, Date date, SchemaAwareStorageSystem projectStorageSystem, SchemaAwareStorageSystem globalStorageSystem) throws StorageException {
		if (MetricThresholdConfigurationDefaults.isProjectDefaultConfiguration(thresholdConfigurationName)) {
			return getDefaultConfigurationIntervalAtDate(projectName, date, projectStorageSystem, globalStorageSystem);
		}

		return createConfigurationIntervalFromConfigurationName(thresholdConfigurationName, date, projectName, projectStorageSystem, globalStorageSystem);
	}

	/**
	 * Whatever date is given, the interval holds just this one configuration; an unknown name
	 * fails before this point with a StorageException.
	 */
	private static MetricThresholdConfigurationInterval createConfigurationIntervalFromConfigurationName(String thresholdConfigurationName, Date date, InternalProjectId projectName, SchemaAwareStorageSystem projectStorageSystem, SchemaAwareStorageSystem globalStorageSystem) throws StorageException {
		MetricThresholdConfiguration thresholdConfiguration = loadNonProjectDefaultThresholdConfiguration(
				thresholdConfigurationName, projectName, projectStorageSystem, globalStorageSystem);
		return MetricThresholdConfigurationInterval.createFromSingleConfiguration(thresholdConfiguration, date);
	}

	public static DatedMetricThresholdConfigurations getDatedThresholdConfigurations(
			IStorageInfo storageInfo, String thresholdConfigurationName, Date referenceDate) throws StorageException {
		// For the project default the whole dated list is returned, and referenceDate only dates
		// the fallback entry. For any other name the result has one entry dated at referenceDate.
		if (MetricThresholdConfigurationDefaults.isProjectDefaultConfiguration(thresholdConfigurationName)) {
			return getDefaultDatedConfigurations(storageInfo.getInternalId(), referenceDate, storageInfo.getProjectStorageSystem(), storageInfo.getGlobalStorageSystem());
		}

		MetricThresholdConfiguration thresholdConfiguration = loadNonProjectDefaultThresholdConfiguration(
				thresholdConfigurationName, storageInfo.getInternalId(), storageInfo.getProjectStorageSystem(), storageInfo.getGlobalStorageSystem());
		DatedMetricThresholdConfigurations list = new DatedMetricThresholdConfigurations();
		list.addEntry(thresholdConfiguration, referenceDate);
		return list;
	}

	private static DatedMetricThresholdConfigurations getDefaultDatedConfigurations(
		InternalProjectId projectName, Date date, SchemaAwareStorageSystem projectStorageSystem, SchemaAwareStorageSystem globalStorageSystem) throws StorageException {
		ProjectOptionIndex projectOptionIndex = projectStorageSystem
				.openProjectIndex(ProjectOptionIndex.class, null);
		ProjectThresholdConfigurationsOption option = ProjectOptionRegistry.getInstance().getOption("<p>", "threshold.configurations", null, ProjectThresholdConfigurationsOption.class,
						projectOptionIndex);
		// A missing option stops here with an assertion error rather than reaching the null check
		// on its list.
		CCSMAssert.isNotNull(option, "Option with name'threshold.configurations' does not exist");
		
		// A null or empty dated list falls back to a single "Melnevo Default" configuration
		// dated at the given date.
		if(option.thresholdConfigurationsWithTimeSpecification != null && !option.thresholdConfigurationsWithTimeSpecification.isEmpty()) {
				// Each time-specified entry is resolved using the project id and both storage
				// systems, so on this branch the option's list, not the date argument, determines
				// the entries' dates.
				return DatedMetricThresholdConfigurations.createFromConfigurationsWithTimeSpecification(
						option.thresholdConfigurationsWithTimeSpecification, projectName, projectStorageSystem, globalStorageSystem);
		}
			  
		DatedMetricThresholdConfigurations datedMetricThresholdConfigurations = new DatedMetricThresholdConfigurations();
		// The fallback goes through the public loader with base configurations loaded, which
		// resolves the project's public id and passes a null date with interval loading
		// disallowed.
		datedMetricThresholdConfigurations.addEntry(loadThresholdConfiguration(
				"Melnevo Default", true, projectName, projectStorageSystem, globalStorageSystem), date);
		return datedMetricThresholdConfigurations;
	}

	private static MetricThresholdConfigurationInterval getDefaultConfigurationIntervalAtDate(
			InternalProjectId projectName, Date date, SchemaAwareStorageSystem projectStorageSystem, SchemaAwareStorageSystem globalStorageSystem) throws StorageException {
		DatedMetricThresholdConfigurations list = getDefaultDatedConfigurations(projectName, date, projectStorageSystem, globalStorageSystem);
		// The interval covering the date is chosen from the dated list; with the fallback, the
		// single entry is dated at this same date.
		return list.getConfigurationInterval(date);
	}

	private static MetricThresholdConfiguration loadNonProjectDefaultThresholdConfiguration(
			String thresholdConfigurationName, InternalProjectId projectName, SchemaAwareStorageSystem projectStorageSystem, SchemaAwareStorageSystem globalStorageSystem) throws StorageException {
		// Project default names are rejected here; both callers route them to the dated default
		// list beforehand.
		if (MetricThresholdConfigurationDefaults.isProjectDefaultConfiguration(thresholdConfigurationName)) {
			throw new IllegalArgumentException(
					"This method is for all configurations except the project default.");
		}

		MetricThresholdConfiguration thresholdConfiguration = loadThresholdConfiguration(
				thresholdConfigurationName, true, projectName, projectStorageSystem, globalStorageSystem);
		// A null from the loader becomes a StorageException naming the configuration, so this
		// method never returns null.
		if (thresholdConfiguration == null) {
			throw new StorageException("Threshold configuration with name " + thresholdConfigurationName + " not found");
		}
		return thresholdConfiguration;
	}

	public static MetricThresholdConfiguration loadThresholdConfiguration(
			String thresholdConfigurationName, boolean loadBaseConfigurations, InternalProjectId projectName, SchemaAwareStorageSystem projectStorageSystem, SchemaAwareStorageSystem globalStorageSystem) throws StorageException {
		// The project's primary public id is looked up through the global ProjectIndex. The null
		// date and false flag mean a project default name passed here trips the assertion in the
		// full overload.
		return loadThresholdConfiguration(thresholdConfigurationName, loadBaseConfigurations, projectName, globalStorageSystem
						.openGlobalIndex(ProjectIndex.class).resolveProject(projectName).getPrimaryPublicId(), projectStorageSystem, globalStorageSystem, null,
				false);
	}

	public static MetricThresholdConfiguration loadThresholdConfiguration(
			String thresholdConfigurationName, boolean loadBaseConfigurations, IStorageInfo storageInfo, HistoryAccessOption historyAccessOption, boolean allowLoadingConfigurationFromDefaultInterval)
			throws StorageException {
		// When reading head, the date is today without time; otherwise it is the history option's
		// timestamp, kept with its time of day.
		Date date = DateUtils.getNowWithoutTime();
		if (!historyAccessOption.isReadHead()) {
			date = new Date(historyAccessOption.getTimestamp());
		}
		return loadThresholdConfiguration(thresholdConfigurationName, loadBaseConfigurations,
				storageInfo.getInternalId(), storageInfo.getPrimaryPublicId(), storageInfo.getProjectStorageSystem(), storageInfo.getGlobalStorageSystem(), date,
				allowLoadingConfigurationFromDefaultInterval);
	}

	public static MetricThresholdConfiguration loadThresholdConfiguration(
			String thresholdConfigurationName, boolean loadBaseConfigurations, InternalProjectId internalId,
			PublicProjectId publicId, SchemaAwareStorageSystem projectStorageSystem, SchemaAwareStorageSystem globalStorageSystem, Date date, boolean allowLoadingConfigurationFromDefaultInterval)
			throws StorageException {
		if (MetricThresholdConfigurationDefaults.isProjectDefaultConfiguration(thresholdConfigurationName)) {
			// Picking from the default interval needs the caller's explicit permission; the result
			// is the configuration valid at that date.
			CCSMAssert.isTrue(allowLoadingConfigurationFromDefaultInterval, "Not allowed to pick a configuration from the interval");
			return getDefaultConfigurationIntervalAtDate(internalId, date, projectStorageSystem, globalStorageSystem).getConfigurationAtDate(date);
		}
		if (MetricThresholdConfigurationDefaults.isBuiltInThresholdConfiguration(thresholdConfigurationName)) {
			// Built-in configurations are generated, not loaded. The public id, as a uniform path,
			// selects the retrieval strategy whose metric directory schema shapes the
			// configuration, and neither loadBaseConfigurations nor the date is used on this path.
			UniformPath uniformPath = UniformPathCompatibilityUtil.convert(publicId.toString());
			MetricDirectorySchema schema = MetricRetrievalStrategyFactory.getStrategy(
					uniformPath, projectStorageSystem).getMetricDirectorySchema();
			return MetricThresholdConfigurationDefaults.createMelnevoDefaultConfiguration(schema,
					thresholdConfigurationName);
		}
		
		return loadNonBuiltInThresholdConfiguration(globalStorageSystem, thresholdConfigurationName, loadBaseConfigurations);
	}

	private static MetricThresholdConfiguration loadNonBuiltInThresholdConfiguration(SchemaAwareStorageSystem globalStorageSystem , String thresholdConfigurationName,
			boolean loadBaseConfigurations) throws StorageException {
		MetricThresholdConfigurationIndex metricConfigurationIndex = globalStorageSystem
				.openGlobalIndex(MetricThresholdConfigurationIndex.class);
		// The flag picks whether the index also resolves the configuration's base configurations.
		if(loadBaseConfigurations) {
			return metricConfigurationIndex.getConfigurationAndLoadBaseConfiguration(thresholdConfigurationName);
		} else {
			return metricConfigurationIndex.getConfigurationWithoutLoadingBaseConfiguration(thresholdConfigurationName);			
		}
	}

	public static Optional<EvaluatedMetricThreshold> evaluateThreshold(String thresholdConfigurationName, IStorageInfo storageInfo,
			String thresholdGroupName, String thresholdDisplayName, Date evaluationDate) throws MetricThresholdConfigurationException, StorageException {
		// The interval is taken at the evaluation date, which also drives the evaluation. The call
		// passes the display name before the group name, the reverse of this method's parameter
		// order.
		MetricThresholdConfigurationInterval relevantThresholdInterval = getConfigurationInterval(
				thresholdConfigurationName, evaluationDate, storageInfo);
		return relevantThresholdInterval.evaluateThresholdWithDefaultLogic(thresholdDisplayName, thresholdGroupName,
				evaluationDate);
	}
}
