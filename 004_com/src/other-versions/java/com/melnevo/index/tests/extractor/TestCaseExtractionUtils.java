/*
 * Helpers that turn a parsed test entity into the data a test index stores: a murmur3-128 hash of
 * its tokens, a plain location, a location widened upward over leading comments and annotations,
 * and a uniform path under the test-implementation root. For the widened location,
 * createCommentIncludingLocationForShallowEntity first asks getStartCommentSearchPair where the
 * comment search may begin and which annotation-like entity precedes the test. findFirstComment
 * then scans the tokens between that offset and the entity start.
 * buildTestUniformPathWithTestImplementation combines the hash and both locations into a
 * TestImplementation keyed by the test path string.
 */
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
import java.util.Optional;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocationUtils;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * Provides utility methods for test extraction.
 */
public class TestCaseExtractionUtils {
	/**
	 * Builds a hash of the implementation text of the given entity. It uses a
	 * murmur3 hash which should generate unique ids for different texts and is
	 * stable over time.
	 */
	public static @NonNull String buildImplementationHash(ShallowEntity shallowEntity) {
		// The hash depends only on the texts of the tokens included in the entity, so edits
		// limited to comments or code outside the entity leave it unchanged.
		String concatenatedTokens = TokenStreamTextUtils.concatTokenTexts(shallowEntity.includedTokens());
		return Hashing.murmur3_128().hashString(concatenatedTokens, StandardCharsets.UTF_8).toString();
	}

	/**
	 * Creates a location for a {@link ShallowEntity} including the comments
	 * above that entity.
	 */
	public static @NonNull TextRegionLocation createCommentIncludingLocationForShallowEntity(
			TokenElementInfo tokenElementInfo, List<ShallowEntity> entities, ShallowEntity shallowEntity) {
		Pair<Integer, ShallowEntity> startCommentSearchPair = getStartCommentSearchPair(tokenElementInfo, entities,
				shallowEntity);
		IToken startCommentToken = findFirstComment(tokenElementInfo, startCommentSearchPair.getFirst(),
				shallowEntity.getStartOffset());

		// With neither a leading comment nor a preceding annotation, the result is just the
		// entity's own location.
		if (startCommentToken == null && startCommentSearchPair.getSecond() == null) {
			return TextRegionLocationUtils.createLocationForShallowEntity(tokenElementInfo.getUniformPath(),
					shallowEntity);
		}

		int startOffset;
		int startLine;
		// A found comment takes priority over the annotation entity as the start of the widened
		// region.
		if (startCommentToken != null) {
			startOffset = startCommentToken.getOffset();
			// The token's line number is shifted by one to match the entity line numbering used
			// for the end line, the same shift the CMocka strategy applies when comparing token
			// lines with entity start lines.
			startLine = startCommentToken.getLineNumber() + 1;
		} else {
			startOffset = startCommentSearchPair.getSecond().getStartOffset();
			startLine = startCommentSearchPair.getSecond().getStartLine();
		}
		return new TextRegionLocation(tokenElementInfo.getUniformPath(), startOffset, shallowEntity.getEndOffset(),
				startLine, shallowEntity.getEndLine());
	}

	private static Pair<Integer, ShallowEntity> getStartCommentSearchPair(TokenElementInfo tokenElementInfo,
			List<ShallowEntity> entities, ShallowEntity shallowEntity) {
		// We need to wrap all entities with a root first in order to serve
		// the "getPreviousEntity" requirement of shallow entities.
		DocumentRootShallowEntity.wrapWithRootIfNecessary(entities, tokenElementInfo.getUniformPath());
		// The entity is looked up again by start line in the root-wrapped list; get() on the next
		// step assumes such an entity exists and throws NoSuchElementException otherwise.
		Optional<ShallowEntity> wrappedShallowEntity = ShallowEntityTraversalUtils
				.findEntityForLine(shallowEntity.getStartLine(), entities);

		int offset = 0;
		ShallowEntity previousEntity = ShallowEntityTraversalUtils.getPreviousEntity(wrappedShallowEntity.get());
		ShallowEntity annotationOrDecoratorEntity = null;
		// Walks backward over consecutive META entities of the three annotation-like subtypes,
		// keeping the earliest one seen, so the comment search starts before all of them.
		while (previousEntity != null && previousEntity.getType() == EShallowEntityType.META && (previousEntity
				.getSubtype().equals("annotation")
				|| previousEntity.getSubtype().equals("decorator")
				|| previousEntity.getSubtype().equals("attribute annotation"))) {
			annotationOrDecoratorEntity = previousEntity;
			previousEntity = ShallowEntityTraversalUtils.getPreviousEntity(previousEntity);
		}

		// If the test is the first entity of a class, the search starts at the class start; with
		// no previous entity and no class parent, the offset stays 0, the file start.
		if (previousEntity == null && shallowEntity.getParent() != null && shallowEntity.getParent().getSubtype()
				.equals("class")) {
			offset = shallowEntity.getParent().getStartOffset();
		}
		// A preceding sibling overrides the class case, so comments belonging to earlier code are
		// not picked up.
		if (previousEntity != null) {
			offset = previousEntity.getEndOffset();
		}
		return new Pair<>(offset, annotationOrDecoratorEntity);
	}

