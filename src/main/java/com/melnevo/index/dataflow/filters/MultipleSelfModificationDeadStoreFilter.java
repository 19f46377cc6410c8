package com.melnevo.index.dataflow.filters;

import eu.cqse.check.framework.scanner.ETokenType;
import eu.cqse.check.framework.scanner.IToken;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.index.shared.TokenElementInfo;

/**
 * Removes dead store findings on a variable the statement modifies more than once: the later modification reads the
 * value of the earlier one.
 * <p>
 * <b>For example:</b>
 *
 * <code><pre>
 * index = index++ + offset;
 * </pre></code>
 */
public class MultipleSelfModificationDeadStoreFilter implements IFalsePositiveFilter {

	/** The increment and decrement operators. */
	private static final Set<ETokenType> SELF_MODIFICATIONS = EnumSet.of(ETokenType.PLUSPLUS, ETokenType.MINUSMINUS);

	@Override
	public boolean isFiltered(String variable, ControlFlowNode statement, ControlFlowGraph controlFlowGraph,
			List<ShallowEntity> fileEntities, TokenElementInfo element) {
		List<IToken> tokens = statement.getTokens();
		int modifications = 0;
		// Counts the occurrences of the name that stand in a modifying position.
		for (int index : DataflowFilterUtils.indicesOfVariable(tokens, variable)) {
			if (isModified(tokens, index)) {
				modifications++;
			}
		}
		// More than one is needed, since a single modification is the reported store itself. In
		// "index = index++ + offset;" the first index precedes "=" and the second precedes "++",
		// giving 2.
		return modifications > 1;
	}

	/** Returns whether the variable at the index is incremented, decremented or assigned. */
	private static boolean isModified(List<IToken> tokens, int index) {
		// Prefix increment or decrement.
		if (index > 0 && SELF_MODIFICATIONS.contains(tokens.get(index - 1).getType())) {
			return true;
		}
		// The last token has nothing after it, so it can be neither postfix nor assigned.
		if (index + 1 >= tokens.size()) {
			return false;
		}
		IToken next = tokens.get(index + 1);
		// A postfix operator or a plain "=" right after the name.
		if (SELF_MODIFICATIONS.contains(next.getType()) || next.getType() == ETokenType.EQ) {
			return true;
		}
		// compound assignments such as "+=", scanned as an operator followed by "="
		return index + 2 < tokens.size() && tokens.get(index + 2).getType() == ETokenType.EQ
				&& next.getType().getTokenClass() == ETokenType.ETokenClass.OPERATOR;
	}
}
