package com.melnevo.index.simulink.analysis;

import com.melnevo.index.simulink.analysis.finding.ThresholdFindingAnalysisBase;
import com.melnevo.index.simulink.content.SimulinkFileSynchronizer;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.configuration.model.NumericThresholds;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.core.step.AnalysisStepBase;
import org.solmerio.engine.index.dependencies.simulink.LazyModelLoader;
import org.solmerio.engine.index.findings.FindingsIndex;
import org.solmerio.engine.index.findings.FindingsSchemaIndex;
import org.solmerio.engine.index.resource.BinaryElementIndex;
import org.solmerio.engine.index.resource.metrics.MetricsIndex;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.simulink.model.SimulinkModel;

/**
 * Runs the Simulink metric and finding analyses a {@link SimulinkAnalysisConfigurationBase} enabled on the added or
 * changed Simulink models: stores each metric value in the metrics index (partition: the metric's internal name) and
 * the findings in the findings index (partition: the analysis' finding partition). Values and findings of deleted
 * models, and of models that cannot be loaded, are removed.
 */
public class SimulinkAnalysisRunner extends AnalysisStepBase {

	/** Parameter with the class names of the metric analyses to run (one value per analysis). */
	public static final String METRIC_ANALYSIS_PARAMETER = "metric-analysis";

	/** Parameter with the class names of the finding analyses to run (one value per analysis). */
	public static final String FINDING_ANALYSIS_PARAMETER = "finding-analysis";

	/** Parameter with the category of the created findings. */
	public static final String FINDING_CATEGORY_PARAMETER = "finding-category";

	/**
	 * Parameter with the thresholds of the threshold findings: a serialized {@code HashMap} from the simple class name
	 * of the finding analysis to its {@link NumericThresholds}, Base64-encoded.
	 */
	public static final String THRESHOLDS_PARAMETER = "metricThresholds.serializedThresholds";

	private static final Logger LOGGER = LogManager.getLogger();

	/** The Simulink model files. */
	@IndexAccess(value = EIndexAccessMode.READ_ONLY, indexName = "binary-content")
	private BinaryElementIndex binaryContentIndex;

	/** The changes of the model files. */
	@DeltaSource(value = BinaryElementIndex.class, indexName = "binary-content")
	private KeyDelta binaryContentDelta;

	/** The metric values. */
	@IndexAccess(value = EIndexAccessMode.READ_WRITE, indexName = "metrics")
	private MetricsIndex metricsIndex;

	/** The findings. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private FindingsIndex findingsIndex;

	/** The findings schema (findings of types it does not know are dropped). */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private FindingsSchemaIndex findingsSchemaIndex;

	/** The class names of the metric analyses. */
	@StepParameter(value = METRIC_ANALYSIS_PARAMETER, optional = true)
	private List<String> metricAnalysisClassNames = new ArrayList<>();

	/** The class names of the finding analyses. */
	@StepParameter(value = FINDING_ANALYSIS_PARAMETER, optional = true)
	private List<String> findingAnalysisClassNames = new ArrayList<>();

	/** The category of the created findings. */
	@StepParameter(value = FINDING_CATEGORY_PARAMETER, optional = true)
	private String findingCategory = "Simulink Internal Checks";

	/** The serialized thresholds, see {@link #THRESHOLDS_PARAMETER}. */
	@StepParameter(value = THRESHOLDS_PARAMETER, optional = true)
	private String serializedThresholds;

	@Override
	public void execute() throws Exception {
		// Metric analyses are created first. Thresholds are decoded before the finding analyses,
		// because those need them at creation.
		Map<String, SimulinkMetricAnalysisBase> metricAnalyses = createMetricAnalyses();
		List<SimulinkFindingAnalysisBase> findingAnalyses = createFindingAnalyses(deserializeThresholds());

		// Only keys of Simulink models are considered.
		List<String> deletedModels = SimulinkFileSynchronizer
				.filterSimulinkModels(binaryContentDelta.getDeletedKeysAsStrings());
		List<String> changedModels = SimulinkFileSynchronizer
				.filterSimulinkModels(binaryContentDelta.getAddedOrChangedKeysAsStrings());

		LazyModelLoader modelLoader = new LazyModelLoader(binaryContentIndex);
		// Loads all changed models in one batch before the single lookups below.
		modelLoader.preloadModels(changedModels);
		// Deleted and unloadable paths are treated alike: their metric values and findings are
		// removed.
		List<String> unloadableModels = new ArrayList<>(deletedModels);
		List<SimulinkModel> models = new ArrayList<>();
		for (String uniformPath : changedModels) {
			Optional<SimulinkModel> model = modelLoader.getModelByUniformPath(uniformPath);
			if (model.isPresent()) {
				models.add(model.get());
			} else {
				LOGGER.warn("Simulink model " + uniformPath + " could not be loaded; it is not analyzed.");
				// The model is not analyzed, and its earlier results are removed with the deleted
				// ones.
				unloadableModels.add(uniformPath);
			}
		}

		updateMetrics(metricAnalyses, models, unloadableModels);
		updateFindings(findingAnalyses, models, unloadableModels);
	}

