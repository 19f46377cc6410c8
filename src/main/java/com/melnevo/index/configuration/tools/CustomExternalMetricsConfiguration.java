/*
 * Turns user-defined external metrics stored in the global ExternalMetricsDescriptionIndex into
 * project configuration. The constructor loads all stored entries once. registerQualityIndicators
 * turns them into MetricDescriptor items grouped by analysis group and records each descriptor on
 * this configuration. configureProject then adds every entry whose descriptor is enabled to the
 * code metric schema and creates an ExternalMetricsSynchronizer trigger. The static validation
 * methods stand apart: they check a batch of new entries for repeated ids and for names already
 * used in the same analysis group, and report all problems in one BadRequestException.
 */
package com.melnevo.index.configuration.tools;

import com.melnevo.index.configuration.ToolConfigurationBase;
import com.melnevo.index.external.metrics.ExternalMetricsSynchronizer;
import com.melnevo.index.project.ExternalMetricsDescriptionIndex;

import eu.cqse.check.framework.scanner.ELanguage;

import jakarta.ws.rs.BadRequestException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.ConfigurationItemBase;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.MetricDescriptor;
import org.solmerio.engine.index.configuration.project.MetricSchemaProxy;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.core.trigger.ETriggerCost;
import org.solmerio.engine.index.resource.metrics.IndexMetricSource;
import org.solmerio.engine.index.shared.EMetricProperty;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.MetricSchemaChangeEntry;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** {@link ExternalMetricsSynchronizer} */
public class CustomExternalMetricsConfiguration extends ToolConfigurationBase {

	/** Configuration category name */
	public static final String CUSTOM_EXTERNAL_METRICS_CATEGORY = "Custom External Metrics";

	/** Default folder for the metrics json file */
	public static final String CUSTOM_METRICS_FOLDER = "custom-external-metrics";

	/** Path to metrics json file */
	public static final String CUSTOM_METRICS_FILE = CUSTOM_METRICS_FOLDER + "/metric-entries.json";

	/** Quality indicator name for description files */
	public static final String CUSTOM_METRICS_QUALITY_INDICATOR = "Custom Metrics";

	/**
	 * Read once in the constructor and shared by registerQualityIndicators and configureProject.
	 */
	private final List<MetricSchemaChangeEntry> entries;
	private final ExternalMetricsDescriptionIndex metricsDescriptionIndex;

	/** Constructor */
	public CustomExternalMetricsConfiguration(SchemaAwareStorageSystem globalStorageSystem)
			throws ProjectConfigurationException {
		super(EAnalysisTool.CUSTOM_METRICS, CUSTOM_EXTERNAL_METRICS_CATEGORY);
		try {
			// The index must be assigned before getCustomExternalMetrics runs, since that method
			// reads it. Any SolmeRioException from either step becomes a
			// ProjectConfigurationException.
			this.metricsDescriptionIndex = globalStorageSystem
					.openGlobalIndex(ExternalMetricsDescriptionIndex.class);
			this.entries = getCustomExternalMetrics();
		} catch (SolmeRioException exception) {
			throw new ProjectConfigurationException(exception);
		}
	}

	/**
	 * getter for the list of user defined external metrics definitions which
	 * are defined in Melnevo index.
	 *
	 * @return list of {@link MetricSchemaChangeEntry}
	 */
	public List<MetricSchemaChangeEntry> getCustomExternalMetrics()
			throws SolmeRioException {
		return this.metricsDescriptionIndex.getAllMetrics();
	}

	/**
	 * Performs validation checks on the given external metrics and throws a
	 * {@link BadRequestException} listing all problems found.
	 */
	public static void validateCustomExternalMetrics(List<MetricSchemaChangeEntry> metricEntries,
													 ExternalMetricsDescriptionIndex externalMetricsDescriptionIndex)
			throws StorageException, BadRequestException {
		// Messages go into a set, so identical problems are reported once, and their order in the
		// joined text is not fixed. For example, three entries with id "loc" yield the single
		// message that metric id "loc" is not unique.
		Set<String> errorMessages = new HashSet<>(0);
		errorMessages.addAll(validateUniqueMetricIds(metricEntries));
		errorMessages.addAll(validateUniqueMetricDefinitionNamesInGroups(metricEntries,
				externalMetricsDescriptionIndex));

		if (!errorMessages.isEmpty()) {
			throw new BadRequestException(
					"Invalid external metric description. " + String.join("\n", errorMessages));
		}
	}

