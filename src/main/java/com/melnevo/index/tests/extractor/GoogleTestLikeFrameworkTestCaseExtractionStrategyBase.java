package com.melnevo.index.tests.extractor;

import com.melnevo.index.findings.location.TextRegionLocationUtils;

import eu.cqse.check.framework.scanner.IToken;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.sourcecode.coverage.TestDetails;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Common utility methods for unit test frameworks based on Google test or inspired from it. The idea is to search for
 * test keyword tokens and then match them to the shallow entities in the file. Different frameworks follow different
 * rules by shallowEntity type, but the purpose is the same and a very similar algorithm works.
 */
public abstract class GoogleTestLikeFrameworkTestCaseExtractionStrategyBase implements ITestCaseExtractionStrategy {

	@Override
	public PairList<String, TestDetails> extractTestCases(TokenElementInfo tokenElementInfo,
			CommitDescriptor schedulingCommit) {
		PairList<String, TestDetails> extractedTestCases = new PairList<>();
		List<IToken> testStartTokens = findTestStartTokens(tokenElementInfo, getTestCaseKeywords());
		PairList<IToken, Optional<ShallowEntity>> testEntities = findTestEntitiesCorrespondingToTestStartTokens(
				tokenElementInfo, testStartTokens);

		// Test entities keep the order of the start tokens in the file, so extracted tests appear
		// in source order.
		for (int i = 0; i < testEntities.size(); i++) {
			Optional<ShallowEntity> optionalRawEntity = testEntities.getSecond(i);
			if (optionalRawEntity.isEmpty()) {
				// Without a shallow entity, the test case cannot be located.
				continue;
			}

			ShallowEntity rawEntity = optionalRawEntity.get();
			Optional<UniformPath> testUniformPath = determineTestUniformPath(tokenElementInfo.getUniformPath(),
					rawEntity.includedTokens(), tokenElementInfo.getPreprocessedTokens());
			if (testUniformPath.isEmpty()) {
				// Not a test case.
				continue;
			}

			// The timestamp comes from the scheduling commit, not from the file's own history.
			TestDetails testDetails = determineTestDetails(tokenElementInfo, rawEntity, schedulingCommit.getTimestamp());
			extractedTestCases.add(testUniformPath.get().toString(), testDetails);
		}

		return extractedTestCases;
	}

	/**
	 * The plain location covers only the entity; the second location also extends upward to a
	 * preceding comment or annotation.
	 */
	private static TestDetails determineTestDetails(TokenElementInfo tokenElementInfo,
			ShallowEntity rawShallowEntity, long timestamp) {
		List<ShallowEntity> entities = tokenElementInfo.getRawShallowEntities();
		TextRegionLocation codeLocation = TextRegionLocationUtils.createLocationForShallowEntity(
				tokenElementInfo.getUniformPath(), rawShallowEntity);
		TextRegionLocation codeLocationWithComment = TestCaseExtractionUtils.createCommentIncludingLocationForShallowEntity(
				tokenElementInfo, entities, rawShallowEntity);
		return new TestDetails(TestCaseExtractionUtils.buildImplementationHash(rawShallowEntity), timestamp, codeLocation,
				codeLocationWithComment);
	}

	protected abstract Set<String> getTestCaseKeywords();

	/**
	 * Finds tokens which start a test case, i.e. tokens whose text is one of the given keywords. For example, in
	 * googletest, the TEST token would be returned.
	 */
	private static List<IToken> findTestStartTokens(TokenElementInfo tokenElementInfo, Set<String> testCaseKeywords) {
		List<IToken> testStartTokens = new ArrayList<>();
		// Matching is on exact token text only, so a keyword appearing in any context, not just a
		// test declaration, becomes a start token; findEntity and determineTestUniformPath filter
		// those out.
		for (IToken token : tokenElementInfo.getTokens()) {
			if (testCaseKeywords.contains(token.getText())) {
				testStartTokens.add(token);
			}
		}
		return testStartTokens;
	}

	private PairList<IToken, Optional<ShallowEntity>> findTestEntitiesCorrespondingToTestStartTokens(
			TokenElementInfo tokenElementInfo, List<IToken> testStartTokens) {
		PairList<IToken, Optional<ShallowEntity>> testEntities = new PairList<>();
		for (IToken testStartToken : testStartTokens) {
			Optional<ShallowEntity> shallowEntity = findEntity(tokenElementInfo, testStartToken);
			testEntities.add(testStartToken, shallowEntity);
		}
		return testEntities;
	}

	/**
	 * Tries to extract the test case and test suite name from a set of test case entity tokens. After that,
	 * it tries to resolve macros by token offset comparison to preprocessed tokens, in case the values are defined
	 * via macros.
	 * <p>
	 * Note: The type will always be Pair<TestSuiteName, TestCaseName>. Call sites should name the variables appropriately
	 * to be able to deal with the suite and case name correctly.
	 */
	protected static Pair<String, String> determineTestCaseAndSuiteName(List<IToken> testCaseEntityTokens,
			List<IToken> preprocessedTokens) {
		// Tokens at positions 2 and 4 are taken as suite and case name, e.g. in TEST ( Suite ,
		// Case ) the token list is TEST, (, Suite, ,, Case. Fewer than five tokens throws an index
		// exception.
		String testSuiteName = testCaseEntityTokens.get(2).getText();
		String testCaseName = testCaseEntityTokens.get(4).getText();
		// A preprocessed token at the same offset as a raw name token replaces its text, so a
		// macro used as a name yields its expanded value. If several match, the last one wins.
		for (IToken preprocessedToken : preprocessedTokens) {
			if (preprocessedToken.getOffset() == testCaseEntityTokens.get(2).getOffset()) {
				testSuiteName = preprocessedToken.getText();
			}
			if (preprocessedToken.getOffset() == testCaseEntityTokens.get(4).getOffset()) {
				testCaseName = preprocessedToken.getText();
			}
		}
		return Pair.createPair(testSuiteName, testCaseName);
	}

	/**
	 * Find the matching entity by the test token from the parsed list.
	 */
	protected abstract Optional<ShallowEntity> findEntity(
			TokenElementInfo tokenElementInfo, IToken testStartToken);

	/**
	 * Tries to determine the uniform path of the test. Needs the raw tokens of the test case's entity as well
	 * as all preprocessed tokens, which will be matched with macros to get the correct value.
	 */
	protected abstract Optional<UniformPath> determineTestUniformPath(String uniformPath,
			List<IToken> entityTokens, List<IToken> preprocessedTokens);
}
