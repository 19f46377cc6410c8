package com.melnevo.index.dataflow.filters;

import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.index.shared.TokenElementInfo;

/**
 * Removes unused parameter findings of protected methods: they are often meant to be overridden, and the base
 * implementation need not use every parameter.
 */
public class ProtectedMethodDeadStoreFilter implements IFalsePositiveFilter {

	@Override
	public boolean isFiltered(String variable, ControlFlowNode statement, ControlFlowGraph controlFlowGraph,
			List<ShallowEntity> fileEntities, TokenElementInfo element) {
		// Only root-node findings, and only if the text "protected" stands before the "(" of the
		// header.
		return DataflowFilterUtils.isParameterStatement(statement, controlFlowGraph)
				&& DataflowFilterUtils.headerHasModifier(controlFlowGraph, "protected");
	}
}
