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
 * Removes unused parameter findings of methods that the file uses as callbacks (method groups): their signature is
 * given by the delegate they are passed as. A method is used as callback if its name occurs in the file other than
 * in its declaration and not followed by an opening parenthesis (a call).
 * <p>
 * <b>For example:</b>
 *
 * <code><pre>
 * list.ForEach(Print);
 * </pre></code>
 */
public class CsCallbackParameterFilter implements IFalsePositiveFilter {

	@Override
	public boolean isFiltered(String variable, ControlFlowNode statement, ControlFlowGraph controlFlowGraph,
			List<ShallowEntity> fileEntities, TokenElementInfo element) {
		if (!DataflowFilterUtils.isParameterStatement(statement, controlFlowGraph)) {
			return false;
		}
		String methodName = controlFlowGraph.getMethodName();
		List<IToken> header = statement.getTokens();
		// The header holds the method's own declaration tokens. The tokens are all tokens of the
		// element.
		List<IToken> tokens = element.getTokens();
		for (int i = 0; i < tokens.size(); i++) {
			IToken token = tokens.get(i);
			// Skips other tokens and the method name in its own declaration, which is found by its
			// offset in the header.
			if (token.getType() != ETokenType.IDENTIFIER || !token.getText().equals(methodName)
					|| isInHeader(token, header)) {
				continue;
			}
			// A name at the end of the tokens or not followed by "(" is a reference, not a call,
			// e.g. ForEach(Print).
			if (i + 1 >= tokens.size() || tokens.get(i + 1).getType() != ETokenType.LPAREN) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True if the offset lies between the first and last header offsets, inclusive. Always false
	 * for an empty header.
	 */
	private static boolean isInHeader(IToken token, List<IToken> header) {
		return !header.isEmpty() && header.get(0).getOffset() <= token.getOffset()
				&& token.getOffset() <= header.get(header.size() - 1).getOffset();
	}
}
