/*
 * Scans a file's tokens for the GoogleTest macro names TEST, TEST_F and TEST_P, maps each hit to
 * the META shallow entity found for its line, and turns each entity shaped like NAME(suite, test)
 * into a test case keyed by the test-root path plus suite and test name. Each test's details hold
 * a Murmur3 digest of its tokens, file path and offsets, the scheduling commit's timestamp and the
 * entity's text region.
 */
package com.melnevo.index.tests.extractor.googletest;

import com.google.common.hash.Hashing;
import com.melnevo.index.tests.extractor.ITestCaseExtractionStrategy;

import eu.cqse.check.framework.scanner.ETokenType;
import eu.cqse.check.framework.scanner.IToken;
import eu.cqse.check.framework.shallowparser.framework.EShallowEntityType;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.sourcecode.coverage.TestDetails;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.RelativeUniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Extractor for GoogleTest test cases.
 * <p>
 * Detects the following Google Test macros:
 * <ul>
 *     <li>TEST(TEST_SUITE_NAME, TEST_NAME)</li>
 *     <li>TEST_F(TEST_SUITE_NAME, TEST_NAME)</li>
 *     <li>TEST_P(TEST_SUITE_NAME, TEST_NAME)</li>
 * </ul>
 * </p>
 */
public class GoogleTestCaseExtractor implements ITestCaseExtractionStrategy {

	@Override
	public PairList<String, TestDetails> extractTestCases(TokenElementInfo addedOrChangedFile,
														  CommitDescriptor schedulingCommit) {
		PairList<String, TestDetails> extractedTestCases = new PairList<>();
		// Tokens are matched by exact text, so an identifier such as TEST_X never starts a test.
		List<IToken> testStartTokens = findTestStartTokens(addedOrChangedFile);
		List<ShallowEntity> gTestEntities = findGTestEntitiesCorrespondingToTestStartTokens(addedOrChangedFile,
				testStartTokens);
		String addedOrChangedFileUniformPath = addedOrChangedFile.getUniformPath();
		for (ShallowEntity gTestEntity : gTestEntities) {
			// The end index is exclusive in subList, so this holds the entity's tokens from its
			// start index up to, not including, its end index.
			List<IToken> gTestEntityTokens =
					gTestEntity.getAllTokens().subList(gTestEntity.getStartTokenIndex(), gTestEntity.getEndTokenIndex());
			Optional<UniformPath> testUniformPath = determineTestUniformPath(gTestEntityTokens);
			// Entities whose tokens do not fit the macro shape produce no test case and are
			// skipped.
			if (testUniformPath.isEmpty()) {
				continue;
			}
			TextRegionLocation codeLocation = determineCodeLocation(addedOrChangedFileUniformPath, gTestEntity);
			TestDetails testDetails = new TestDetails(
					getContentDigest(addedOrChangedFileUniformPath, gTestEntity, gTestEntityTokens),
					schedulingCommit.getTimestamp(), codeLocation
			);
			// The key is the string form of the test-root path, so suite Foo and test Bar land
			// under that root as Foo then Bar.
			extractedTestCases.add(testUniformPath.get().toString(), testDetails);
		}
		return extractedTestCases;
	}

	private static List<ShallowEntity> findGTestEntitiesCorrespondingToTestStartTokens(
			TokenElementInfo addedOrChangedFile, List<IToken> testStartTokens) {
		List<ShallowEntity> gTestEntities = new ArrayList<>();
		for (IToken testStartToken : testStartTokens) {
			// The entity is looked up by the token's line rather than by its offset.
			Optional<ShallowEntity> shallowEntity = ShallowEntityTraversalUtils.findEntityForLine(
					testStartToken.getLineNumber() + 1,
					addedOrChangedFile.getShallowEntitiesWithPreprocessorTokens()
			);
			// Entities of any other type, or lines with no entity, yield nothing for that keyword
			// token.
			if (shallowEntity.isPresent() && shallowEntity.get().getType() == EShallowEntityType.META) {
				gTestEntities.add(shallowEntity.get());
			}
		}
		return gTestEntities;
	}

	private static List<IToken> findTestStartTokens(TokenElementInfo addedOrChangedFile) {
		List<IToken> testStartTokens = new ArrayList<>();
		for (IToken token : addedOrChangedFile.getTokens()) {
			if (GoogleTestKeyword.valuesAsSet().contains(token.getText())) {
				testStartTokens.add(token);
			}
		}
		return testStartTokens;
	}

	private static TextRegionLocation determineCodeLocation(String addedOrChangedFileUniformPath,
															ShallowEntity gTestEntity) {
		int startOffset = gTestEntity.getStartOffset();
		int endOffset = gTestEntity.getEndOffset();
		return new TextRegionLocation(addedOrChangedFileUniformPath, addedOrChangedFileUniformPath, startOffset,
				endOffset, gTestEntity.getStartLine(), gTestEntity.getEndLine());
	}

	private static Optional<UniformPath> determineTestUniformPath(List<IToken> gTestEntityTokens) {
		// For TEST(Foo, Bar) the tokens are TEST, (, Foo, comma, Bar, ) at indices 0 to 5, so
		// index 2 gives Foo and index 4 gives Bar; index 3 is not checked.
		if (gTestEntityTokens.size() >= 6 && gTestEntityTokens.get(1).getType() == ETokenType.LPAREN
				&& gTestEntityTokens.get(5).getType() == ETokenType.RPAREN) {
			UniformPath pathWithTestRootPrefix = UniformPath.testRoot();
			pathWithTestRootPrefix = pathWithTestRootPrefix.resolve(
					RelativeUniformPath.of(
							gTestEntityTokens.get(2).getText(),
							gTestEntityTokens.get(4).getText()
					)
			);
			return Optional.of(pathWithTestRootPrefix);
		}
		return Optional.empty();
	}

	private static String getContentDigest(String fileUniformPath, ShallowEntity gTestEntity,
										   List<IToken> gTestEntityTokens) {
		// An entity with no tokens gives an empty Optional, leaving only the separators, path and
		// offsets in the hashed content.
		Optional<String> concatenatedTokens = gTestEntityTokens.stream().map(IToken::getText).reduce(String::concat);
		StringBuilder content = new StringBuilder();
		if (concatenatedTokens.isPresent()) {
			content.append(concatenatedTokens.get());
		}
		content.append("#");
		content.append(fileUniformPath);
		content.append("#");
		// Offsets are part of the content, so moving an unchanged test within the file still
		// changes its digest.
		content.append(gTestEntity.getStartOffset());
		content.append("#");
		content.append(gTestEntity.getEndOffset());
		// Line breaks are replaced with "\n" before hashing so the digest does not depend on the
		// file's line-ending style; the seed is fixed at 0.
		return Hashing.murmur3_128(0)
				.hashBytes(StringUtils.stringToBytes(StringUtils.replaceLineBreaks(content.toString(), "\n"))).toString();
	}
}
