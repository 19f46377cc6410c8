/*
 * Adapts the GoogleTest-like base strategy to CMocka test cases. It supplies the CMocka keywords,
 * rejects entity token lists of the wrong shape before the base class parses suite and case names,
 * and finds the shallow entity for a test start token. The entity lookup matches by line and
 * accepts only entities named after a CMocka keyword or the cmocka_main_test_set_test name.
 */
package com.melnevo.index.tests.extractor.cmockatest;

import com.melnevo.index.tests.extractor.GoogleTestLikeFrameworkTestCaseExtractionStrategyBase;

import eu.cqse.check.framework.scanner.ETokenType;
import eu.cqse.check.framework.scanner.IToken;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.lib.commons.collections.Pair;

/** Extracts CMocka test cases. */
public class CMockaTestCaseExtractionStrategy extends GoogleTestLikeFrameworkTestCaseExtractionStrategyBase {

	@Override
	protected Set<String> getTestCaseKeywords() {
		return CMockaTestKeyword.valuesAsSet();
	}

	@Override
	protected Optional<Pair<String, String>> determineTestSuiteAndCaseName(List<IToken> testCaseEntityTokens,
			List<IToken> preprocessedTokens) {
		// only entities of the form `keyword(first, second, ...` with at least
		// six tokens are handled, all others are skipped
		if (testCaseEntityTokens.size() < 6 || testCaseEntityTokens.get(1).getType() != ETokenType.LPAREN
				|| testCaseEntityTokens.get(3).getType() != ETokenType.COMMA) {
			return Optional.empty();
		}

		// Only token lists that passed the shape check reach the base class's suite and case name
		// parsing.
		return super.determineTestSuiteAndCaseName(testCaseEntityTokens, preprocessedTokens);
	}

	@Override
	protected Optional<ShallowEntity> findEntity(TokenElementInfo tokenElementInfo, IToken testStartToken) {
		List<ShallowEntity> shallowEntitiesForLine = ShallowEntityTraversalUtils
				.selectEntities(tokenElementInfo.getRawShallowEntities(),
						entity -> entity.getStartLine() == testStartToken.getLineNumber() + 1);
		// Several entities can start on one line; the first with a CMocka name is used, and the
		// result is empty if none qualifies.
		return shallowEntitiesForLine.stream().filter(CMockaTestCaseExtractionStrategy::isCMockaTest).findFirst();
	}

	private static boolean isCMockaTest(ShallowEntity entity) {
		String entityName = entity.getName();
		// Unnamed entities are never treated as tests.
		if (entityName == null) {
			return false;
		}
		return "cmocka_main_test_set_test".equals(entityName) || CMockaTestKeyword.valuesAsSet().contains(entityName);
	}
}
