/*
 * Drops unused parameter findings of a Java entry point, meaning a static method named main.
 */
package com.melnevo.index.dataflow.filters.java;

import com.melnevo.index.dataflow.filters.DataflowFilterUtils;
import com.melnevo.index.dataflow.filters.IFalsePositiveFilter;

import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.index.shared.TokenElementInfo;

/** Removes unused parameter findings of the static main method, whose signature is fixed. */
public class JavaMainMethodDeadStoreFilter implements IFalsePositiveFilter {

	/**
	 * The variable, the file entities and the element do not influence the result.
	 */
	@Override
	public boolean isFiltered(String variable, ControlFlowNode statement, ControlFlowGraph controlFlowGraph,
			List<ShallowEntity> fileEntities, TokenElementInfo element) {
		// All three conditions must hold, and the name test is exact and case-sensitive, so an
		// instance method main or a static Main is still reported.
		return DataflowFilterUtils.isParameterStatement(statement, controlFlowGraph)
				&& "main".equals(controlFlowGraph.getMethodName())
				&& DataflowFilterUtils.headerHasModifier(controlFlowGraph, "static");
	}
}
