/*
 * Recognizes Google Test cases for the shared Google-Test-like extraction base. It supplies the
 * Google Test keyword set, accepts only a META entity found for the line after a test start token,
 * and converts the test's tokens into a uniform path. A token list is used only if it has at least
 * six tokens with "(" at index 1 and ")" at index 5, as in the form keyword ( A , B ). Otherwise
 * no path is produced.
 */
package com.melnevo.index.tests.extractor.googletest;

import com.melnevo.index.tests.extractor.GoogleTestLikeFrameworkTestCaseExtractionStrategyBase;

import eu.cqse.check.framework.scanner.ETokenType;
import eu.cqse.check.framework.scanner.IToken;
import eu.cqse.check.framework.shallowparser.framework.EShallowEntityType;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.sourcecode.coverage.TestUniformPathUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Extracts tests written using the Google Test framework. */
public class GoogleTestCaseExtractionStrategy extends GoogleTestLikeFrameworkTestCaseExtractionStrategyBase {

	@Override
	protected Set<String> getTestCaseKeywords() {
		return GoogleTestKeyword.valuesAsSet();
	}

	@Override
	protected Optional<ShallowEntity> findEntity(TokenElementInfo tokenElementInfo, IToken testStartToken) {
		Optional<ShallowEntity> shallowEntity = ShallowEntityTraversalUtils
                .findEntityForLine(testStartToken.getLineNumber() + 1, tokenElementInfo.getRawShallowEntities());

        // Any entity that is not META is discarded, so a plain method on that line yields no test.
        if (shallowEntity.isEmpty() || !(shallowEntity.get().getType() == EShallowEntityType.META)) {
            return Optional.empty();
        }

		return shallowEntity;
	}

	@Override
	protected Optional<UniformPath> determineTestUniformPath(String uniformPath, List<IToken> testCaseEntityTokens,
			List<IToken> preprocessedTokens) {
		// Unlike the CMocka variant, this checks for ")" at index 5 rather than "," at index 3.
		if (testCaseEntityTokens.size() < 6
				|| testCaseEntityTokens.get(1).getType() != ETokenType.LPAREN
				|| testCaseEntityTokens.get(5).getType() != ETokenType.RPAREN) {
			return Optional.empty();
		}
		Pair<String, String> testSuiteAndCaseName = determineTestCaseAndSuiteName(testCaseEntityTokens,
				preprocessedTokens);
		return Optional
				.of(TestUniformPathUtils.escapeAndConvertToTestUniformPath(uniformPath, testSuiteAndCaseName.getFirst(),
						testSuiteAndCaseName.getSecond()));
	}

}
