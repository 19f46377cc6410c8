package com.melnevo.index.dataflow.filters;

import eu.cqse.check.framework.scanner.ETokenType;
import eu.cqse.check.framework.scanner.IToken;
import eu.cqse.check.framework.shallowparser.TokenStreamTextUtils;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;
import eu.cqse.check.framework.util.tokens.TokenPattern;
import eu.cqse.check.framework.util.tokens.TokenPatternMatch;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.controlflowgraph.Condition;
import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.controlflowgraph.heuristics.cpp.CDataflowUtils;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Removes dereference warnings if there is a null-check before the crash.
 */
public class NullCheckBeforeDereferenceFilter implements IFalsePositiveFilter {

	/**
	 * Each alternative captures the checked identifier as group 0, so a match always yields
	 * exactly the variable tested. The first two cover "x != null" and "null == x" and exclude
	 * member or dereferenced operands such as "a.x" or "*x". The last two accept a bare identifier
	 * used before '?' or next to && or ||, as in "x && x->f".
	 */
	private static final TokenPattern GENERAL_NULL_CHECK_PATTERNS = new TokenPattern()
			.alternative(
					new TokenPattern()
							.notPrecededBy(EnumSet.of(ETokenType.DOT, ETokenType.ARROWSTAR, ETokenType.MULT))
							.sequence(ETokenType.ETokenClass.IDENTIFIER).group(0)
							.alternative(ETokenType.NEQ, ETokenType.EQ, ETokenType.EQEQ, ETokenType.NOTEQ, ETokenType.NOTEQEQ, ETokenType.EQEQEQ)
							.sequence(CDataflowUtils.NULL_VALUE_PATTERN),
					new TokenPattern()
							.sequence(CDataflowUtils.NULL_VALUE_PATTERN)
							.alternative(ETokenType.NEQ, ETokenType.EQ, ETokenType.EQEQ, ETokenType.NOTEQ, ETokenType.NOTEQEQ, ETokenType.EQEQEQ)
							.notPrecededBy(ETokenType.MULT)
							.sequence(ETokenType.ETokenClass.IDENTIFIER).group(0)
							.notFollowedBy(EnumSet.of(ETokenType.DOT, ETokenType.ARROWSTAR)),
					new TokenPattern()
							.sequence(ETokenType.ETokenClass.IDENTIFIER).group(0)
							.sequence(ETokenType.QUESTION),
					new TokenPattern()
							.sequence(ETokenType.ETokenClass.IDENTIFIER).group(0)
							.alternative(ETokenType.ANDAND, ETokenType.OROR)
			);

	@Override
	public boolean isFiltered(String variable, ControlFlowNode statement, ControlFlowGraph cfg,
			List<ShallowEntity> fileEntities, TokenElementInfo node) {
		if (hasConditionNullCheck(statement.getCondition(), variable)) {
			return true;
		}

		// Lambda bodies are checked on their own so that a check inside a lambda is matched
		// against that lambda's tokens only.
		List<List<IToken>> lambdaTokens = CollectionUtils.map(statement.getLambdas(),
				NullCheckBeforeDereferenceFilter::getCfgTokens);
		if (lambdaTokens.stream().anyMatch(tokensInLambda -> hasExpressionNullCheck(tokensInLambda, variable))) {
			return true;
		}

		// The remaining tokens are checked without the lambda tokens, so a check inside a lambda
		// never counts for the enclosing statement.
		List<IToken> statementTokensWithoutLambda = filterLambdaTokensFrom(statement.getTokens(), lambdaTokens);
		return hasExpressionNullCheck(statementTokensWithoutLambda, variable);
	}

	/**
	 * Removes all lambda tokens from the tokens of a statement. The order of the rest of the tokens is preserved.<br>
	 */
	private static @NonNull List<IToken> filterLambdaTokensFrom(List<IToken> statementTokens, List<List<IToken>> lambdaTokens) {
		List<IToken> tokensWithoutLambda = new ArrayList<>(statementTokens);
		// removeAll drops every equal element, so any statement token equal to a lambda token
		// disappears, not just one occurrence.
		lambdaTokens.forEach(tokensWithoutLambda::removeAll);
		return tokensWithoutLambda;
	}

	/** Returns all tokens that are contained in the {@link ControlFlowGraph}. */
	private static List<IToken> getCfgTokens(ControlFlowGraph controlFlowGraph) {
		List<IToken> tokensInCfg = new ArrayList<>();
		for (ControlFlowNode node : controlFlowGraph.listDepthFirst()) {
			tokensInCfg.addAll(node.getTokens());
		}
		return tokensInCfg;
	}

	/** Returns whether variableName is among the null-checked variables of the condition. */
	private static boolean hasConditionNullCheck(Condition condition, String variableName) {
		// A statement without a condition, such as a plain assignment, has nothing to contribute
		// here.
		if (condition == null) {
			return false;
		}

		for (String variable : condition.getNullCheckedVariables()) {
			if (variable.equals(variableName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Only the first occurrence of the variable is compared with each match, so a check on a later
	 * occurrence in the same token list is not recognised.
	 */
	private static boolean hasExpressionNullCheck(List<IToken> tokens, String variableName) {

		// If variable is not present in tokens, then it is also not null-checked.
		int variableTokenIndex = TokenStreamTextUtils.findFirst(tokens, variableName);
		if (variableTokenIndex == -1) {
			return false;
		}

		// Find all null-checks in tokens list containing variableName.
		List<TokenPatternMatch> matches = GENERAL_NULL_CHECK_PATTERNS.findAll(tokens);

		for (TokenPatternMatch match : matches) {
			// Get tokens of possible null-check.
			List<IToken> matchedTokens = match.groupTokens(0);

			// If null-check does not contain the variableName, this null-check is for a different variable.
			int matchedTokenIndex = TokenStreamTextUtils.findFirst(matchedTokens, variableName);
			if (matchedTokenIndex == -1) {
				continue;
			}

			// If we found the same tokens in both lists, then this is a null-check for the variableName.
			if (tokens.get(variableTokenIndex).equals(matchedTokens.get(matchedTokenIndex))) {
				return true;
			}
		}

		return false;
	}

}
