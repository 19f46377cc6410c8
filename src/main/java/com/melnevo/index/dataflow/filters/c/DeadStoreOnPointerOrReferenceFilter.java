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
 * Removes dead store findings on pointers and references: writing through them changes memory that others may read.
 * A variable is a pointer or reference if a "*" or "&amp;" stands right before its name in its declaration (a
 * parameter or a declaring statement), or if the statement writes through it ("*p = ...").
 * <p>
 * <b>For example:</b>
 *
 * <code><pre>
 * void reset(int &amp;value) {
 *     value = 0;
 * }
 * </pre></code>
 */
public class DeadStoreOnPointerOrReferenceFilter implements IFalsePositiveFilter {

	@Override
	public boolean isFiltered(String variable, ControlFlowNode statement, ControlFlowGraph controlFlowGraph,
			List<ShallowEntity> fileEntities, TokenElementInfo element) {
		// A statement starting with "*" and the name writes through the pointer.
		if (isPointerOrReferenceAt(statement.getTokens(), variable)) {
			return true;
		}
		// The parameter declaration, e.g. "int &value" or "int *p", has "*" or "&" right before
		// the name.
		if (hasPointerOrReferenceMarker(DataflowFilterUtils.getParameterDeclaration(controlFlowGraph, variable),
				variable)) {
			return true;
		}
		for (ControlFlowNode node : controlFlowGraph.listDepthFirst()) {
			// Only nodes that declare the variable are searched for a marker; an occurrence of the
			// name after "*" or "&" anywhere in such a node counts.
			boolean declares = DataflowFilterUtils.getWrites(node, variable).stream().anyMatch(write -> write.isDeclaration());
			if (declares && hasPointerOrReferenceMarker(node.getTokens(), variable)) {
				return true;
			}
		}
		return false;
	}

	/** Returns whether a "*" or "&amp;" stands right before the variable in the tokens. */
	private static boolean hasPointerOrReferenceMarker(List<IToken> tokens, String variable) {
		for (int index : DataflowFilterUtils.indicesOfVariable(tokens, variable)) {
			// The marker must be the token directly before an identifier occurrence of the name; a
			// space between them in the source does not matter, as tokens are compared.
			if (index > 0 && (tokens.get(index - 1).getType() == ETokenType.MULT
					|| tokens.get(index - 1).getType() == ETokenType.AND)) {
				return true;
			}
		}
		return false;
	}

	/** Returns whether the statement starts with a write through the pointer ("*p = ..."). */
	private static boolean isPointerOrReferenceAt(List<IToken> tokens, String variable) {
		// Needs at least three tokens: "*", the name and something after it, as in "*p = 0;". The
		// name is compared by text, not by token type.
		return tokens.size() > 2 && tokens.get(0).getType() == ETokenType.MULT
				&& tokens.get(1).getText().equals(variable);
	}
}
