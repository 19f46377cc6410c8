package com.melnevo.index.dataflow.filters;

import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.TokenElementInfo;

/** Recognizes a data flow finding on a variable that is a false positive, so that it is not reported. */
public interface IFalsePositiveFilter {

	/**
	 * Returns whether the finding on the variable in the statement is a false positive.
	 *
	 * @param variable
	 *            the variable the finding is about.
	 * @param statement
	 *            the statement the finding is reported at.
	 * @param controlFlowGraph
	 *            the control flow graph the statement belongs to.
	 * @param fileEntities
	 *            the shallow entities of the file.
	 * @param element
	 *            the file.
	 */
	boolean isFiltered(String variable, ControlFlowNode statement, ControlFlowGraph controlFlowGraph,
			List<ShallowEntity> fileEntities, TokenElementInfo element) throws SolmeRioException;
}
