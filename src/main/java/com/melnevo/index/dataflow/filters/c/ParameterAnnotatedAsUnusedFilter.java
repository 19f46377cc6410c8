/*
 * Filters a finding only when two checks hold: the statement is the method's parameter statement,
 * and DataflowFilterUtils.containsText finds one of "unused", "__unused__", "__unused" or "UNUSED"
 * in the declaration that getParameterDeclaration returns for this variable.
 */
package com.melnevo.index.dataflow.filters.c;

import com.melnevo.index.dataflow.filters.DataflowFilterUtils;
import com.melnevo.index.dataflow.filters.IFalsePositiveFilter;

import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.index.shared.TokenElementInfo;

/**
 * Removes unused parameter findings on parameters marked as unused, e.g. with {@code __attribute__((unused))} or an
 * UNUSED macro.
 */
public class ParameterAnnotatedAsUnusedFilter implements IFalsePositiveFilter {

	@Override
	public boolean isFiltered(String variable, ControlFlowNode statement, ControlFlowGraph controlFlowGraph,
			List<ShallowEntity> fileEntities, TokenElementInfo element) {
		// The && short-circuits, so for any non-parameter statement the result is false and the
		// declaration is not searched.
		return DataflowFilterUtils.isParameterStatement(statement, controlFlowGraph)
				&& DataflowFilterUtils.containsText(DataflowFilterUtils.getParameterDeclaration(controlFlowGraph, variable),
						"unused", "__unused__", "__unused", "UNUSED");
	}
}