	/**
	 * Returns the earliest comment token whose position lies between the two offsets, or null if
	 * there is none.
	 */
	private static IToken findFirstComment(TokenElementInfo tokenElementInfo, int startCommentSearchOffset,
			int endSearchOffset) {
		List<IToken> tokens = tokenElementInfo.getTokens();
		List<IToken> searchTokens = TokenStreamUtils.getTokensBetween(tokens, startCommentSearchOffset,
				endSearchOffset);

		int tokenIndex = TokenStreamUtils.firstTokenOfType(searchTokens,
				ETokenType.COMMENTS.toArray(new ETokenType[0]));
		if (tokenIndex == -1) {
			return null;
		}
		return searchTokens.get(tokenIndex);
	}

	/**
	 * Returns a test path made of the relative token element path with the
	 * escaped test name segments appended, resolved against the test
	 * implementation root.
	 */
	public static UniformPath convertToTestUniformPath(String tokenElementPath, String... testNameSegments) {
		// The path must be a relative token element path; one already beginning with the
		// test-implementation prefix and separator fails with IllegalArgumentException.
		Preconditions.checkArgument(!tokenElementPath.startsWith(
				UniformPath.EType.TEST_IMPLEMENTATION.getPrefix() + UniformPathUtils.SEPARATOR));
		// Each test name segment is escaped on its own before being appended as a path segment.
		List<String> escapedSegments = CollectionUtils.map(testNameSegments, UniformPath::escapeSegment);
		return convertToTestUniformPath(tokenElementPath, escapedSegments);
	}

	private static UniformPath convertToTestUniformPath(String tokenElementPath, List<String> escapedTestSegments) {
		Preconditions.checkArgument(!tokenElementPath.startsWith(
				UniformPath.EType.TEST_IMPLEMENTATION.getPrefix() + UniformPathUtils.SEPARATOR));
		// Example: path "src/FooTest.java" with segments "Suite" and "testA" becomes the relative
		// path plus the suffixes Suite and testA, then resolved under the test-implementation
		// root.
		return UniformPathCompatibilityUtil.convertRelative(tokenElementPath)
						   .addSuffix(Iterables.toArray(escapedTestSegments, String.class))
						   .resolveAgainstAbsolutePath(UniformPath.testImplementationRoot());
	}

	/**
	 * Uses the raw shallow entities for the comment search, whereas the custom strategy passes the
	 * entities without preprocessor tokens.
	 */
	public static Pair<String, TestImplementation> buildTestUniformPathWithTestImplementation(String testName,
			TokenElementInfo tokenElementInfo, UniformPath testUniformPath, ShallowEntity testEntity) {
		String implementationHash = buildImplementationHash(testEntity);
		TextRegionLocation location = TextRegionLocationUtils.createLocationForShallowEntity(tokenElementInfo.getUniformPath(), testEntity);
		TextRegionLocation codeLocationWithComment = createCommentIncludingLocationForShallowEntity(tokenElementInfo, tokenElementInfo.getRawShallowEntities(), testEntity);
		TestImplementation testImplementation = new TestImplementation(testName, implementationHash, location,
				codeLocationWithComment);
		return Pair.createPair(testUniformPath.toString(), testImplementation);
	}
}
