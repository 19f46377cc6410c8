package com.melnevo.index.dataflow.filters.java;

import com.melnevo.index.dataflow.filters.DataflowFilterUtils;
import com.melnevo.index.dataflow.filters.IFalsePositiveFilter;

import eu.cqse.check.framework.scanner.IToken;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.index.shared.TokenElementInfo;

/**
 * Removes null pointer findings on a variable the statement tests with {@code instanceof}, which is false for null.
 * <p>
 * <b>For example:</b>
 *
 * <code><pre>
 * if (value instanceof String &amp;&amp; ((String) value).isEmpty()) {
 * </pre></code>
 */
public class InstanceofNullPointerFilter implements IFalsePositiveFilter {

	@Override
	public boolean isFiltered(String variable, ControlFlowNode statement, ControlFlowGraph controlFlowGraph,
			List<ShallowEntity> fileEntities, TokenElementInfo element) {
		List<IToken> tokens = statement.getTokens();
		for (int index : DataflowFilterUtils.indicesOfVariable(tokens, variable)) {
			// The variable must come directly before instanceof. The match then filters the
			// finding for the whole statement, whichever side of && the dereference is on.
			if (index + 1 < tokens.size() && tokens.get(index + 1).getText().equals("instanceof")) {
				return true;
			}
		}
		return false;
	}
}
