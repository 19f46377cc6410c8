package com.melnevo.index.dataflow.filters.c;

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
 * Removes null pointer findings on a variable used in {@code sizeof}, which does not evaluate its operand.
 * <p>
 * <b>For example:</b>
 *
 * <code><pre>
 * node = malloc(sizeof(*node));
 * </pre></code>
 */
public class NullUseInSizeofFilter implements IFalsePositiveFilter {

	@Override
	public boolean isFiltered(String variable, ControlFlowNode statement, ControlFlowGraph controlFlowGraph,
			List<ShallowEntity> fileEntities, TokenElementInfo element) {
		List<IToken> tokens = statement.getTokens();
		// One occurrence inside a sizeof operand is enough, even if the same statement uses the
		// variable elsewhere too.
		for (int index : DataflowFilterUtils.indicesOfVariable(tokens, variable)) {
			if (isInSizeof(tokens, index)) {
				return true;
			}
		}
		return false;
	}

	/** Returns whether the token at the index is in the operand of a sizeof. */
	private static boolean isInSizeof(List<IToken> tokens, int index) {
		// Walks left from the variable. The depth counts the closing parentheses passed, so a
		// group closed before the variable is skipped.
		int depth = 0;
		for (int i = index - 1; i >= 0; i--) {
			ETokenType type = tokens.get(i).getType();
			if (type == ETokenType.RPAREN) {
				depth++;
			} else if (type == ETokenType.LPAREN) {
				// Depth 0 means the variable is inside sizeof(...), e.g. sizeof(*node). Depth 1
				// means a sizeof group closed before it, as in sizeof(a) * x, which is outside.
				if (depth <= 1 && i > 0 && tokens.get(i - 1).getText().equals("sizeof")) {
					return depth == 0;
				}
				// Clamped at 0, so an opening parenthesis that encloses the variable, as in f(*p),
				// is passed through.
				depth = Math.max(0, depth - 1);
			} else if (depth == 0 && tokens.get(i).getText().equals("sizeof")) {
				return true;
			} else if (depth == 0 && type != ETokenType.MULT && type != ETokenType.IDENTIFIER) {
				return false;
			}
		}
		return false;
	}
}
