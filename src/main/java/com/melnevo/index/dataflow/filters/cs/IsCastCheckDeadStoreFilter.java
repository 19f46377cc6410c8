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
 * Removes dead store findings on variables declared by a type pattern ({@code is T x}): the pattern is often used for
 * the type test alone.
 * <p>
 * <b>For example:</b>
 *
 * <code><pre>
 * if (shape is Circle circle) {
 * </pre></code>
 */
public class IsCastCheckDeadStoreFilter implements IFalsePositiveFilter {

	@Override
	public boolean isFiltered(String variable, ControlFlowNode statement, ControlFlowGraph controlFlowGraph,
			List<ShallowEntity> fileEntities, TokenElementInfo element) {
		List<IToken> tokens = statement.getTokens();
		for (int index : DataflowFilterUtils.indicesOfVariable(tokens, variable)) {
			if (isDeclaredByTypePattern(tokens, index)) {
				return true;
			}
		}
		return false;
	}

	/** Returns whether "is", then type tokens, then the variable at the index come one after the other. */
	private static boolean isDeclaredByTypePattern(List<IToken> tokens, int variableIndex) {
		// Walks left from the variable over type tokens; the first "is" reached decides.
		for (int i = variableIndex - 1; i >= 0; i--) {
			IToken token = tokens.get(i);
			if (token.getText().equals("is")) {
				// At least one type token must lie between "is" and the variable, so "a is b" with
				// the variable right after "is" is no declaration.
				return i < variableIndex - 1;
			}
			// Any other token, e.g. "(" or "=", means the variable is not declared by a type
			// pattern.
			if (!isTypeToken(token)) {
				return false;
			}
		}
		return false;
	}

	/**
	 * Tokens that can form a type name: qualified (A.B), generic (Dictionary<K, V>), nullable (T?)
	 * and array (T[]).
	 */
	private static boolean isTypeToken(IToken token) {
		switch (token.getType()) {
		case IDENTIFIER:
		case DOT:
		case LT:
		case GT:
		case COMMA:
		case QUESTION:
		case LBRACK:
		case RBRACK:
			return true;
		default:
			return false;
		}
	}
}
