/*
 * Finds tests defined by user regular expressions. The Name pattern runs over the file's filtered
 * text, and each match's capture group one becomes a test name attached to the enclosing method or
 * meta entity. The remaining patterns then fill test properties from the raw text inside that
 * test's comment-including location. An empty pattern map disables extraction. Each entity yields
 * at most one test, and later name matches for the same entity are logged and dropped.
 */
package com.melnevo.index.tests.extractor.custom;

import com.melnevo.index.issue_reference.SpecItemEntityExtractor;
import com.melnevo.index.testimpact.TestImplementation;
import com.melnevo.index.tests.extractor.ITestCaseExtractionStrategy;
import com.melnevo.index.tests.extractor.TestCaseExtractionUtils;

import eu.cqse.check.framework.scanner.IToken;
import eu.cqse.check.framework.scanner.LanguageProperties;
import eu.cqse.check.framework.shallowparser.TokenStreamUtils;
import eu.cqse.check.framework.shallowparser.framework.EShallowEntityType;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.cqse.check.framework.util.tokens.TokenUtils;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocationUtils;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.resource.text.filter.util.StringOffsetTransformer;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.IdentityHashSet;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Extracts arbitrary tests in any language. Tests are identified by comments or
 * annotations in the code using some regular expressions, provided by the user.
 */
public class CustomTestCaseExtractionStrategy implements ITestCaseExtractionStrategy {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * The name of the mandatory field that contains the test pattern and therefore
	 * the test name.
	 */
	public static final String NAME_FIELD = "Name";

	/** Regular expression for a single line break between non-whitespace characters */
	private static final String SINGLE_LINE_BREAK = "(?<=[^\\s])\n(?=[^\\s])";

	/**
	 * Maps each property field name to its compiled pattern; capture group one of each pattern
	 * holds the extracted value.
	 */
	private final Map<String, Pattern> testPatterns;

	/** Constructor taking a map of the properties to their regular expression. */
	public CustomTestCaseExtractionStrategy(PairList<String, String> testPatterns) {
		// Patterns are compiled once here, so an invalid regular expression fails at construction
		// with a PatternSyntaxException rather than during extraction.
		this.testPatterns = testPatterns.mapSecond(Pattern::compile).toMap();
		// Any non-empty pattern set must define Name, because detection starts from the Name
		// pattern.
		CCSMAssert.isTrue(this.testPatterns.isEmpty() || this.testPatterns.containsKey(NAME_FIELD),
				"Test identification patterns must at least contain a Name field mapping!");
	}

	@Override
	public PairList<String, TestImplementation> extractTestCases(TokenElementInfo tokenElementInfo) {
		if (testPatterns.isEmpty()) {
			// early return if no test identification rules
			return new PairList<>();
		}

		return detectTestsInCode(tokenElementInfo);
	}

	private PairList<String, TestImplementation> detectTestsInCode(TokenElementInfo tokenElementInfo) {
		// Entities are compared by identity, so only the very same entity object counts as already
		// detected.
		Set<ShallowEntity> alreadyDetectedEntities = new IdentityHashSet<>();
		PairList<String, TestImplementation> result = new PairList<>();

		Pattern namePattern = testPatterns.get(NAME_FIELD);
		forEachPatternMatch(tokenElementInfo, namePattern, (token, shallowEntity, testName) -> {
			String uniformPath = tokenElementInfo.getUniformPath();

			if (alreadyDetectedEntities.contains(shallowEntity)) {
				// already detected a test for this entity
				LOGGER.warn("Discovered two test names for the same code entity in file " + uniformPath + " at line "
						+ token.getLineNumber() + ". Ignoring " + testName + "!");
				return;
			}

			// The test path is the file path with the test name as a single escaped segment.
			UniformPath path = TestCaseExtractionUtils.convertToTestUniformPath(tokenElementInfo.getUniformPath(),
					testName);

			TestImplementation testImplementation = buildTestImplementation(testName, tokenElementInfo, shallowEntity,
					uniformPath);
			result.add(path.toString(), testImplementation);
			// The entity is marked only after the test was added, so the duplicate check covers
			// exactly the entities that produced a test.
			alreadyDetectedEntities.add(shallowEntity);

			// Property values are searched in the same region the test's comment-including
			// location covers.
			LinkedHashMap<String, String> fields = extractFieldNames(tokenElementInfo,
					testImplementation.getLocationWithComment());
			LinkedHashMap<String, String> properties = testImplementation.getProperties();
			// Name is added to the extracted fields so that every test's properties carry the test
			// name unless a Name property is already present.
			fields.put(NAME_FIELD, testName);
			// use putIfAbsent to avoid overwriting properties that are already set
			fields.forEach(properties::putIfAbsent);
		});

		return result;
	}

