/*
 * Filters a finding when DataflowFilterUtils.containsText finds "maybe_unused". For a parameter
 * finding it searches the variable's parameter declaration. For any other finding it searches the
 * tokens of the reported statement.
 */
package com.melnevo.index.dataflow.filters.cpp;

import com.melnevo.index.dataflow.filters.DataflowFilterUtils;
import com.melnevo.index.dataflow.filters.IFalsePositiveFilter;

import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.index.shared.TokenElementInfo;

/** Removes dead store findings on parameters and variables declared with the {@code [[maybe_unused]]} attribute. */
public class ParameterAnnotatedAsMaybeUnusedFilter implements IFalsePositiveFilter {

	@Override
	public boolean isFiltered(String variable, ControlFlowNode statement, ControlFlowGraph controlFlowGraph,
			List<ShallowEntity> fileEntities, TokenElementInfo element) {
		if (DataflowFilterUtils.isParameterStatement(statement, controlFlowGraph)) {
			// A parameter finding is judged by the declaration that getParameterDeclaration
			// returns for this variable, not by the tokens of the parameter statement.
			return DataflowFilterUtils.containsText(
					DataflowFilterUtils.getParameterDeclaration(controlFlowGraph, variable), "maybe_unused");
		}
		// For a local variable such as "[[maybe_unused]] int x = f();", the attribute is part of
		// the reported statement itself.
		return DataflowFilterUtils.containsText(statement.getTokens(), "maybe_unused");
	}
}
