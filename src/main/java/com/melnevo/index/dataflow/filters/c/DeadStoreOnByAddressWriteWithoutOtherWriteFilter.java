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
 * Removes dead store findings on variables whose address the method takes ("&amp;x" as an operand): they are written
 * through the address, e.g. by a called function, which the analysis does not see.
 * <p>
 * <b>For example:</b>
 *
 * <code><pre>
 * int value;
 * readValue(&amp;value);
 * </pre></code>
 */
public class DeadStoreOnByAddressWriteWithoutOtherWriteFilter implements IFalsePositiveFilter {

	@Override
	public boolean isFiltered(String variable, ControlFlowNode statement, ControlFlowGraph controlFlowGraph,
			List<ShallowEntity> fileEntities, TokenElementInfo element) {
		// The tokens of all nodes are joined in depth-first order, so the token before an operand
		// may come from the preceding node.
		List<IToken> tokens = DataflowFilterUtils.getAllTokens(controlFlowGraph);
		for (int index : DataflowFilterUtils.indicesOfVariable(tokens, variable)) {
			// A "&" right before the name, itself preceded by an operand start or at the very
			// start, is taken as address-of, not as a binary "a & x". In "readValue(&value)" the
			// "(" precedes the "&".
			if (index > 0 && tokens.get(index - 1).getType() == ETokenType.AND
					&& (index == 1 || isOperandStart(tokens.get(index - 2)))) {
				return true;
			}
		}
		return false;
	}

	/** Returns whether a unary operand may follow the token. */
	private static boolean isOperandStart(IToken token) {
		ETokenType type = token.getType();
		// "return" is recognized by its text, as it has no separate type check here.
		return type == ETokenType.LPAREN || type == ETokenType.COMMA || type == ETokenType.EQ
				|| type == ETokenType.SEMICOLON || type == ETokenType.LBRACE || token.getText().equals("return");
	}
}
