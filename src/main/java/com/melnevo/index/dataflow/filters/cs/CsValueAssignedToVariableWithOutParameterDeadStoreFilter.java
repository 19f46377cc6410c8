package com.melnevo.index.dataflow.filters.cs;

import com.melnevo.index.dataflow.filters.IFalsePositiveFilter;

import eu.cqse.check.framework.scanner.IToken;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.index.shared.TokenElementInfo;

/**
 * Removes dead store findings on a variable that receives its value as an {@code out} argument: the called method
 * requires the variable, even if the value is not used.
 * <p>
 * <b>For example:</b>
 *
 * <code><pre>
 * dictionary.TryGetValue(key, out var unused);
 * </pre></code>
 */
public class CsValueAssignedToVariableWithOutParameterDeadStoreFilter implements IFalsePositiveFilter {

	@Override
	public boolean isFiltered(String variable, ControlFlowNode statement, ControlFlowGraph controlFlowGraph,
			List<ShallowEntity> fileEntities, TokenElementInfo element) {
		return isOutArgument(statement.getTokens(), variable);
	}

	/** Returns whether the variable is an out argument ("out x", "out var x" or "out T x") in the tokens. */
	static boolean isOutArgument(List<IToken> tokens, String variable) {
		// Matches by text only: any token equal to the variable within two tokens after "out"
		// counts.
		for (int i = 0; i < tokens.size(); i++) {
			if (!tokens.get(i).getText().equals("out")) {
				continue;
			}
			// j = i + 1 covers "out x"; j = i + 2 covers "out var x" and "out T x". Types of more
			// than one token put the name further away and are not matched.
			for (int j = i + 1; j < tokens.size() && j <= i + 2; j++) {
				if (tokens.get(j).getText().equals(variable)) {
					return true;
				}
			}
		}
		return false;
	}
}
