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
 * Removes dead store findings on variables of a tuple deconstruction: all elements of the returned tuple have to be
 * assigned, even if not all are used.
 * <p>
 * <b>For example:</b>
 *
 * <code><pre>
 * var (name, unusedAge) = GetPerson();
 * </pre></code>
 */
public class MethodReturnTupleDeadStoreFilter implements IFalsePositiveFilter {

	@Override
	public boolean isFiltered(String variable, ControlFlowNode statement, ControlFlowGraph controlFlowGraph,
			List<ShallowEntity> fileEntities, TokenElementInfo element) {
		List<IToken> tokens = statement.getTokens();
		// Only the tokens before the first "=" form the deconstruction target. Without an "="
		// there is none.
		int assignment = DataflowFilterUtils.indexOfType(tokens, 0, ETokenType.EQ);
		if (assignment < 0) {
			return false;
		}
		// Depth counts parentheses, so only commas and names inside them count, e.g. var (name,
		// age) = ... at depth 1.
		int depth = 0;
		boolean hasComma = false;
		boolean containsVariable = false;
		for (int i = 0; i < assignment; i++) {
			ETokenType type = tokens.get(i).getType();
			if (type == ETokenType.LPAREN) {
				depth++;
			} else if (type == ETokenType.RPAREN) {
				depth--;
			} else if (depth > 0 && type == ETokenType.COMMA) {
				hasComma = true;
			} else if (depth > 0 && tokens.get(i).getText().equals(variable)) {
				containsVariable = true;
			}
		}
		// Both are needed: (x) = ... has no comma and is no tuple. The comma and the variable need
		// not share the same parenthesis pair.
		return hasComma && containsVariable;
	}
}
