package com.melnevo.index.tests.extractor;

import com.melnevo.index.testimpact.TestImplementation;

import eu.cqse.check.framework.scanner.IToken;
import eu.cqse.check.framework.shallowparser.TokenStreamUtils;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocationUtils;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Base class for test case extraction strategies that work for C and C++s
 * GoogleTest and CMocka test frameworks.
 */
public abstract class GoogleTestLikeFrameworkTestCaseExtractionStrategyBase
		implements ITestCaseExtractionStrategy {

	/**
	 * For each keyword token, finds its wrapper entity, reads suite and case names, and emits one
	 * entry keyed by the test uniform path. Tokens without an entity or without names are skipped
	 * silently.
	 */
	@Override
	public PairList<String, TestImplementation> extractTestCases(
			TokenElementInfo tokenElementInfo) {
		PairList<String, TestImplementation> extractedTestCases = new PairList<>();
		List<IToken> testStartTokens = findTestStartTokens(tokenElementInfo,
				getTestCaseKeywords());
		// Pairs keep each start token aligned with its lookup result, so index i of the loop
		// refers to the same token.
		PairList<IToken, Optional<ShallowEntity>> testEntities = findTestEntitiesCorrespondingToTestStartTokens(
				tokenElementInfo, testStartTokens);

		for (int i = 0; i < testEntities.size(); i++) {
			Optional<ShallowEntity> optionalRawEntity = testEntities.getSecond(i);
			if (optionalRawEntity.isEmpty()) {
				continue;
			}
			ShallowEntity rawEntity = optionalRawEntity.get();

			Optional<Pair<String, String>> testSuiteAndCaseName = determineTestSuiteAndCaseName(
					rawEntity.includedTokens(), tokenElementInfo.getPreprocessedTokens());
			if (testSuiteAndCaseName.isEmpty()) {
				continue;
			}
			String testSuiteName = testSuiteAndCaseName.get().getFirst();
			String testCaseName = testSuiteAndCaseName.get().getSecond();
			UniformPath testUniformPath = TestCaseExtractionUtils.convertToTestUniformPath(
					tokenElementInfo.getUniformPath(), testSuiteName, testCaseName);
			// The name joins suite and case with the uniform path separator, e.g. "MySuite" and
			// "Adds" give "MySuite/Adds" if the separator is "/".
			String testName =
					testSuiteName + UniformPathUtils.SEPARATOR + testCaseName;
			TestImplementation testImplementation =
					determineTestImplementation(testName, tokenElementInfo, rawEntity);

			extractedTestCases.add(testUniformPath.toString(), testImplementation);
		}
		return extractedTestCases;
	}

	/**
	 * Builds the implementation record with two locations: the entity alone and the entity
	 * extended to include its leading comment.
	 */
	private static @NonNull TestImplementation determineTestImplementation(String testName,
																		  TokenElementInfo tokenElementInfo,
																		  ShallowEntity rawShallowEntity) {
		List<ShallowEntity> entities = tokenElementInfo.getRawShallowEntities();
		TextRegionLocation codeLocation =
				TextRegionLocationUtils.createLocationForShallowEntity(
						tokenElementInfo.getUniformPath(), rawShallowEntity);
		TextRegionLocation codeLocationWithComment =
				TestCaseExtractionUtils.createCommentIncludingLocationForShallowEntity(tokenElementInfo,
						entities, rawShallowEntity);
		return new TestImplementation(testName, TestCaseExtractionUtils.buildImplementationHash(rawShallowEntity),
				codeLocation, codeLocationWithComment);
	}

	/**
	 * Token texts that start a test in the concrete framework; matched by exact text equality.
	 */
	protected abstract Set<String> getTestCaseKeywords();

	/**
	 * Scans the unpreprocessed tokens in order, so the result follows source order and holds one
	 * entry per keyword occurrence.
	 */
	private static List<IToken> findTestStartTokens(TokenElementInfo tokenElementInfo, Set<String> testCaseKeywords) {
		List<IToken> testStartTokens = new ArrayList<>();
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
	 * Determines the entity that contains the given test start token, i.e. the
	 * entity containing both the test macro and the user-defined test method body
	 * (a "test wrapper").
	 *
	 * @param tokenElementInfo The token element info from which we try to match the given
	 *                         token.
	 * @param testStartToken   The token from which we try to find a matching test wrapper entity.
	 * @return The entity if it was found.
	 */
	protected abstract Optional<ShallowEntity> findEntity(TokenElementInfo tokenElementInfo, IToken testStartToken);


	/**
	 * Retrieves the test suite and test case names from the test wrapper tokens. It uses the original token file if the
	 * test suite or case names were not found in the preprocessed tokens, otherwise they're looked up in the preprocessed
	 * file.
	 */
	protected Optional<Pair<String, String>> determineTestSuiteAndCaseName(
			List<IToken> testCaseEntityTokens, List<IToken> preprocessedTokens) {
		// Assumes the suite name is the third and the case name the fifth token of the entity;
		// shorter entities throw IndexOutOfBoundsException.
		String testSuiteName = testCaseEntityTokens.get(2).getText();
		String testCaseName = testCaseEntityTokens.get(4).getText();
		int testSuiteTokenOffset = testCaseEntityTokens.get(2).getOffset();
		int testNameTokenOffset = testCaseEntityTokens.get(4).getOffset();

		// Matching is by character offset, so only tokens at the same offset in both streams are
		// treated as the same token; -1 means no match.
		int preprocessedTestSuiteTokenIndex =
				TokenStreamUtils.indexOfByOffset(preprocessedTokens, testSuiteTokenOffset);
		int preprocessedTestNameTokenIndex = TokenStreamUtils.indexOfByOffset(preprocessedTokens, testNameTokenOffset);

		// if token in preprocessed file was found, take the token text in the preprocessed file because it could have
		// been changed through preprocessing
		if (preprocessedTestSuiteTokenIndex != -1) {
			testSuiteName = preprocessedTokens.get(preprocessedTestSuiteTokenIndex).getText();
		}
		if (preprocessedTestNameTokenIndex != -1) {
			testCaseName = preprocessedTokens.get(preprocessedTestNameTokenIndex).getText();
		}
		// Always returns a present value in this base version; subclasses may override to return
		// empty.
		return Optional.of(Pair.createPair(testSuiteName, testCaseName));
	}

}
