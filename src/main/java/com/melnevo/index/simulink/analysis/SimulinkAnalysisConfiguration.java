/*
 * Configures the Simulink analysis for a project by registering the listed metric and finding
 * analysis classes, exposing one ConfigExposed threshold pair per threshold-based finding, and
 * building the single trigger that runs SimulinkAnalysisRunner. In configureProject the metrics
 * and findings are attached to that trigger. The thresholds of each enabled threshold finding are
 * then collected into a map keyed by the finding class's simple name, serialized, Base64-encoded
 * and added as a block parameter. getThresholdsConfigurationForAnalysis is the shared lookup from
 * simple name to threshold field, used both for that map and for the yellow and red property
 * descriptions.
 */
package com.melnevo.index.simulink.analysis;

import com.melnevo.index.simulink.analysis.finding.LibraryLinkCountFinding;
import com.melnevo.index.simulink.analysis.finding.LoopCountFinding;
import com.melnevo.index.simulink.analysis.finding.MatlabFunctionCountFinding;
import com.melnevo.index.simulink.analysis.finding.MaximumBlocksInSubsystemFinding;
import com.melnevo.index.simulink.analysis.finding.NestingDepthFinding;
import com.melnevo.index.simulink.analysis.finding.SFunctionCountFinding;
import com.melnevo.index.simulink.analysis.finding.StateflowChartCountFinding;
import com.melnevo.index.simulink.analysis.finding.StateflowTransitionPathsFinding;
import com.melnevo.index.simulink.analysis.finding.SubsystemCountFinding;
import com.melnevo.index.simulink.analysis.finding.ThresholdFindingAnalysisBase;
import com.melnevo.index.simulink.analysis.metric.BlockCountMetric;
import com.melnevo.index.simulink.analysis.metric.LibraryLinkCountMetric;
import com.melnevo.index.simulink.analysis.metric.LoopCountMetric;
import com.melnevo.index.simulink.analysis.metric.MatlabFunctionCountMetric;
import com.melnevo.index.simulink.analysis.metric.MaximumBlocksInSubsystemMetric;
import com.melnevo.index.simulink.analysis.metric.NestingDepthMetric;
import com.melnevo.index.simulink.analysis.metric.SFunctionCountMetric;
import com.melnevo.index.simulink.analysis.metric.StateCountMetric;
import com.melnevo.index.simulink.analysis.metric.StateflowChartCountMetric;
import com.melnevo.index.simulink.analysis.metric.SubsystemCountMetric;

import eu.cqse.check.framework.core.EFindingEnablement;

import java.util.Base64;
import java.util.HashMap;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.ConfigExposed;
import org.solmerio.engine.index.configuration.model.NumericThresholds;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Configuration for a specific Simulink analysis
 */
public class SimulinkAnalysisConfiguration extends SimulinkAnalysisConfigurationBase {

	/**
	 * Each threshold field is returned by getThresholdsConfigurationForAnalysis for exactly one
	 * finding class. It reaches the analysis only through the serialized map built in
	 * configureProject, and only while that finding is not switched off.
	 */
	@ConfigExposed(name = "Nesting Depth Thresholds", description = "Thresholds for nesting depth.")
	private NumericThresholds nestingDepthThresholds = new NumericThresholds(3, 5);
	@ConfigExposed(name = "Library Link Count Thresholds", description = "Thresholds for library links.")
	private NumericThresholds libraryLinksThresholds = new NumericThresholds(10, 20);
	@ConfigExposed(name = "Loop Thresholds", description = "Thresholds for loops.")
	private NumericThresholds loopThresholds = new NumericThresholds(10, 20);
	@ConfigExposed(name = "MATLAB Function Thresholds", description = "Thresholds for MATLAB functions.")
	private NumericThresholds matlabFunctionThresholds = new NumericThresholds(10, 20);
	@ConfigExposed(name = "Maximum Blocks in Subsystem Thresholds", description = "Thresholds for maximum blocks in subsystem.")
	private NumericThresholds maximumBlocksInSubsystemThresholds = new NumericThresholds(10, 20);
	@ConfigExposed(name = "S-Function Thresholds", description = "Thresholds for S-functions.")
	private NumericThresholds sFunctionThresholds = new NumericThresholds(10, 20);
	@ConfigExposed(name = "Stateflow Charts Thresholds", description = "Thresholds for stateflow charts.")
	private NumericThresholds stateflowChartsThresholds = new NumericThresholds(10, 20);
	@ConfigExposed(name = "Subystem Thresholds", description = "Thresholds for subsystems.")
	private NumericThresholds subsystemThresholds = new NumericThresholds(10, 20);