	private static void forEachPatternMatch(TokenElementInfo tokenElementInfo, Pattern pattern,
			PatternMatchConsumer patternConsumer) {
		List<ShallowEntity> entities = tokenElementInfo.getShallowEntitiesWithoutPreprocessorTokens();
		// test names are matched against the filtered text
		String filteredText = tokenElementInfo.getFilteredText();
		// Match offsets refer to the filtered text and are used as such for the token lookup
		// below.
		Matcher matcher = pattern.matcher(filteredText);

		while (matcher.find()) {
			// Every pattern needs at least one capture group, otherwise group(1) throws
			// IndexOutOfBoundsException.
			String firstGroup = matcher.group(1);
			String uniformPath = tokenElementInfo.getUniformPath();
			if (firstGroup.isBlank()) {
				// If this happens the users regex is likely invalid
				LOGGER.warn("Discovered a test property in " + uniformPath
						+ ", but its capture group one is empty! Complete match: " + matcher.group());
				// A blank group skips only this match, like the missing token or entity cases
				// below.
				continue;
			}

			IToken token = TokenStreamUtils.findFirstTokenOverlappingWith(tokenElementInfo.getTokens(),
					matcher.start(1), matcher.end(1));
			if (token == null) {
				LOGGER.warn("No token found for test property match " + matcher.group() + " in file " + uniformPath);
				continue;
			}

			// Maps the matched token to the method or meta entity it belongs to; matches with no
			// such entity are skipped.
			ShallowEntity shallowEntity = findMethodEntityForToken(entities, uniformPath, token);
			if (shallowEntity == null) {
				LOGGER.warn("No entity found for test property match " + matcher.group() + " in file " + uniformPath
						+ " at line " + token.getLineNumber());
				continue;
			}

			patternConsumer.process(token, shallowEntity, firstGroup);
		}
	}

	private static ShallowEntity findMethodEntityForToken(List<ShallowEntity> entities, String uniformPath,
			IToken token) {
		// Starts from the entity that SpecItemEntityExtractor associates with the token among the
		// given entities.
		ShallowEntity entityOfComment = SpecItemEntityExtractor.getSpecItemEntity(token, entities, uniformPath);
		// A match inside a non-method entity, such as a statement, climbs to the nearest method or
		// meta ancestor, giving null if there is none.
		if (entityOfComment != null && !isMethodOrMeta(entityOfComment)) {
			// the match lies inside another entity, so we use the enclosing
			// method or meta entity
			return ShallowEntityTraversalUtils
					.findParentEntity(entityOfComment, CustomTestCaseExtractionStrategy::isMethodOrMeta).orElse(null);
		}
		return entityOfComment;
	}

	private static boolean isMethodOrMeta(ShallowEntity parent) {
		return parent.getType() == EShallowEntityType.METHOD || parent.getType() == EShallowEntityType.META;
	}

	/**
	 * The plain location uses the file path, while the widened location is computed from the
	 * entities without preprocessor tokens.
	 */
	private static TestImplementation buildTestImplementation(String testName, TokenElementInfo tokenElementInfo,
			ShallowEntity shallowEntity, String uniformPath) {
		List<ShallowEntity> entities = tokenElementInfo.getShallowEntitiesWithoutPreprocessorTokens();
		String implementationHash = TestCaseExtractionUtils.buildImplementationHash(shallowEntity);
		TextRegionLocation location = TextRegionLocationUtils.createLocationForShallowEntity(uniformPath,
				shallowEntity);
		TextRegionLocation codeLocationWithComment = TestCaseExtractionUtils
				.createCommentIncludingLocationForShallowEntity(tokenElementInfo, entities, shallowEntity);
		return new TestImplementation(testName, implementationHash, location, codeLocationWithComment);
	}

	/**
	 * For each non-Name pattern, only the first match in the raw text within the location's raw
	 * offsets is examined. A match on a comment token is reduced to the comment content for the
	 * file's language. Single line breaks between non-whitespace characters become spaces, so
	 * "covers\nREQ-1" yields "covers REQ-1" while "a\n\nb" keeps both breaks. The value is then
	 * trimmed.
	 */
	private LinkedHashMap<String, String> extractFieldNames(TokenElementInfo tokenElementInfo,
			TextRegionLocation locationWithComment) {
		StringOffsetTransformer stringOffsetTransformer = new StringOffsetTransformer(
				tokenElementInfo.getFilterDeletions());
		String text = tokenElementInfo.getText();
		LinkedHashMap<String, String> result = new LinkedHashMap<>();

		testPatterns.entrySet().stream().filter(entry -> !entry.getKey().equals(NAME_FIELD)).forEach(entry -> {
			Matcher matcher = entry.getValue().matcher(text);
			// Limiting the region keeps properties of one test from being read out of a
			// neighbouring test's comments.
			matcher.region(locationWithComment.getRawStartOffset(), locationWithComment.getRawEndOffset());
			if (matcher.find()) {
				// If the first match lies in text removed by filtering, that property is not set
				// for this test.
				if (stringOffsetTransformer.isFilteredOffset(matcher.start(1))) {
					// skip matches in filtered-out text
					return;
				}

				String match = matcher.group(1);
				if (isMatchOnCommentToken(tokenElementInfo, matcher.start(1), matcher.end(1))) {
					match = LanguageProperties.of(tokenElementInfo.getLanguage()).getCommentContent(match);
				}
				String value = match.replaceAll(SINGLE_LINE_BREAK, " ").trim();
				result.put(entry.getKey(), value);
			}
		});
		return result;
	}

	/**
	 * True only if the first token overlapping the offsets exists and is a comment token.
	 */
	private static boolean isMatchOnCommentToken(TokenElementInfo tokenElementInfo, int startOffset, int endOffset) {
		IToken token = TokenStreamUtils.findFirstTokenOverlappingWith(tokenElementInfo.getTokens(), startOffset,
				endOffset);
		return token != null && TokenUtils.isCommentToken(token);
	}

	/**
	 * Receives each usable name match together with its token and resolved method or meta entity.
	 */
	private interface PatternMatchConsumer {
		/** The test name is never blank. */
		void process(IToken token, ShallowEntity shallowEntity, String testName);
	}

}
