package com.melnevo.index.tests.extractor;

import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.hash.Hashing;
import com.melnevo.index.testimpact.TestImplementation;

import eu.cqse.check.framework.core.xpath.DocumentRootShallowEntity;
import eu.cqse.check.framework.scanner.ETokenType;
import eu.cqse.check.framework.scanner.IToken;
import eu.cqse.check.framework.shallowparser.TokenStreamTextUtils;
import eu.cqse.check.framework.shallowparser.TokenStreamUtils;
import eu.cqse.check.framework.shallowparser.framework.EShallowEntityType;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocationUtils;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.sourcecode.coverage.TestDetails;

/**
 * Utility methods for extracting test cases.
 */
public class TestCaseExtractionUtils {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Compute hash of the test implementation based on the tokens included in the entity.
	 */
	public static @NonNull String buildImplementationHash(ShallowEntity shallowEntity) {
		// The hash covers only the token texts, so whitespace or formatting changes that leave the
		// tokens unchanged give the same hash.
		String concatenatedTokens = TokenStreamTextUtils.concatTokenTexts(shallowEntity.includedTokens());
		return Hashing.murmur3_128().hashString(concatenatedTokens, StandardCharsets.UTF_8).toString();
	}

	/**
	 * Creates a {@link TextRegionLocation} for the provided {@link ShallowEntity} which includes preceding comments.
	 * <p>
	 * If comments are found their start location will be used as the location's start while the end location will be
	 * taken from the entity. If no comments are found the comment including location will be identical to the regular
	 * shallow entity location.
	 */
	public static @NonNull TextRegionLocation createCommentIncludingLocationForShallowEntity(
			TokenElementInfo tokenElementInfo,
			List<ShallowEntity> entities,
			ShallowEntity shallowEntity) {
		// The first value is the offset where the comment search begins. The second is the topmost
		// annotation or decorator above the entity, or null if there is none.
		Pair<Integer, ShallowEntity> startCommentSearchPair =
				getStartCommentSearchPair(tokenElementInfo, entities, shallowEntity);
		IToken startCommentToken = findFirstComment(tokenElementInfo, startCommentSearchPair.getFirst(),
				shallowEntity.getStartOffset());
		// No comment and no annotation above the entity, so the location is the plain entity
		// location.
		if (startCommentToken == null && startCommentSearchPair.getSecond() == null) {
			return TextRegionLocationUtils.createLocationForShallowEntity(tokenElementInfo.getUniformPath(),
					shallowEntity);
		}
		int startOffset;
		int startLine;
		if (startCommentToken != null) {
			startOffset = startCommentToken.getOffset();
			// One is added to the token line number, which suggests the token numbering is
			// zero-based while the location numbering is one-based.
			startLine = startCommentToken.getLineNumber() + 1;
		} else {
			// With no comment but with an annotation, the location starts at the topmost
			// annotation instead of at the entity.
			startOffset = startCommentSearchPair.getSecond().getStartOffset();
			startLine = startCommentSearchPair.getSecond().getStartLine();
		}
		return new TextRegionLocation(tokenElementInfo.getUniformPath(), startOffset, shallowEntity.getEndOffset(),
				startLine, shallowEntity.getEndLine());
	}

	private static Pair<Integer, ShallowEntity> getStartCommentSearchPair(TokenElementInfo tokenElementInfo,
																		  List<ShallowEntity> entities, ShallowEntity shallowEntity) {
		// The entities list is wrapped in a document root when needed, so that getPreviousEntity
		// can also reach the parent of top-level entities.
		DocumentRootShallowEntity.wrapWithRootIfNecessary(entities, tokenElementInfo.getUniformPath());
		ShallowEntity wrappedShallowEntity = ShallowEntityTraversalUtils
				.findEntityForLine(shallowEntity.getStartLine(), entities).orElse(null);
		if (wrappedShallowEntity == null) {
			LOGGER.warn("Could not find shallow entity in line " + shallowEntity.getStartLine() +
					" for " + shallowEntity.getName() + " for file " + tokenElementInfo.getUniformPath() +
					". The comment extraction for the test case may be incorrect.");
			// Searching from the entity's own start offset finds no preceding comment, so the
			// caller falls back to the plain location.
			return new Pair<>(shallowEntity.getStartOffset(), null);
		}

		ShallowEntity previousEntity = ShallowEntityTraversalUtils.getPreviousEntity(wrappedShallowEntity);

		// at this point we will start iterating over all annotations and decorators above this element
		// in order to put the starting point of our comment search behind the first element which is not
		// an annotation / decorator

		// we store the topmost annotation/decorator for fallback as we are interested in the start location
		// of the shallow entity
		ShallowEntity annotationOrDecoratorEntity = null;
		while (previousEntity != null && isAnnotationOrDecorator(previousEntity)) {
			annotationOrDecoratorEntity = previousEntity;
			previousEntity = ShallowEntityTraversalUtils.getPreviousEntity(previousEntity);
		}

		// Offset zero means the search starts at the file beginning when nothing precedes the
		// annotations.
		int offset = 0;
		if (previousEntity != null) {
			// sanity check to prevent unexpected comments at the beginning of a python file to be included as comments
			// for e.g. functions:
			// testCase -> normal python comment -> parent (module) (!) -> testMethod
			if (previousEntity.equals(wrappedShallowEntity.getParent())) {
				// The search starts at the parent's start offset rather than its end, because the
				// parent's end offset lies past this entity.
				offset = wrappedShallowEntity.getParent().getStartOffset();
			} else {
				offset = previousEntity.getEndOffset();
			}
		}
		return new Pair<>(offset, annotationOrDecoratorEntity);
	}

