/*
 * Recognizes CMocka test cases for the shared Google-Test-like extraction base. It supplies the
 * CMocka keyword set, picks the shallow entity that starts on the line after a test start token,
 * and turns the test's tokens into a test uniform path. An entity is accepted only if its name is
 * a CMocka keyword or the fixed name checked in isCMockaTest. A token list without "(" at index 1
 * and "," at index 3 yields no path.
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
import org.solmerio.engine.sourcecode.coverage.TestUniformPathUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Extracts CMocka tests. */
public class CMockaTestCaseExtractionStrategy extends GoogleTestLikeFrameworkTestCaseExtractionStrategyBase {

	@Override
	protected Set<String> getTestCaseKeywords() {
		return CMockaTestKeyword.valuesAsSet();
	}

	@Override
	protected Optional<UniformPath> determineTestUniformPath(String uniformPath, List<IToken> testCaseEntityTokens,
			List<IToken> preprocessedTokens) {
		// Requires at least six tokens shaped like keyword, "(", a token, "," and more. For
		// example, a five-token list, or one with ")" at index 3, returns empty and the name
		// lookup never runs on it.
		if (testCaseEntityTokens.size() < 6 || testCaseEntityTokens.get(1)
				.getType() != ETokenType.LPAREN || testCaseEntityTokens.get(3)
				.getType() != ETokenType.COMMA) {
			return Optional.empty();
		}
		Pair<String, String> testSuiteAndCaseName = determineTestCaseAndSuiteName(testCaseEntityTokens,
				preprocessedTokens);
		return Optional.of(TestUniformPathUtils.escapeAndConvertToTestUniformPath(uniformPath, testSuiteAndCaseName.getFirst(),
				testSuiteAndCaseName.getSecond()));
	}

	@Override
	protected Optional<ShallowEntity> findEntity(TokenElementInfo tokenElementInfo, IToken testStartToken) {
		List<ShallowEntity> shallowEntitiesForLine = ShallowEntityTraversalUtils
				.selectEntities(tokenElementInfo.getRawShallowEntities(), entity -> entity.getStartLine() == testStartToken.getLineNumber() + 1);
		return shallowEntitiesForLine.stream().filter(CMockaTestCaseExtractionStrategy::isCMockaTest).findFirst();
	}

	private static boolean isCMockaTest(ShallowEntity entity) {
		String entityName = entity.getName();
		// An unnamed entity cannot equal any keyword, so it is rejected before any comparison.
		if(entityName == null) {
			return false;
		}
		return "cmocka_main_test_set_test".equals(entityName)
			|| CMockaTestKeyword.valuesAsSet().contains(entityName);
	}
}