	/**
	 * Category under which configureFindings registers the finding analyses of this configuration.
	 */
	static final String SIMULINK_CHECK_CATEGORY = "Simulink Internal Checks";

	/** Lists all metric analyses of this {@link SimulinkAnalysisConfiguration} */
	@SuppressWarnings("unchecked")
	private static final Class<? extends SimulinkMetricAnalysisBase>[] AVAILABLE_METRICS = new Class[] {
			BlockCountMetric.class,
			StateCountMetric.class,
			MatlabFunctionCountMetric.class,
			MaximumBlocksInSubsystemMetric.class,
			NestingDepthMetric.class,
			SubsystemCountMetric.class,
			LibraryLinkCountMetric.class,
			LoopCountMetric.class,
			SFunctionCountMetric.class,
			StateflowChartCountMetric.class
	};

	/** Lists all finding analyses of this {@link SimulinkAnalysisConfiguration} */
	@SuppressWarnings("unchecked")
	private static final Class<? extends SimulinkFindingAnalysisBase>[] AVAILABLE_FINDINGS = new Class[] {
			StateflowTransitionPathsFinding.class,
			NestingDepthFinding.class,
			LibraryLinkCountFinding.class,
			LoopCountFinding.class,
			MatlabFunctionCountFinding.class,
			MaximumBlocksInSubsystemFinding.class,
			SFunctionCountFinding.class,
			StateflowChartCountFinding.class,
			SubsystemCountFinding.class,
	};

	/** Property name for red threshold */
	public static final String RED_THRESHOLD_PROPERTY_NAME = "Red Threshold";
	/** Property name for yellow threshold */
	public static final String YELLOW_THRESHOLD_PROPERTY_NAME = "Yellow Threshold";

	/**
	 * Descriptors come from AVAILABLE_METRICS and AVAILABLE_FINDINGS. The finding list includes
	 * StateflowTransitionPathsFinding, which has no threshold field, and the metric list includes
	 * BlockCountMetric and StateCountMetric, which have no matching finding.
	 */
	public SimulinkAnalysisConfiguration() {
		createMetricDescriptors(AVAILABLE_METRICS);
		createFindingDescriptors(AVAILABLE_FINDINGS);
		autoExpose();
	}

	/**
	 * Metrics, findings and the thresholds parameter are all added to the one trigger before
	 * proxy.createTrigger is called, so the parameter is already on the trigger when it is handed
	 * over.
	 */
	public void configureProject(ProjectCreationProxy proxy)
			throws ProjectConfigurationException {

		TriggerBuilder trigger = new TriggerBuilder(SimulinkAnalysisRunner.class);
		configureMetrics(proxy, trigger);
		configureFindings(proxy, trigger, SIMULINK_CHECK_CATEGORY);

		HashMap<String, NumericThresholds> thresholdsMap = buildThresholdParametersMap();

		// Thresholds are transferred as a serialized, Base64-encoded map
		try {
			// The map is turned into bytes with StorageUtils.serialize and then into a Base64
			// string so it can be passed as a string parameter. An empty map, when no threshold
			// finding is enabled, is still encoded and passed.
			trigger.addBlockParameter("metricThresholds", "serializedThresholds",
					Base64.getEncoder().encodeToString(StorageUtils.serialize(thresholdsMap)));
		} catch (StorageException e) {
			// A serialization failure aborts project configuration instead of creating a trigger
			// without thresholds.
			throw new ProjectConfigurationException(
					"IO Exception while serializing threshold parameters to pass them to analysis.", e);
		}

		proxy.createTrigger(trigger);
	}

