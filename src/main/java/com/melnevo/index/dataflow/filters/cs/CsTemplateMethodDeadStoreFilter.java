package com.melnevo.index.dataflow.filters.cs;

import com.melnevo.index.dataflow.filters.DataflowFilterUtils;
import com.melnevo.index.dataflow.filters.IFalsePositiveFilter;

import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.index.shared.TokenElementInfo;

/**
 * Removes unused parameter findings of methods that are neither private nor static (in C#, a method without access
 * modifier is private): subclasses may override them (template methods) and use the parameters. Thus unused
 * parameters are reported only for private and static methods.
 */
public class CsTemplateMethodDeadStoreFilter implements IFalsePositiveFilter {

	@Override
	public boolean isFiltered(String variable, ControlFlowNode statement, ControlFlowGraph controlFlowGraph,
			List<ShallowEntity> fileEntities, TokenElementInfo element) {
		// An explicit public, protected or internal modifier is required. Combinations with
		// private or static, e.g. private protected or public static, are excluded.
		return DataflowFilterUtils.isParameterStatement(statement, controlFlowGraph)
				&& DataflowFilterUtils.headerHasModifier(controlFlowGraph, "public", "protected", "internal")
				&& !DataflowFilterUtils.headerHasModifier(controlFlowGraph, "private", "static");
	}
}
