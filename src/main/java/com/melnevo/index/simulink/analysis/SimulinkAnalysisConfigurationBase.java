package com.melnevo.index.simulink.analysis;

import com.melnevo.index.simulink.analysis.finding.ThresholdFindingAnalysisBase;

import eu.cqse.check.framework.core.EFindingEnablement;
import eu.cqse.check.framework.scanner.ELanguage;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.model.AnalysisConfigurationBase;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import org.solmerio.engine.index.configuration.model.MetricDescriptor;
import org.solmerio.engine.index.configuration.project.MetricSchemaProxy;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Base class of configurations providing Simulink metric and finding analyses: creates a {@link MetricDescriptor} per
 * {@link SimulinkMetricAnalysis} and a {@link FindingDescriptor} per {@link SimulinkFindingAnalysis}, and passes the
 * enabled analyses to the {@link SimulinkAnalysisRunner} trigger.
 */
public abstract class SimulinkAnalysisConfigurationBase extends AnalysisConfigurationBase {

	/** The metric analyses with their descriptors. */
	protected final PairList<Class<? extends SimulinkMetricAnalysisBase>, MetricDescriptor> metricAnalyses = new PairList<>();

	/** The finding analyses with their descriptors. */
	protected final PairList<Class<? extends SimulinkFindingAnalysisBase>, FindingDescriptor> findingAnalyses = new PairList<>();

	/** Creates (and registers) the descriptors of the metric analyses. */
	protected void createMetricDescriptors(Class<? extends SimulinkMetricAnalysisBase>[] analysisClasses) {
		for (Class<? extends SimulinkMetricAnalysisBase> analysisClass : analysisClasses) {
			SimulinkMetricAnalysis annotation = SimulinkMetricAnalysisBase.getAnnotation(analysisClass);
			MetricDescriptor descriptor = new MetricDescriptor(annotation.name(), annotation.description());
			addMetricDescriptor(descriptor);
			// The same descriptor instance is registered and stored here. configureMetrics reads
			// enablement from it, so both lists stay in step.
			metricAnalyses.add(analysisClass, descriptor);
		}
	}

	/** Creates (and registers) the descriptors of the finding analyses, with the descriptions of their properties. */
	protected void createFindingDescriptors(Class<? extends SimulinkFindingAnalysisBase>[] analysisClasses) {
		for (Class<? extends SimulinkFindingAnalysisBase> analysisClass : analysisClasses) {
			SimulinkFindingAnalysis annotation = SimulinkFindingAnalysisBase.getAnnotation(analysisClass);
			FindingDescriptor descriptor = new FindingDescriptor(annotation.name(), EAnalysisTool.MELNEVO,
					EnumSet.of(ELanguage.SIMULINK), annotation.enablement(), annotation.description());
			// Property descriptions are set before the descriptor is registered.
			getFindingPropertyDescriptions(analysisClass).forEach(descriptor::setPropertyDescription);
			addFindingDescriptor(descriptor);
			findingAnalyses.add(analysisClass, descriptor);
		}
	}

	/**
	 * Returns the names and descriptions of the properties the findings of the analysis have: the measured value for
	 * threshold findings.
	 */
	protected PairList<String, String> getFindingPropertyDescriptions(
			Class<? extends SimulinkFindingAnalysisBase> findingClass) {
		PairList<String, String> descriptions = new PairList<>();
		// isAssignableFrom also matches every subclass of ThresholdFindingAnalysisBase.
		if (ThresholdFindingAnalysisBase.class.isAssignableFrom(findingClass)) {
			descriptions.add(SimulinkFindingAnalysisBase.VALUE_PROPERTY_NAME, "The measured value.");
		}
		return descriptions;
	}

	/**
	 * Adds the enabled metrics to the code metric schema (id: the analysis' internal name) and passes their analysis
	 * classes to the trigger (parameter {@link SimulinkAnalysisRunner#METRIC_ANALYSIS_PARAMETER}).
	 */
	protected void configureMetrics(ProjectCreationProxy proxy, TriggerBuilder trigger) {
		MetricSchemaProxy schema = proxy.getCodeMetricSchema();
		for (int i = 0; i < metricAnalyses.size(); i++) {
			// Enablement is taken from the descriptor, not from the annotation.
			if (!metricAnalyses.getSecond(i).isMetricEnabled()) {
				continue;
			}
			Class<? extends SimulinkMetricAnalysisBase> analysisClass = metricAnalyses.getFirst(i);
			SimulinkMetricAnalysis annotation = SimulinkMetricAnalysisBase.getAnnotation(analysisClass);
			// Both the metric id and its index source use the internal name. The runner stores the
			// values under the same name, so renaming it detaches the stored values.
			schema.addMetric(annotation.internalName(), schema.createMetricIndexSource(annotation.internalName()),
					annotation.name(), annotation.description(), EMetricValueType.NUMERIC, annotation.aggregation(),
					annotation.metricProperties());
			// One parameter value is added per analysis. The runner loads each class by name and
			// needs a constructor without parameters.
			trigger.addBlockParameter(SimulinkAnalysisRunner.METRIC_ANALYSIS_PARAMETER, analysisClass.getName());
		}
	}

	/**
	 * Adds the enabled findings to the findings schema (category: the given one, group: the finding name) and passes
	 * their analysis classes and the category to the trigger.
	 */
	protected void configureFindings(ProjectCreationProxy proxy, TriggerBuilder trigger, String findingCategory) {
		// The category is passed even when no finding is enabled. The runner stamps it on every
		// finding, so it must match the category of the schema entries added below.
		trigger.addBlockParameter(SimulinkAnalysisRunner.FINDING_CATEGORY_PARAMETER, findingCategory);
		for (int i = 0; i < findingAnalyses.size(); i++) {
			FindingDescriptor descriptor = findingAnalyses.getSecond(i);
			// Only OFF is skipped. Every other enablement is configured.
			if (descriptor.getEnablement() == EFindingEnablement.OFF) {
				continue;
			}
			proxy.addFindingsSchemaEntry(findingCategory, descriptor.getName(), descriptor);
			trigger.addBlockParameter(SimulinkAnalysisRunner.FINDING_ANALYSIS_PARAMETER,
					findingAnalyses.getFirst(i).getName());
		}
	}

	/** Puts each metric into the option group of its name and each finding into its group, below their quality indicators. */
	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) {
		// The inherited indicators are registered first.
		super.registerQualityIndicators(template, languages, tools);
		for (int i = 0; i < metricAnalyses.size(); i++) {
			SimulinkMetricAnalysis annotation = SimulinkMetricAnalysisBase.getAnnotation(metricAnalyses.getFirst(i));
			// A metric's option group is its name, while a finding's group comes from the
			// annotation's group().
			template.registerConfigurationItems(annotation.name(), annotation.qualityIndicator(),
					Collections.singletonList(metricAnalyses.getSecond(i)));
		}
		for (int i = 0; i < findingAnalyses.size(); i++) {
			SimulinkFindingAnalysis annotation = SimulinkFindingAnalysisBase.getAnnotation(findingAnalyses.getFirst(i));
			template.registerConfigurationItems(annotation.group(), annotation.qualityIndicator(),
					Collections.singletonList(findingAnalyses.getSecond(i)));
		}
	}
}
