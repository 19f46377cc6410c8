package com.melnevo.index.dataflow.filters.cs;

import com.melnevo.index.dataflow.filters.DataflowFilterUtils;
import com.melnevo.index.dataflow.filters.IFalsePositiveFilter;

import eu.cqse.check.framework.scanner.ETokenType;
import eu.cqse.check.framework.scanner.IToken;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.index.shared.TokenElementInfo;

/**
 * Removes null pointer findings on a variable the statement tests with {@code is}, which is false for null (unless
 * the pattern is null).
 * <p>
 * <b>For example:</b>
 *
 * <code><pre>
 * if (value is string text &amp;&amp; value.Length &gt; 0) {
 * </pre></code>
 */
public class IsCheckNullPointerFilter implements IFalsePositiveFilter {

	@Override
	public boolean isFiltered(String variable, ControlFlowNode statement, ControlFlowGraph controlFlowGraph,
			List<ShallowEntity> fileEntities, TokenElementInfo element) {
		List<IToken> tokens = statement.getTokens();
		for (int index : DataflowFilterUtils.indicesOfVariable(tokens, variable)) {
			// The variable must be directly followed by "is", and "x is null" is excluded because
			// it is true for null. A trailing "is" with nothing after it still counts.
			if (index + 1 < tokens.size() && tokens.get(index + 1).getText().equals("is")
					&& (index + 2 >= tokens.size() || !tokens.get(index + 2).getText().equals("null"))) {
				return true;
			}
		}
		return false;
	}
}
