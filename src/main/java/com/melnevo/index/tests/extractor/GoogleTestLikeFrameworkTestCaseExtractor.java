package com.melnevo.index.tests.extractor;

import com.melnevo.index.findings.location.TextRegionLocationUtils;

import eu.cqse.check.framework.scanner.IToken;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.sourcecode.coverage.TestDetails;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Strategy to extract test cases from a framework that is similar to the GoogleTest Framework (https://github.com/google/googletest).
 * These frameworks use the following pattern:
 * - the TEST keyword is used to mark the start of a test case and does not represent valid C/C++ default behavior.
 * - the keyword is followed by a ( parentheses.
 * - the test case name is enclosed in a ( parenthesis, seperated with a , comma and prefixed by the test suite name.
 * - the test case is continued and ended with a body enclosed by a {   } curly brace.
 */
public abstract class GoogleTestLikeFrameworkTestCaseExtractor implements ITestCaseExtractionStrategy {

	/** @see ITestCaseExtractionStrategy#extractTestCases(TokenElementInfo, CommitDescriptor) */
	@Override
	public PairList<String, TestDetails> extractTestCases(TokenElementInfo addedOrChangedFile,
			CommitDescriptor schedulingCommit) {
		PairList<String, TestDetails> extractedTestCases = new PairList<>();

		// Every token whose text equals a keyword counts, so one that is not followed by a
		// matching entity only yields an empty Optional and is skipped below.
		List<IToken> testStartTokens = findTestStartTokens(addedOrChangedFile, getTestCaseKeywords());
		PairList<IToken, Optional<ShallowEntity>> testEntities = findTestEntitiesCorrespondingToTestStartTokens(
				addedOrChangedFile, testStartTokens);

		// Indexes into testEntities because each entry pairs the start token with its entity, and
		// the raw location lookup needs that token.
		for (int i = 0; i < testEntities.size(); i++) {
			Optional<ShallowEntity> optionalPreprocessedEntity = testEntities.getSecond(i);
			if (optionalPreprocessedEntity.isEmpty()) {
				continue;
			}

			ShallowEntity preprocessedEntity = optionalPreprocessedEntity.get();

			// Entities whose tokens do not fit the expected name pattern are dropped silently
			// rather than reported.
			Optional<UniformPath> testUniformPath = determineTestUniformPath(preprocessedEntity.includedTokens());
			if (testUniformPath.isEmpty()) {
				continue;
			}
			TestDetails testDetails = determineTestDetails(addedOrChangedFile, testEntities.getFirst(i),
					preprocessedEntity, schedulingCommit.getTimestamp());
			// Names are not deduplicated, so two tests with the same suite and name produce two
			// entries.
			extractedTestCases.add(testUniformPath.get().toString(), testDetails);
		}

		return extractedTestCases;
	}

	/**
	 * Despite the shallow entity being pre-processed by SolmeRio earlier to contain macro-expansions, they unfortunately are not the raw
	 * macro expansions, and so we have to manually map them back to the raw shallow entities to get the correct finding locations...
	 */
	private static TestDetails determineTestDetails(TokenElementInfo tokenElementInfo, IToken testStartToken,
			ShallowEntity preprocessedEntity, long timestamp) {
		List<ShallowEntity> entities = tokenElementInfo.getRawShallowEntities();
		// Token line numbers are zero-based while shallow entity lines are one-based, hence the
		// +1.
		Optional<ShallowEntity> rawShallowEntity = ShallowEntityTraversalUtils.findEntityForLine(testStartToken.getLineNumber() + 1, entities);
		// A preprocessed entity was found for this token, so a missing raw entity means the two
		// entity lists disagree and is treated as an error.
		if (rawShallowEntity.isEmpty()) {
			throw new IllegalStateException("Unable to find raw shallow entity after successfully discovering the shallow entity in preprocessed " +
									  "code for token " + testStartToken.getText() + " in line " + testStartToken.getLineNumber() + " for " +
									  "uniform path: " + tokenElementInfo.getUniformPath());
		}

		TextRegionLocation codeLocation = TextRegionLocationUtils
				.createLocationForShallowEntity(tokenElementInfo.getUniformPath(), rawShallowEntity.get());
		// The hash comes from the preprocessed tokens, so it changes when the expanded macro text
		// changes, while the location points into the raw source.
		return new TestDetails(TestCaseExtractionUtils.buildImplementationHash(preprocessedEntity), timestamp, codeLocation);
	}

	/**
	 * Tokens whose text exactly matches one of these strings are treated as test starts.
	 */
	protected abstract Set<String> getTestCaseKeywords();

	private static List<IToken> findTestStartTokens(TokenElementInfo addedOrChangedFile, Set<String> testCaseKeywords) {
		List<IToken> testStartTokens = new ArrayList<>();
		for (IToken token : addedOrChangedFile.getTokens()) {
			if (testCaseKeywords.contains(token.getText())) {
				testStartTokens.add(token);
			}
		}
		return testStartTokens;
	}

	private PairList<IToken, Optional<ShallowEntity>> findTestEntitiesCorrespondingToTestStartTokens(
			TokenElementInfo addedOrChangedFile, List<IToken> testStartTokens) {
		PairList<IToken, Optional<ShallowEntity>> testEntities = new PairList<>();
		for (IToken testStartToken : testStartTokens) {
			Optional<ShallowEntity> shallowEntity = findEntity(addedOrChangedFile, testStartToken);
			testEntities.add(testStartToken, shallowEntity);
		}
		return testEntities;
	}

	/**
	 * Returns empty when no test entity starts on the token's line; such tokens are ignored.
	 */
	protected abstract Optional<ShallowEntity> findEntity(TokenElementInfo addedOrChangedFile, IToken testStartToken);

	/**
	 * Returns empty when the tokens do not form a recognizable suite and name.
	 */
	protected abstract Optional<UniformPath> determineTestUniformPath(List<IToken> testCaseEntityTokens);
}
