package com.melnevo.index.dataflow.filters.c;

import com.melnevo.index.dataflow.filters.IFalsePositiveFilter;

import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.index.shared.TokenElementInfo;

/**
 * Removes null pointer findings on statements with lambdas: a dereference in a lambda does not happen when the
 * statement runs, and the lambda's own checks are not visible to the statement.
 */
public class NullPointerFindingOnStatementWithLambda implements IFalsePositiveFilter {

	/**
	 * Filters every null pointer finding on a statement that has at least one lambda, without
	 * checking whether the variable occurs inside the lambda.
	 */
	@Override
	public boolean isFiltered(String variable, ControlFlowNode statement, ControlFlowGraph controlFlowGraph,
			List<ShallowEntity> fileEntities, TokenElementInfo element) {
		return !statement.getLambdas().isEmpty();
	}
}
