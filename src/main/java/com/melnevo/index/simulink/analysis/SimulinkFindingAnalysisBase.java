package com.melnevo.index.simulink.analysis;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.solmerio.engine.commons.findings.location.QualifiedNameLocation;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.stateflow.StateflowBlock;
import org.solmerio.lib.simulink.model.stateflow.StateflowNodeBase;
import org.solmerio.lib.simulink.model.stateflow.StateflowState;
import org.solmerio.lib.simulink.util.SimulinkUtils;
import org.solmerio.lib.simulink.util.StateflowUtils;

/**
 * Base class of the analyses creating findings for a Simulink model. Subclasses are annotated with
 * {@link SimulinkFindingAnalysis}, have a constructor without parameters and create their findings in
 * {@link #analyzeModel(SimulinkModel)}. The findings' group is the annotation's name, their category the one the
 * runner passes (the category of the findings schema entries).
 */
public abstract class SimulinkFindingAnalysisBase {

	/** Name of the finding property holding the measured value. */
	public static final String VALUE_PROPERTY_NAME = "Value";

	/** The partition of the findings index used unless a subclass chooses another. */
	public static final String DEFAULT_FINDING_INDEX_PARTITION = "Simulink Analysis";

	/** The uniform path of the analyzed model; set while {@link #analyzeModel(SimulinkModel)} runs. */
	protected String uniformPath;

	/** The category of the created findings. */
	private String findingCategory = "";

	/** The findings created for the analyzed model. */
	private final List<IndexFinding> findings = new ArrayList<>();

	/**
	 * Initializes the analysis from the analysis parameters (option name to value) before any model is analyzed. Does
	 * nothing by default.
	 */
	public void initialize(Map<String, String> parameters) throws SolmeRioException {
		// no parameters by default
	}

	/** Analyzes the model and returns the findings created for it; the findings' category is the given one. */
	public List<IndexFinding> analyze(SimulinkModel model, String findingCategory) {
		// Per-call state is kept in fields, so one instance must not analyze two models at the
		// same time.
		this.findingCategory = findingCategory;
		this.uniformPath = model.getUniformPath();
		// Cleared on entry and in the finally block, so the result holds only this model's
		// findings, even after an earlier exception.
		findings.clear();
		try {
			analyzeModel(model);
			// A copy is returned because the finally block clears the field after this value is
			// computed. Returning the field itself would give an empty list.
			return new ArrayList<>(findings);
		} finally {
			findings.clear();
		}
	}

	/** Analyzes the model and creates the findings for it. */
	protected abstract void analyzeModel(SimulinkModel model);

	/** Returns the partition of the findings index the findings of this analysis are stored in. */
	protected String getFindingIndexPartition() {
		return DEFAULT_FINDING_INDEX_PARTITION;
	}

	/** Returns the partition of the findings index the findings of the analysis are stored in. */
	public String getFindingPartition() {
		// The runner reads the partition here. Subclasses choose it by overriding
		// getFindingIndexPartition.
		return getFindingIndexPartition();
	}

	/** Returns the name of the finding the analysis creates (the findings' group). */
	public String getFindingName() {
		// Throws if the class lacks the annotation.
		return getAnnotation(getClass()).name();
	}

	/** Creates a finding located at the block (the model itself for a model). */
	protected void createFindingForBlock(SimulinkBlock block, String message) {
		// With a null color and value, no assessment and no Value property are set.
		createFinding(block.buildQualifiedName(), message, null, null);
	}

	/** Creates a finding located at the block with the color and the measured value. */
	protected void createFindingForBlock(SimulinkBlock block, String message, ETrafficLightColor color, Double value) {
		createFinding(block.buildQualifiedName(), message, color, value);
	}

	/** Creates a finding located at the Stateflow node. */
	protected void createFindingForNode(StateflowNodeBase node, String message) {
		createFinding(node.buildQualifiedName(), message, null, null);
	}

	/** Creates a finding at the qualified name in the analyzed model. */
	private void createFinding(String qualifiedName, String message, ETrafficLightColor color, Double value) {
		// The location uses the path of the model in the current analyze call. Outside such a
		// call, uniformPath is the previous model's path, or null.
		IndexFinding finding = new IndexFinding(getFindingName(), findingCategory, message,
				new QualifiedNameLocation(qualifiedName, uniformPath));
		if (color != null) {
			finding.setAssessment(color);
		}
		setFindingProperties(finding, value);
		findings.add(finding);
	}

	/** Sets the properties of a new finding: the measured value, if there is one. */
	protected void setFindingProperties(IndexFinding finding, Double value) {
		// The Value property is set only for a measured value. The configuration describes it for
		// threshold analyses.
		if (value != null) {
			finding.setProperty(VALUE_PROPERTY_NAME, value);
		}
	}

	/** Calls the consumer for each Stateflow state (at any depth) of the model's charts. */
	protected static void analyzeStates(SimulinkModel model, Consumer<StateflowState> stateConsumer) {
		// Every block at any depth is visited; only Stateflow blocks contribute states.
		for (SimulinkBlock block : SimulinkUtils.listBlocksDepthFirst(model)) {
			if (!(block instanceof StateflowBlock)) {
				continue;
			}
			for (StateflowNodeBase node : StateflowUtils.listNodesRecursively(((StateflowBlock) block).getChart(),
					true)) {
				if (node instanceof StateflowState) {
					stateConsumer.accept((StateflowState) node);
				}
			}
		}
	}

	/** Returns the annotation of the analysis class; fails if the class has none. */
	public static SimulinkFindingAnalysis getAnnotation(Class<? extends SimulinkFindingAnalysisBase> analysisClass) {
		SimulinkFindingAnalysis annotation = analysisClass.getAnnotation(SimulinkFindingAnalysis.class);
		// A missing annotation fails configuration and finding creation alike.
		if (annotation == null) {
			throw new IllegalArgumentException(analysisClass.getName() + " lacks the @"
					+ SimulinkFindingAnalysis.class.getSimpleName() + " annotation");
		}
		return annotation;
	}
}
