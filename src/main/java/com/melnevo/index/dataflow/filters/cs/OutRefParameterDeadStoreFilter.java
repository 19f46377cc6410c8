/*
 * Drops dead store findings on a variable whose parameter declaration contains out or ref.
 */
package com.melnevo.index.dataflow.filters.cs;

import com.melnevo.index.dataflow.filters.DataflowFilterUtils;
import com.melnevo.index.dataflow.filters.IFalsePositiveFilter;

import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.index.shared.TokenElementInfo;

/** Removes dead store findings on {@code out} and {@code ref} parameters, whose values the caller sees. */
public class OutRefParameterDeadStoreFilter implements IFalsePositiveFilter {

	/**
	 * Unlike the other parameter filters, this one runs no parameter-statement test, and the
	 * statement itself is never read.
	 */
	@Override
	public boolean isFiltered(String variable, ControlFlowNode statement, ControlFlowGraph controlFlowGraph,
			List<ShallowEntity> fileEntities, TokenElementInfo element) {
		// Searches the declaration tokens found for the variable's name in the graph; either
		// keyword is enough for a match.
		return DataflowFilterUtils.containsText(
				DataflowFilterUtils.getParameterDeclaration(controlFlowGraph, variable), "out", "ref");
	}
}
