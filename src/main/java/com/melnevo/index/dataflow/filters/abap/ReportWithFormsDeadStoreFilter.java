package com.melnevo.index.dataflow.filters.abap;

import com.melnevo.index.dataflow.filters.DataflowFilterUtils;
import com.melnevo.index.dataflow.filters.IFalsePositiveFilter;

import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.index.shared.TokenElementInfo;

/**
 * Removes dead store findings in ABAP reports with FORM routines on variables the graph does not declare: they are
 * global data of the report, which other FORM routines may read.
 */
public class ReportWithFormsDeadStoreFilter implements IFalsePositiveFilter {

	@Override
	public boolean isFiltered(String variable, ControlFlowNode statement, ControlFlowGraph controlFlowGraph,
			List<ShallowEntity> fileEntities, TokenElementInfo element) {
		// Any token of the whole file whose text is "FORM" in any case; checked again for each
		// finding.
		boolean hasForms = element.getTokens().stream().anyMatch(token -> token.getText().equalsIgnoreCase("FORM"));
		// A variable declared anywhere in this graph is local and still reported.
		return hasForms && !isDeclared(variable, controlFlowGraph);
	}

	private static boolean isDeclared(String variable, ControlFlowGraph graph) {
		for (ControlFlowNode node : graph.listDepthFirst()) {
			if (DataflowFilterUtils.getWrites(node, variable).stream().anyMatch(write -> write.isDeclaration())) {
				return true;
			}
		}
		return false;
	}
}
