package com.melnevo.index.dataflow.filters.cs;

import com.melnevo.index.dataflow.filters.IFalsePositiveFilter;

import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.index.shared.TokenElementInfo;

/**
 * Removes dead store findings on discards (variables named only with underscores), whose value is thrown away on
 * purpose.
 * <p>
 * <b>For example:</b>
 *
 * <code><pre>
 * _ = service.StartAsync();
 * </pre></code>
 */
public class CsDiscardVariableDeadStoreFilter implements IFalsePositiveFilter {

	@Override
	public boolean isFiltered(String variable, ControlFlowNode statement, ControlFlowGraph controlFlowGraph,
			List<ShallowEntity> fileEntities, TokenElementInfo element) {
		// Matches "_", "__" and longer runs, but not "_x" or an empty name. Applies to any
		// statement, not only assignments.
		return variable.matches("_+");
	}
}
