package com.melnevo.index.dataflow.filters.cs;

import com.melnevo.index.dataflow.filters.DataflowFilterUtils;
import com.melnevo.index.dataflow.filters.IFalsePositiveFilter;

import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.index.shared.TokenElementInfo;

/**
 * Removes unused parameter findings of anonymous methods and lambdas: their signature is given by the delegate type
 * they implement.
 * <p>
 * <b>For example:</b>
 *
 * <code><pre>
 * button.Click += delegate (object sender, EventArgs e) { Refresh(); };
 * </pre></code>
 */
public class CsDelegateParameterFilter implements IFalsePositiveFilter {

	@Override
	public boolean isFiltered(String variable, ControlFlowNode statement, ControlFlowGraph controlFlowGraph,
			List<ShallowEntity> fileEntities, TokenElementInfo element) {
		// Either the delegate keyword or a lambda arrow in the parameter statement qualifies, e.g.
		// (sender, e) => Refresh().
		return DataflowFilterUtils.isParameterStatement(statement, controlFlowGraph)
				&& DataflowFilterUtils.containsText(statement.getTokens(), "delegate", "=>");
	}
}