	/**
	 * Validates the uniqueness of definition names of the metrics.
	 */
	private static Set<String> validateUniqueMetricDefinitionNamesInGroups(List<MetricSchemaChangeEntry> metricEntries,
																		   ExternalMetricsDescriptionIndex externalMetricsDescriptionIndex)
			throws StorageException {
		Set<String> errorMessages = new HashSet<>(0);

		// Names are compared per analysis group, against both the stored metrics and earlier
		// entries of the batch. For example, with "Coverage" stored in group A, a new "Coverage"
		// in A is reported, while "Coverage" in group B is accepted, and a second new "Coverage"
		// in B is then reported too. An entry that repeats a stored metric's name in its own group
		// is therefore also reported.
		List<MetricSchemaChangeEntry> customExternalMetrics = externalMetricsDescriptionIndex.getAllMetrics();
		Map<String, Set<String>> metricDefinitionNames = new HashMap<>();
		// Collect the names of the already stored metrics per analysis group

		customExternalMetrics.forEach(metric -> {
			Set<String> namesInAnalysisGroup = getNamesInMetricAnalysisGroup(metric, metricDefinitionNames);
			namesInAnalysisGroup.add(metric.getMetricDirectoryEntry().getName());
		});

		for (MetricSchemaChangeEntry metricEntry : metricEntries) {
			Set<String> namesInAnalysisGroup = getNamesInMetricAnalysisGroup(metricEntry, metricDefinitionNames);
			String metricDirectoryEntryName = metricEntry.getMetricDirectoryEntry().getName();
			// Only the first occurrence of a name is recorded; a later duplicate leaves the set
			// unchanged and adds a message.
			if (namesInAnalysisGroup.contains(metricDirectoryEntryName)) {
				errorMessages.add(
						"Metric name \"" + metricDirectoryEntryName + "\" is not unique in analysis group \""
								+ metricEntry.getAnalysisGroup() + "\".");
			} else {
				namesInAnalysisGroup.add(metricDirectoryEntryName);
			}
		}
		return errorMessages;
	}

	/** Gets the names in metric analysis group */
	private static Set<String> getNamesInMetricAnalysisGroup(MetricSchemaChangeEntry metric,
															 Map<String, Set<String>> metricDefinitionNames) {
		// putIfAbsent creates the group's set on first use, and the live set from the map is
		// returned, so callers that add names to it update the map.
		String analysisGroupName = metric.getAnalysisGroup();
		metricDefinitionNames.putIfAbsent(analysisGroupName, new HashSet<>());
		return metricDefinitionNames.get(analysisGroupName);
	}

	/** Validates if ids of external metrics are unique */
	private static Set<String> validateUniqueMetricIds(List<MetricSchemaChangeEntry> metricEntries) {
		Set<String> errorMessages = new HashSet<>(0);
		Set<String> uniqueMetricIds = new HashSet<>();

		// Ids are checked only within the given list, not against metrics already in the index.
		for (MetricSchemaChangeEntry metricEntry : metricEntries) {
			if (uniqueMetricIds.contains(metricEntry.getMetricId())) {
				errorMessages.add("Metric id \"" + metricEntry.getMetricId() + "\" is not unique.");
			} else {
				uniqueMetricIds.add(metricEntry.getMetricId());
			}
		}
		return errorMessages;
	}

	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
										  Set<EAnalysisTool> tools) {

		if (!tools.contains(EAnalysisTool.CUSTOM_METRICS)) {
			return;
		}
		// Entries are grouped by analysis group so that each group becomes one list of
		// configuration items under the Custom Metrics quality indicator.
		Map<String, List<MetricSchemaChangeEntry>> byGroupMap = entries.stream()
				.collect(Collectors.groupingBy(
						MetricSchemaChangeEntry::getAnalysisGroup));

		for (Map.Entry<String, List<MetricSchemaChangeEntry>> mapEntry : byGroupMap.entrySet()) {
			String groupName = mapEntry.getKey();
			List<ConfigurationItemBase> items = new ArrayList<>();
			for (MetricSchemaChangeEntry metricSchemaChangeEntry : mapEntry.getValue()) {
				MetricDescriptor descriptor = new MetricDescriptor(
						metricSchemaChangeEntry.getMetricDirectoryEntry().getName(),
						metricSchemaChangeEntry.getMetricDirectoryEntry().getDescription());
				addMetricDescriptor(descriptor);
				items.add(descriptor);
			}
			template.registerConfigurationItems(groupName, CUSTOM_METRICS_QUALITY_INDICATOR,
					items);
		}
	}

	/**
	 * Adds the external metrics after filtering out the unselected metrics and
	 * builds the trigger with {@link ExternalMetricsSynchronizer}
	 */
	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		MetricSchemaProxy schema = proxy.getCodeMetricSchema();

		// Descriptors are looked up by metric name, and the lookup expects a descriptor for every
		// entry name. When two groups share a name, only the first descriptor in that name's list
		// decides, so "Size" in groups A and B both follow the same enabled flag.
		Map<String, List<MetricDescriptor>> metricsByName = getProvidedMetrics().stream()
				.collect(Collectors.groupingBy(ConfigurationItemBase::getName));

		for (MetricSchemaChangeEntry metricSchemaChangeEntry : entries) {
			if (!metricsByName.get(metricSchemaChangeEntry.getMetricDirectoryEntry().getName()).get(0)
					.isMetricEnabled()) {
				continue;
			}

			MetricDirectorySchemaEntry directoryEntry = metricSchemaChangeEntry.getMetricDirectoryEntry();
			// The metric id serves both as the schema key and as the IndexMetricSource id. The
			// properties collection is converted to an EMetricProperty array for the call.
			schema.addMetric(metricSchemaChangeEntry.getMetricId(),
					new IndexMetricSource(metricSchemaChangeEntry.getMetricId()),
					directoryEntry.getName(), directoryEntry.getDescription(),
					directoryEntry.getValueType(), directoryEntry.getAggregation(),
					CollectionUtils.toArray(directoryEntry.getProperties(), EMetricProperty.class));
		}

		// The trigger is created even when every metric is disabled or no entries exist.
		proxy.createTrigger(new TriggerBuilder(ExternalMetricsSynchronizer.class, ETriggerConcurrency.PARALLEL)
				.setCost(ETriggerCost.CHEAP));
	}
}
