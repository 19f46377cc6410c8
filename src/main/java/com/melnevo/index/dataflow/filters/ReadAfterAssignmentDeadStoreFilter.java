/*
 * Suppresses dead-store warnings when the flagged variable is assigned inside a statement and its
 * name appears again as an identifier later in that same statement. isFiltered runs
 * ASSIGNMENT_PATTERN over the statement's tokens and keeps only matches whose assigned name equals
 * the variable. For each one, the highest token index captured for the end of the right-hand
 * expression marks where the remaining tokens begin, and those tokens are searched for the name.
 * Only the tokens of the single statement passed in are examined; the graph, file entities and
 * element info are not used.
 */
package com.melnevo.index.dataflow.filters;

import eu.cqse.check.framework.scanner.ETokenType;
import eu.cqse.check.framework.scanner.IToken;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;
import eu.cqse.check.framework.util.tokens.TokenPattern;
import eu.cqse.check.framework.util.tokens.TokenPatternMatch;

import java.util.EnumSet;
import java.util.List;
import java.util.OptionalInt;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Removes Dead Store warnings if variable is directly assigned a value and then read.
 * <p>
 * <b>For example:</b>
 *
 * <code><pre>
 * 		int a = 10;	// Assignment of variable 'a'.
 * 	    int b = a;	// Read of variable 'a'.
 * </pre></code>
 */
public class ReadAfterAssignmentDeadStoreFilter implements IFalsePositiveFilter {

	/**
	 * Group ids tagged inside ASSIGNMENT_PATTERN and read back from each match.
	 */
	private static final int ASSIGNED_VARIABLE_GROUP = 0;
	private static final int ASSIGNMENT_END_GROUP = 1;

	/**
	 * Builds a self-referencing pattern that consumes tokens up to a top-level comma or closing
	 * parenthesis, skipping balanced bracket groups so a comma inside g(a, b) does not end the
	 * expression.
	 */
	private static TokenPattern createSubExpressionEndPattern() {
		// Created as a named local so the pattern can appear inside its own sequence.
		TokenPattern recursiveSubExpressionEndPattern = new TokenPattern() {
			private final String identityHash = Integer.toString(System.identityHashCode(this));
			private final ThreadLocal<Boolean> inToString = ThreadLocal.withInitial(() -> false);

			@Override
			public String toString() {
				// The pattern contains itself, so the inherited toString would recurse without
				// end; on re-entry this prints a placeholder carrying the identity hash instead.
				if (inToString.get()) {
					return "<recursive: " + identityHash + ">";
				}
				inToString.set(true);
				try {
					return "(" + identityHash + ") " + super.toString();
				} finally {
					// Clears the flag so the next top-level call on this thread prints fully
					// again.
					inToString.remove();
				}
			}
		};

		EnumSet<ETokenType> openingParenthesis = EnumSet.of(ETokenType.LPAREN, ETokenType.LBRACE, ETokenType.LBRACK);
		EnumSet<ETokenType> closingParenthesis = EnumSet.of(ETokenType.RPAREN, ETokenType.RBRACE, ETokenType.RBRACK);

		return recursiveSubExpressionEndPattern
				.skipUntil(ETokenType.ETokenClass.DELIMITER)
				.alternative(
						ETokenType.COMMA,
						ETokenType.RPAREN,
						new TokenPattern()
								.alternative(
										new TokenPattern().skipNested(openingParenthesis, closingParenthesis, false),
										ETokenType.ETokenClass.DELIMITER)
								.sequence(recursiveSubExpressionEndPattern)
				);
	}

	/**
	 * Requires a delimiter right before the assigned name, then a plain equals sign.
	 */
	private static final TokenPattern ASSIGNMENT_PATTERN = new TokenPattern()
			.sequence(ETokenType.ETokenClass.DELIMITER)
			.sequence(ETokenType.IDENTIFIER).group(ASSIGNED_VARIABLE_GROUP)
			.sequence(ETokenType.EQ)
			.sequence(createSubExpressionEndPattern()).group(ASSIGNMENT_END_GROUP);

	@Override
	public boolean isFiltered(String variable, ControlFlowNode statement, ControlFlowGraph cfg,
							  List<ShallowEntity> fileEntities, TokenElementInfo node) {

		List<IToken> tokens = statement.getTokens();

		// Iterate over all variable assignments in current statement.
		for (TokenPatternMatch match : ASSIGNMENT_PATTERN.findAll(tokens)) {
			if (!match.groupString(ASSIGNED_VARIABLE_GROUP).equals(variable)) {
				continue;
			}

			// Read tokens after assignment.
			int assignmentExpressionEndIndex = getAssignmentExpressionEndIndex(match).orElseGet(tokens::size);
			List<IToken> afterAssignmentTokens = CollectionUtils.subListFrom(tokens, assignmentExpressionEndIndex);

			// Return true if variable is read after assignment.
			if (isVariableUsedInTokens(variable, afterAssignmentTokens)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Only IDENTIFIER tokens count, so matching text in a literal is not treated as a read.
	 */
	private static boolean isVariableUsedInTokens(String variable, List<IToken> tokens) {
		return tokens.stream().anyMatch(token -> token.getType() == ETokenType.IDENTIFIER && variable.equals(token.getText()));
	}

	private static OptionalInt getAssignmentExpressionEndIndex(TokenPatternMatch match) {
		// The largest index captured by the end group marks the last token of the assignment
		// expression.
		return match.groupIndices(ASSIGNMENT_END_GROUP).stream().mapToInt(Integer::intValue).max();
	}

}