	private static boolean isAnnotationOrDecorator(ShallowEntity entity) {
		// Only META entities with one of these three subtypes are skipped as annotations or
		// decorators. Any other entity stops the upward walk.
		return entity.getType() == EShallowEntityType.META &&
				(entity.getSubtype().equals("annotation") ||
						entity.getSubtype().equals("decorator") ||
						entity.getSubtype().equals("attribute annotation"));
	}

	private static IToken findFirstComment(TokenElementInfo tokenElementInfo, int startCommentSearchOffset,
										   int endSearchOffset) {
		List<IToken> tokens = tokenElementInfo.getTokens();
		List<IToken> searchTokens = TokenStreamUtils.getTokensBetween(tokens, startCommentSearchOffset, endSearchOffset);
		// Only the first comment in the range is used, so the location starts at the earliest
		// comment between the search offset and the entity.
		int tokenIndex = TokenStreamUtils.firstTokenOfType(searchTokens, ETokenType.COMMENTS.toArray(new ETokenType[0]));
		if (tokenIndex == -1) {
			return null;
		} else {
			return searchTokens.get(tokenIndex);
		}
	}

	/**
	 * Build a pair of the test uniform path and the {@link TestDetails} of the test entity, changed in the given
	 * commit.
	 */
	public static Pair<String, TestDetails> buildTestUniformPathWithTestDetails(TokenElementInfo tokenElementInfo,
			UniformPath testUniformPath, CommitDescriptor commit, ShallowEntity testEntity) {
		TextRegionLocation location = TextRegionLocationUtils.createLocationForShallowEntity(
				tokenElementInfo.getUniformPath(), testEntity);
		TextRegionLocation codeLocationWithComment = createCommentIncludingLocationForShallowEntity(tokenElementInfo,
				tokenElementInfo.getRawShallowEntities(), testEntity);
		TestDetails testDetails = new TestDetails(buildImplementationHash(testEntity), commit.getTimestamp(), location,
				codeLocationWithComment);
		return Pair.createPair(testUniformPath.toString(), testDetails);
	}

	/**
	 * Build a pair of the test uniform path and its corresponding {@link TestImplementation} metadata.
	 */
	public static Pair<String, TestImplementation> buildTestUniformPathWithTestImplementation(
			String testName,
			TokenElementInfo tokenElementInfo,
			UniformPath testUniformPath,
			ShallowEntity testEntity) {
		String implementationHash = TestCaseExtractionUtils.buildImplementationHash(testEntity);
		TextRegionLocation location = TextRegionLocationUtils.createLocationForShallowEntity(
				tokenElementInfo.getUniformPath(),
				testEntity);
		TextRegionLocation codeLocationWithComment =
				TestCaseExtractionUtils.createCommentIncludingLocationForShallowEntity(tokenElementInfo,
						tokenElementInfo.getRawShallowEntities(), testEntity);

		// Two locations are stored: the plain entity region and the one extended to include
		// preceding comments or annotations.
		TestImplementation testImplementation = new TestImplementation(testName, implementationHash, location,
				codeLocationWithComment);
		return Pair.createPair(testUniformPath.toString(), testImplementation);
	}

	/**
	 * Converts the passed segments to a valid test case {@link UniformPath}. Uses {@link UniformPath#escapeSegment}
	 * to escape the segments before appending them to the path allowing arbitrary strings as inputs such as a function
	 * name.
	 */
	public static UniformPath convertToTestUniformPath(String tokenElementPath, String... testNameSegments) {
		// The path must be a code path. A path that already has the test implementation prefix
		// would be nested under the test root twice.
		Preconditions.checkArgument(!tokenElementPath.startsWith(
				UniformPath.EType.TEST_IMPLEMENTATION.getPrefix() + UniformPathUtils.SEPARATOR));
		// Each name segment is escaped, so separators or special characters inside a test name
		// cannot create extra path levels.
		List<String> escapedSegments = CollectionUtils.map(testNameSegments, UniformPath::escapeSegment);
		return convertToTestUniformPath(tokenElementPath, escapedSegments);
	}

	private static UniformPath convertToTestUniformPath(String tokenElementPath, List<String> escapedTestSegments) {
		Preconditions.checkArgument(!tokenElementPath.startsWith(
				UniformPath.EType.TEST_IMPLEMENTATION.getPrefix() + UniformPathUtils.SEPARATOR));
		// For example, file a/B.java with segment m becomes a/B.java/m, resolved under the test
		// implementation root.
		return UniformPathCompatibilityUtil.convertRelative(tokenElementPath).addSuffix(
				Iterables.toArray(escapedTestSegments, String.class)).resolveAgainstAbsolutePath(
				UniformPath.testImplementationRoot());
	}

}
