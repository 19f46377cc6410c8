package com.melnevo.index.tests.extractor.googletest;

import com.melnevo.index.tests.extractor.GoogleTestLikeFrameworkTestCaseExtractor;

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
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Test case extraction strategy for Google Test in C++.
 */
public class GoogleTestCaseExtractionStrategy extends GoogleTestLikeFrameworkTestCaseExtractor {

	@Override
	protected Set<String> getTestCaseKeywords() {
		return GoogleTestKeyword.valuesAsSet();
	}

	@Override
	protected Optional<ShallowEntity> findEntity(TokenElementInfo addedOrChangedFile, IToken testStartToken) {
		// The first line of the file is 0 when getLineNumber() is called in contrast to getShallowEntitiesWithPreprocessorTokens.
		Optional<ShallowEntity> shallowEntity = ShallowEntityTraversalUtils.findEntityForLine(
				testStartToken.getLineNumber() + 1,
				addedOrChangedFile.getShallowEntitiesWithPreprocessorTokens());
		// Only a META entity counts as a test macro; any other entity on that line yields no test.
		if (!shallowEntity.isEmpty() && shallowEntity.get().getType() == EShallowEntityType.META) {
			return shallowEntity;
		}
		return Optional.empty();
	}

	@Override
	protected Optional<UniformPath> determineTestUniformPath(List<IToken> testCaseEntityTokens) {
		// If a test is defined we expect 6 consecutive tokens to determine the Uniform Path to be created.
		if (testCaseEntityTokens.size() >= 6 &&
				testCaseEntityTokens.get(1).getType() == ETokenType.LPAREN &&
				testCaseEntityTokens.get(5).getType() == ETokenType.RPAREN) {
			return Optional.of(TestUniformPathUtils.convertToUniformPath(testCaseEntityTokens.get(2).getText() + "/" +
					testCaseEntityTokens.get(4).getText()));
		} else {
			return Optional.empty();
		}
	}

}
