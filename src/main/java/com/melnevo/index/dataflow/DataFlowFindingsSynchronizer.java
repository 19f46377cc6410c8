/*
 * Runs dataflow analyses over added or changed content and synchronizes the findings. execute
 * loads the token element infos for the delta's keys from the content index cache, builds control
 * flow graphs for them once, then runs the dead store and null pointer analyses, each only if its
 * parameter is enabled. Each analysis gets its own DataflowAnalysisRunner sharing the graph map
 * and configuration, and findings of both are merged into one ListMap synchronized under
 * "dataflow-findings".
 */
package com.melnevo.index.dataflow;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.core.annotations.StepParameterObject;
import org.solmerio.engine.index.findings.FindingsSynchronizingAnalyzingStepBase;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.ListMap;

/**
 * Synchronizer for the data flow findings.
 */
public class DataFlowFindingsSynchronizer extends FindingsSynchronizingAnalyzingStepBase {

	/**
	 * Step parameter name bound to enableDeadStoreAnalysis; both flags default to true when the
	 * parameter is absent.
	 */
	public static final String ENABLE_DEAD_STORE_PARAMETER = "enable-dead-store";

	/**
	 * Step parameter name bound to enableNullPointerAnalysis.
	 */
	public static final String ENABLE_NULL_POINTER_PARAMETER = "enable-null-pointer";

	/** All dataflow specific options */
	@StepParameterObject
	private DataflowConfigurationParameters configuration = new DataflowConfigurationParameters();

	/** Whether to run the null pointer analysis or not */
	@StepParameter(optional = true, value = ENABLE_NULL_POINTER_PARAMETER)
	private boolean enableNullPointerAnalysis = true;

	/** Whether to run the dead store analysis */
	@StepParameter(optional = true, value = ENABLE_DEAD_STORE_PARAMETER)
	private boolean enableDeadStoreAnalysis = true;

	private static final Logger LOGGER = LogManager.getLogger();

	/** {@inheritDoc} */
	@Override
	public void execute() throws StorageException {
		List<TokenElementInfo> scope = getContentIndexCache().getValues(contentDelta.getAddedOrChangedKeysAsStrings());

		// Build cfgs for all methods
		CFGConstructor cfgConstructor = new CFGConstructor(configuration);
		Map<String, CfgConstructorResult> cfgConstructorResults = null;
		try {
			cfgConstructorResults = cfgConstructor.compute(scope);
		} catch (SolmeRioException e) {
			LOGGER.error(e.toString(), e);
			return;
		}

		// run selected analyses
		ListMap<String, IndexFinding> findings = new ListMap<>();
		// Dead store findings are added first, then null pointer findings, into the same map.
		if (enableDeadStoreAnalysis) {
			findings.addAll(runDataflowAnalysis(scope, cfgConstructorResults, EDataflowAnalysis.DEAD_STORE));
		}
		if (enableNullPointerAnalysis) {
			findings.addAll(runDataflowAnalysis(scope, cfgConstructorResults, EDataflowAnalysis.NULL_POINTER));
		}
		// Also runs with an empty map when both analyses are disabled.
		synchronizeFindings(findings, "dataflow-findings");
	}

	/** Runs a dataflow analysis over the provided scope */
	private ListMap<String, IndexFinding> runDataflowAnalysis(Collection<TokenElementInfo> scope,
			Map<String, CfgConstructorResult> cfgConstructorResults, EDataflowAnalysis analysisType) {
		// A fresh runner per analysis, because a runner accumulates findings in its own field and
		// would return the earlier analysis's findings again.
		DataflowAnalysisRunner runner = new DataflowAnalysisRunner(cfgConstructorResults);
		// These public fields must be set before process, which reads them for every element.
		runner.config = configuration;
		runner.analysisType = analysisType;
		return runner.process(scope);
	}
}
