package com.melnevo.index.dataflow.filters;

import eu.cqse.check.framework.scanner.ETokenType;
import eu.cqse.check.framework.scanner.IToken;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.index.shared.TokenElementInfo;

/**
 * Removes dead store findings on a prefix increment or decrement whose value the statement uses: the stored value is
 * not read again, but the expression's value is.
 * <p>
 * <b>For example:</b>
 *
 * <code><pre>
 * return ++count;
 * </pre></code>
 */
public class PrefixSelfModificationDeadStoreFilter implements IFalsePositiveFilter {

	@Override
	public boolean isFiltered(String variable, ControlFlowNode statement, ControlFlowGraph controlFlowGraph,
			List<ShallowEntity> fileEntities, TokenElementInfo element) {
		List<IToken> tokens = statement.getTokens();
		for (int index : DataflowFilterUtils.indicesOfVariable(tokens, variable)) {
			// A name right after "++" or "--" is a prefix expression; it is filtered unless that
			// expression is the whole statement.
			if (index > 0 && isIncrementOrDecrement(tokens.get(index - 1)) && !isWholeStatement(tokens, index)) {
				return true;
			}
		}
		return false;
	}

	private static boolean isIncrementOrDecrement(IToken token) {
		return token.getType() == ETokenType.PLUSPLUS || token.getType() == ETokenType.MINUSMINUS;
	}

	/** Returns whether the prefix expression before the index is the whole statement (e.g. "++i;"). */
	private static boolean isWholeStatement(List<IToken> tokens, int variableIndex) {
		// Whole statement means the tokens are exactly the operator and the name, optionally
		// followed by ";". "++i;" gives index 1 and rest 1, so it is still reported; in "return
		// ++count;" the index is 2, so it is filtered.
		int rest = tokens.size() - (variableIndex + 1);
		boolean endsWithSemicolon = rest == 1 && tokens.get(variableIndex + 1).getType() == ETokenType.SEMICOLON;
		return variableIndex == 1 && (rest == 0 || endsWithSemicolon);
	}
}
