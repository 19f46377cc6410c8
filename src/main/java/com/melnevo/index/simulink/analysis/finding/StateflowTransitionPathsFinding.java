/*
 * Reports Stateflow states that contain non-state nodes with both incoming and outgoing
 * transitions, one finding per such state. analyzeModel hands analyzeState to the base class's
 * analyzeStates as the per-state callback. analyzeState collects the formatted node IDs, builds
 * the message from the first line of the state's label, and stores the junction list in
 * recommendedAction. setFindingProperties adds that field as the "Recommended Action" property, so
 * it carries the value last written by analyzeState.
 */
package com.melnevo.index.simulink.analysis.finding;

import com.melnevo.index.simulink.analysis.SimulinkFindingAnalysis;
import com.melnevo.index.simulink.analysis.SimulinkFindingAnalysisBase;

import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.lib.commons.markup.MarkupUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.stateflow.StateflowNodeBase;
import org.solmerio.lib.simulink.model.stateflow.StateflowState;

/**
 * Finds paths within a state that do not end within a substate.
 */
@SimulinkFindingAnalysis(name = "Stateflow tansition paths not ending on a substate", description = "Mark paths that do not start or end within a substate.", group = "Stateflow Checks", qualityIndicator = "Code Anomalies")
public class StateflowTransitionPathsFinding extends SimulinkFindingAnalysisBase {

	/**
	 * Action that is recommended to fix the issue - Needed to display it as property on the finding.
	 */
	private String recommendedAction;

	@Override
	protected void analyzeModel(SimulinkModel model) {
		analyzeStates(model, this::analyzeState);
	}

	private void analyzeState(StateflowState state) {
		// A TreeSet keeps the IDs sorted in string order and free of duplicates, so the junction
		// list comes out in a stable order.
		Set<String> junctions = new TreeSet<>();
		for(StateflowNodeBase node: state.getNodes()) {
			// only junctions (not substates) with both incoming and outgoing transitions are reported
			if (node instanceof StateflowState || node.getInTransitions().isEmpty() || node.getOutTransitions().isEmpty()) {
				continue;
			}
			junctions.add(MarkupUtils.formatAsSourceCode(node.getId()));
		}

		// States without such junctions return before recommendedAction is written, so the field
		// keeps the value from an earlier state.
		if (junctions.isEmpty()) {
			return;
		}

		// Only the first label line is used; for a label "Idle\nentry: x = 0" the message names
		// "Idle".
		String label = StringUtils.splitLinesAsList(state.getLabel()).get(0);
		String serializedJunctions = junctions.stream().collect(Collectors.joining(", "));
		String message = "Stateflow block " + MarkupUtils.formatAsSourceCode(label) + " contains junction(s) " +
				"with transition paths that do not end within a substate.";
		recommendedAction = "Consider another layout for the junction(s): " + serializedJunctions;
		createFindingForNode(state, message);
	}

	@Override
	protected void setFindingProperties(IndexFinding finding, Double value) {
		super.setFindingProperties(finding, value);
		finding.addProperties(Map.of("Recommended Action", recommendedAction));
	}

}