	/** Computes and stores the metric values of the models; removes those of the other paths. */
	private void updateMetrics(Map<String, SimulinkMetricAnalysisBase> metricAnalyses, List<SimulinkModel> models,
			List<String> removedPaths) throws StorageException {
		if (metricAnalyses.isEmpty()) {
			// Without metric analyses, nothing is removed either.
			return;
		}
		if (!removedPaths.isEmpty()) {
			// Removal is limited to the metrics of the configured analyses, keyed by internal
			// name.
			metricsIndex.removeEntries(removedPaths, metricAnalyses.keySet());
		}
		for (Map.Entry<String, SimulinkMetricAnalysisBase> entry : metricAnalyses.entrySet()) {
			PairList<String, Double> values = new PairList<>();
			for (SimulinkModel model : models) {
				Double value = entry.getValue().calculateMetricValue(model);
				// Null means the analysis yields no value for this model, so no entry is added.
				if (value != null) {
					values.add(model.getUniformPath(), value);
				}
			}
			metricsIndex.setValues(values, entry.getKey());
		}
	}

	/** Runs the finding analyses on the models and stores their findings; removes those of the other paths. */
	private void updateFindings(List<SimulinkFindingAnalysisBase> findingAnalyses, List<SimulinkModel> models,
			List<String> removedPaths) throws StorageException {
		// findings by partition and path; each analyzed model gets an entry (maybe empty) in every partition
		Map<String, Map<String, ArrayList<IndexFinding>>> findings = new LinkedHashMap<>();
		// Without a scheduling commit, the findings get timestamp 0.
		long analysisTimestamp = getSchedulingCommit() == null ? 0 : getSchedulingCommit().getTimestamp();
		for (SimulinkFindingAnalysisBase analysis : findingAnalyses) {
			Map<String, ArrayList<IndexFinding>> partitionFindings = findings
					.computeIfAbsent(analysis.getFindingPartition(), partition -> new LinkedHashMap<>());
			for (SimulinkModel model : models) {
				ArrayList<IndexFinding> modelFindings = partitionFindings.computeIfAbsent(model.getUniformPath(),
						path -> new ArrayList<>());
				for (IndexFinding finding : analysis.analyze(model, findingCategory)) {
					// All findings of one run get the same timestamp.
					finding.setAnalysisTimestamp(analysisTimestamp);
					modelFindings.add(finding);
				}
			}
		}
		// Only partitions of configured finding analyses are visited. With no finding analysis, no
		// finding is removed.
		for (Map.Entry<String, Map<String, ArrayList<IndexFinding>>> partition : findings.entrySet()) {
			if (!removedPaths.isEmpty()) {
				findingsIndex.removeFindings(partition.getKey(), removedPaths);
			}
			findingsIndex.setFindings(partition.getKey(), new PairList<>(partition.getValue()),
					findingsSchemaIndex.getFindingsSchema());
		}
	}

	/** Creates the metric analyses by their metric's internal name. */
	private Map<String, SimulinkMetricAnalysisBase> createMetricAnalyses() throws ReflectiveOperationException {
		Map<String, SimulinkMetricAnalysisBase> analyses = new LinkedHashMap<>();
		for (String className : metricAnalysisClassNames) {
			// Throws if the class is missing or not a metric analysis. It needs a constructor
			// without parameters.
			Class<? extends SimulinkMetricAnalysisBase> analysisClass = Class.forName(className)
					.asSubclass(SimulinkMetricAnalysisBase.class);
			// Keyed by internal name: a later class with the same name replaces the earlier one.
			analyses.put(SimulinkMetricAnalysisBase.getAnnotation(analysisClass).internalName(),
					analysisClass.getDeclaredConstructor().newInstance());
		}
		return analyses;
	}

	/**
	 * Creates and initializes the finding analyses; threshold analyses get their thresholds (those without thresholds
	 * are skipped, as the configuration passes thresholds only for the enabled ones).
	 */
	private List<SimulinkFindingAnalysisBase> createFindingAnalyses(Map<String, NumericThresholds> thresholds)
			throws Exception {
		List<SimulinkFindingAnalysisBase> analyses = new ArrayList<>();
		for (String className : findingAnalysisClassNames) {
			Class<? extends SimulinkFindingAnalysisBase> analysisClass = Class.forName(className)
					.asSubclass(SimulinkFindingAnalysisBase.class);
			SimulinkFindingAnalysisBase analysis = analysisClass.getDeclaredConstructor().newInstance();
			if (analysis instanceof ThresholdFindingAnalysisBase) {
				// Lookup is by simple name, so classes with equal simple names in different
				// packages share one entry.
				NumericThresholds analysisThresholds = thresholds.get(analysisClass.getSimpleName());
				if (analysisThresholds == null) {
					LOGGER.warn("No thresholds for " + analysisClass.getSimpleName() + "; the analysis is skipped.");
					continue;
				}
				((ThresholdFindingAnalysisBase) analysis).setThresholds(analysisThresholds);
			}
			// Runner-created analyses receive no parameters.
			analysis.initialize(new HashMap<>());
			analyses.add(analysis);
		}
		return analyses;
	}

	/** Returns the thresholds passed by the configuration, by simple class name of the finding analysis. */
	private Map<String, NumericThresholds> deserializeThresholds() throws StorageException {
		if (serializedThresholds == null || serializedThresholds.isEmpty()) {
			// No parameter means no thresholds, so every threshold analysis is skipped.
			return new HashMap<>();
		}
		// The Base64 text is decoded, then Java-deserialized. It must be the map the configuration
		// serialized.
		HashMap<String, NumericThresholds> thresholds = StorageUtils
				.deserialize(Base64.getDecoder().decode(serializedThresholds));
		return thresholds;
	}
}