	/**
	 * Builds a map of {@link NumericThresholds} for all enabled finding analyses with thresholds
	 * and returns them to be referenced in the analysis by the name of the analysis(===finding to create).
	 */
	private HashMap<String, NumericThresholds> buildThresholdParametersMap() {
		// Example: if NestingDepthFinding has any enablement other than OFF and LoopCountFinding
		// is OFF, the map holds only "NestingDepthFinding" mapped to nestingDepthThresholds.
		HashMap<String, NumericThresholds> thresholdsMap = new HashMap<>();

		// Keeps classes whose enablement is anything but OFF and that extend
		// ThresholdFindingAnalysisBase; collecting into a set drops a class listed more than once.
		Set<Class<? extends SimulinkFindingAnalysisBase>> enabledThresholdAnalyses = findingAnalyses.stream()
				.filter(pair -> pair.getSecond().getEnablement() != EFindingEnablement.OFF)
				.filter(pair -> ThresholdFindingAnalysisBase.class.isAssignableFrom(pair.getFirst()))
				.map(pair -> pair.getFirst()).collect(Collectors.toSet());
		for (Class<? extends SimulinkFindingAnalysisBase> analysisClass : enabledThresholdAnalyses) {
			NumericThresholds thresholds = getThresholdsConfigurationForAnalysis((analysisClass.getSimpleName()));
			// A threshold subclass without a threshold field in this configuration is left out
			// rather than mapped to null.
			if (thresholds != null) {
				thresholdsMap.put(analysisClass.getSimpleName(), thresholds);
			}
		}
		return thresholdsMap;
	}

	/**
	 * Every finding class gets the base descriptions. The yellow and red threshold descriptions
	 * are added only when a threshold field exists for the class, so
	 * StateflowTransitionPathsFinding gets the base list unchanged.
	 */
	@Override
	protected PairList<String, String> getFindingPropertyDescriptions(
			Class<? extends SimulinkFindingAnalysisBase> findingClass) {
		PairList<String, String> descriptions = super.getFindingPropertyDescriptions(findingClass);
		NumericThresholds thresholds = getThresholdsConfigurationForAnalysis(findingClass.getSimpleName());
		if(thresholds == null) {
			return descriptions;
		}
		descriptions.add(YELLOW_THRESHOLD_PROPERTY_NAME, "The threshold for yellow findings of this type.");
		descriptions.add(RED_THRESHOLD_PROPERTY_NAME, "The threshold for red findings of this type.");
		return descriptions;
	}

	/**
	 * Matches on the simple class name, the same key the thresholds map uses. Any name not listed
	 * here, such as "StateflowTransitionPathsFinding", yields null, which both callers treat as
	 * having no thresholds.
	 */
	private NumericThresholds getThresholdsConfigurationForAnalysis(String simpleName) {
		if(simpleName.equals(NestingDepthFinding.class.getSimpleName())) {
			return nestingDepthThresholds;
		}
		if(simpleName.equals(LibraryLinkCountFinding.class.getSimpleName())) {
			return libraryLinksThresholds;
		}
		if(simpleName.equals(LoopCountFinding.class.getSimpleName())) {
			return loopThresholds;
		}
		if(simpleName.equals(MatlabFunctionCountFinding.class.getSimpleName())) {
			return matlabFunctionThresholds;
		}
		if(simpleName.equals(MaximumBlocksInSubsystemFinding.class.getSimpleName())) {
			return maximumBlocksInSubsystemThresholds;
		}
		if(simpleName.equals(SFunctionCountFinding.class.getSimpleName())) {
			return sFunctionThresholds;
		}
		if(simpleName.equals(StateflowChartCountFinding.class.getSimpleName())) {
			return stateflowChartsThresholds;
		}
		if(simpleName.equals(SubsystemCountFinding.class.getSimpleName())) {
			return subsystemThresholds;
		}
		return null;
	}
}
