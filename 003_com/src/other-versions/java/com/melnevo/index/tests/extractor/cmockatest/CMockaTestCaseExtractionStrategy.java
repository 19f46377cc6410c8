/*
 * Extracts cmocka test cases through the GoogleTest-like base extractor: tokens matching the
 * CMockaTestKeyword names mark test starts, findEntity pairs each one with a preprocessed shallow
 * entity, and determineTestUniformPath builds the suite/case path from that entity's tokens.
 */
package com.melnevo.index.tests.extractor.cmockatest;

import com.melnevo.index.tests.extractor.GoogleTestLikeFrameworkTestCaseExtractor;

import eu.cqse.check.framework.scanner.ETokenType;
import eu.cqse.check.framework.scanner.IToken;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.sourcecode.coverage.TestUniformPathUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Strategy to extract cmocka test cases (https://cmocka.org/)
 */
public class CMockaTestCaseExtractionStrategy extends GoogleTestLikeFrameworkTestCaseExtractor {

	@Override
	protected Set<String> getTestCaseKeywords() {
		return CMockaTestKeyword.valuesAsSet();
	}

	@Override
	protected Optional<UniformPath> determineTestUniformPath(List<IToken> testCaseEntityTokens) {
		// The first token is not checked; then LPAREN, suite, COMMA, name and at least one more
		// token are expected, e.g. X ( "math" , "add" ) gives "math/add" after quote removal and
		// conversion. Any shorter or other shape returns empty, and the base extractor then skips
		// that test.
		if (testCaseEntityTokens.size() >= 6 &&
			testCaseEntityTokens.get(1).getType() == ETokenType.LPAREN &&
			testCaseEntityTokens.get(3).getType() == ETokenType.COMMA) {
			return Optional
					.of(TestUniformPathUtils.convertToUniformPath(
							StringUtils.removeDoubleQuotes(testCaseEntityTokens.get(2).getText()) +
							"/" + StringUtils.removeDoubleQuotes(testCaseEntityTokens.get(4).getText())));
		} else {
			return Optional.empty();
		}
	}

	@Override
	protected Optional<ShallowEntity> findEntity(TokenElementInfo addedOrChangedFile, IToken testStartToken) {
		// Only entities from the preprocessor-expanded list whose start line is the token's line
		// number plus one are considered, the same offset determineTestDetails uses on the raw
		// entities; the first one passing the name filter wins, and none gives empty.
		List<ShallowEntity> shallowEntitiesForLine = ShallowEntityTraversalUtils
				.selectEntities(addedOrChangedFile.getShallowEntitiesWithPreprocessorTokens(),
						entity -> entity.getStartLine() == testStartToken.getLineNumber() + 1);
		/* accept the entity named `cmocka_main_test_set_test` as well as entities named after one of the test keywords */
		return shallowEntitiesForLine.stream().filter(entity -> entity.getName().equals("cmocka_main_test_set_test") ||
																CMockaTestKeyword.valuesAsSet().contains(entity.getName())).findFirst();
	}
}
