/*
 * Finds Google Test cases from the test keyword tokens that GoogleTestKeyword supplies. For each
 * keyword token it looks up the raw shallow entity and accepts it only if it is a method whose
 * subtype is "preprocessor code". It then checks the token shape before the base class derives the
 * suite and case names.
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
import org.solmerio.lib.commons.collections.Pair;

public class GoogleTestCaseExtractionStrategy extends GoogleTestLikeFrameworkTestCaseExtractionStrategyBase {

    @Override
    protected Set<String> getTestCaseKeywords() {
        return GoogleTestKeyword.valuesAsSet();
    }

    @Override
    protected Optional<ShallowEntity> findEntity(TokenElementInfo tokenElementInfo, IToken testStartToken) {
        Optional<ShallowEntity> shallowEntity = ShallowEntityTraversalUtils.findEntityForLine(testStartToken.getLineNumber() + 1,
                tokenElementInfo.getRawShallowEntities());

        if (shallowEntity.isEmpty()) {
            return Optional.empty();
        }

        // Any other entity found there, such as a plain method or a type, is rejected.
        if (isFunctionWithMacroGeneratedSignature(shallowEntity.get())) {
            return shallowEntity;
        }

        return Optional.empty();
    }

    private static boolean isFunctionWithMacroGeneratedSignature(ShallowEntity entity) {
        return entity.getType() == EShallowEntityType.METHOD && entity.getSubtype().equals("preprocessor code");
    }

    /**
     * Google Tests syntax looks like this: TEST(TestCaseName, TestName) { ... }
     */
    @Override
    protected Optional<Pair<String, String>> determineTestSuiteAndCaseName(List<IToken> testCaseEntityTokens,
            List<IToken> preprocessedTokens) {
        // Index 0 is the keyword, so TEST ( Suite , Name ) puts '(' at index 1 and ')' at index 5.
        // A shorter list, or one with more arguments that pushes ')' further along, yields empty
        // before the base class is reached.
        if (testCaseEntityTokens.size() < 6
                || testCaseEntityTokens.get(1).getType() != ETokenType.LPAREN
                || testCaseEntityTokens.get(5).getType() != ETokenType.RPAREN) {
            return Optional.empty();
        }
        return super.determineTestSuiteAndCaseName(testCaseEntityTokens, preprocessedTokens);
    }
}
