/*
 * Drops dead store findings when a SuppressWarnings annotation names unused, either on the
 * statement's own tokens or on the enclosing method's declaration. After each occurrence of the
 * name, its parenthesized arguments are scanned for the literal, so {"rawtypes", "unused"} matches
 * as well.
 */
package com.melnevo.index.dataflow.filters.java;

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
 * Removes dead store findings where {@code @SuppressWarnings("unused")} applies: on the method or on the statement
 * (e.g. a local variable declaration).
 */
public class JavaSuppressWarningsUnusedFilter implements IFalsePositiveFilter {

	@Override
	public boolean isFiltered(String variable, ControlFlowNode statement, ControlFlowGraph controlFlowGraph,
			List<ShallowEntity> fileEntities, TokenElementInfo element) {
		// The statement is tried first, and the method declaration is only fetched when the
		// statement has no such annotation.
		return suppressesUnused(statement.getTokens())
				|| suppressesUnused(DataflowFilterUtils.getMethodDeclarationTokens(controlFlowGraph, fileEntities));
	}

	/** Returns whether the tokens have a SuppressWarnings annotation with "unused" among its values. */
	private static boolean suppressesUnused(List<IToken> tokens) {
		for (int i = 0; i < tokens.size(); i++) {
			if (!tokens.get(i).getText().equals("SuppressWarnings")) {
				continue;
			}
			int depth = 0;
			for (int j = i + 1; j < tokens.size(); j++) {
				IToken token = tokens.get(j);
				if (token.getType() == ETokenType.LPAREN) {
					depth++;
				} else if (token.getType() == ETokenType.RPAREN && --depth <= 0) {
					// Stops at the closing parenthesis of the argument list, or at a closing
					// parenthesis met before any opening one; the outer loop then looks for a
					// later SuppressWarnings.
					break;
				} else if (depth > 0 && token.getType() == ETokenType.STRING_LITERAL
						&& token.getText().equals("\"unused\"")) {
					return true;
				}
			}
		}
		return false;
	}
}
