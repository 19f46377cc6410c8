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
 * Removes null pointer findings on a variable that is an operand of a string concatenation, which treats null as the
 * empty string. A concatenation is recognized by a "+" next to the variable in a statement with a string literal.
 * <p>
 * <b>For example:</b>
 *
 * <code><pre>
 * string message = "Name: " + name;
 * </pre></code>
 */
public class StringConcatenationWithNullValue implements IFalsePositiveFilter {

	@Override
	public boolean isFiltered(String variable, ControlFlowNode statement, ControlFlowGraph controlFlowGraph,
			List<ShallowEntity> fileEntities, TokenElementInfo element) {
		List<IToken> tokens = statement.getTokens();
		// A string literal must appear somewhere in the statement. Without one, "+" is taken as
		// numeric addition.
		if (tokens.stream().noneMatch(token -> token.getType() == ETokenType.STRING_LITERAL)) {
			return false;
		}
		for (int index : DataflowFilterUtils.indicesOfVariable(tokens, variable)) {
			// A "+" on either side counts, e.g. "Name: " + name or name + "!". It need not touch
			// the literal, so a + b + "x" also matches a.
			if (isPlus(tokens, index - 1) || isPlus(tokens, index + 1)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The bounds check makes index -1 (variable first) and index size (variable last) false
	 * instead of throwing.
	 */
	private static boolean isPlus(List<IToken> tokens, int index) {
		return index >= 0 && index < tokens.size() && tokens.get(index).getType() == ETokenType.PLUS;
	}
}
