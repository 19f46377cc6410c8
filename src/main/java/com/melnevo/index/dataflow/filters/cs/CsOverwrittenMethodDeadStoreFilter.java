/*
 * Drops findings on parameters of C# methods whose header carries the override keyword.
 */
package com.melnevo.index.dataflow.filters.cs;

import com.melnevo.index.dataflow.filters.DataflowFilterUtils;
import com.melnevo.index.dataflow.filters.IFalsePositiveFilter;

import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.index.shared.TokenElementInfo;

/** Removes unused parameter findings of methods with the {@code override} modifier, whose signature is given. */
public class CsOverwrittenMethodDeadStoreFilter implements IFalsePositiveFilter {

	/**
	 * The variable and the file entities play no part; only the statement and the method header
	 * decide.
	 */
	@Override
	public boolean isFiltered(String variable, ControlFlowNode statement, ControlFlowGraph controlFlowGraph,
			List<ShallowEntity> fileEntities, TokenElementInfo element) {
		// Both checks must hold, and && skips the header lookup for statements that are not
		// parameter statements.
		return DataflowFilterUtils.isParameterStatement(statement, controlFlowGraph)
				&& DataflowFilterUtils.headerHasModifier(controlFlowGraph, "override");
	}
}
