package com.melnevo.index.tests.extractor.custom;

import com.melnevo.index.findings.location.TextRegionLocationUtils;
import com.melnevo.index.issue_reference.SpecItemEntityExtractor;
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
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.resource.text.filter.util.StringOffsetTransformer;
import org.solmerio.engine.sourcecode.coverage.TestDetails;
import org.solmerio.engine.sourcecode.coverage.TestUniformPathUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.IdentityHashSet;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Converts matches of regular expressions into tests. Those regular expressions must contain the information determining
 * the following attributes of a test:
 *
 * <ul>
 *   <li>Test entity to which the unit test refers to </li>
 *   <li>Name of the test</li>
 *   <li>Arbitrary metadata string (Optional)</li>
 * </ul>
 */
public class CustomTestCaseExtractionStrategy implements ITestCaseExtractionStrategy {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * The testPatterns map must contain this key with a regex containing a capture group matching this test's name. This is
	 * currently defined as {@code "Name"}.
	 */
	public static final String NAME_FIELD = "Name";

	/**
	 * Regex to find single line breaks without whitespace.
	 */
	private static final String SINGLE_LINE_BREAK = "(?<=[^\\s])\n(?=[^\\s])";

	/**
	 * Calling {@link Pattern#compile(String)} each time won't allow reusage of a pattern. Instead we store them as member
	 * variables.
	 */
	private final Map<String, Pattern> testPatterns;

	/**
	 * The test pattern map maps property field names to regexes matching the field. Those fields have to occur within the
	 * same test entity and each regex must contain a capture group matching its attribute.
	 * <p>
	 * The mapping key <code>Name</code> is reserved for the test's name and must be contained within the map. See
	 * {@link #NAME_FIELD}.
	 */
	public CustomTestCaseExtractionStrategy(PairList<String, String> testPatterns) {
		this.testPatterns = testPatterns.mapSecond(Pattern::compile).toMap();
		// An empty pattern map is allowed and disables extraction; any non-empty map must hold a
		// Name pattern, because detectTestsInCode looks it up without a null check.
		CCSMAssert.isTrue(this.testPatterns.isEmpty() || this.testPatterns.containsKey(NAME_FIELD),
				"Test identification patterns must at least contain a Name field mapping!");
	}

	@Override
	public PairList<String, TestDetails> extractTestCases(TokenElementInfo tokenElementInfo,
														  CommitDescriptor schedulingCommit) {
		// Returning early also avoids getting a null Name pattern from an empty map.
		if (testPatterns.isEmpty()) {
			return new PairList<>();
		}
		return detectTestsInCode(tokenElementInfo, schedulingCommit);
	}

	/**
	 * Using all test patterns, tries to detect all tests contained in the given token stream. For a text value to be
	 * recognized as a test ID, several patterns are applied to the code. The name of each method indicates its
	 * respective task.
	 */
	private PairList<String, TestDetails> detectTestsInCode(TokenElementInfo tokenElementInfo,
															CommitDescriptor schedulingCommit) {
		Set<ShallowEntity> alreadyDetectedEntities = new IdentityHashSet<>();
		PairList<String, TestDetails> result = new PairList<>();

		Pattern namePattern = testPatterns.get(NAME_FIELD);
		forEachPatternMatch(tokenElementInfo, namePattern, (token, shallowEntity, testName) -> {
			String uniformPath = tokenElementInfo.getUniformPath();
			// Identity set: one entity yields at most one test, and a second name in the same
			// entity is logged and ignored, keeping the first.
			if (alreadyDetectedEntities.contains(shallowEntity)) {
				LOGGER.warn("Discovered two test names for the same code entity in file " + uniformPath + " at line "
						+ token.getLineNumber() + ". Ignoring " + testName + "!");
				return;
			}

			UniformPath path = TestUniformPathUtils.escapeAndConvertToTestUniformPath(
					tokenElementInfo.getUniformPath(), testName);
			TestDetails testDetails = buildTestDetails(tokenElementInfo, shallowEntity, uniformPath, schedulingCommit);
			result.add(path.toString(), testDetails);

			// Marked only after the test was added, so skipped matches never block a later valid
			// name for the same entity.
			alreadyDetectedEntities.add(shallowEntity);

			LinkedHashMap<String, String> fields = extractFieldNames(tokenElementInfo,
					testDetails.getLocationWithComment());
			LinkedHashMap<String, String> properties = testDetails.getProperties();

			// The test name is stored under NAME_FIELD next to the extracted fields.
			fields.put(NAME_FIELD, testName);
			// putIfAbsent keeps any property already present in the test details instead of
			// overwriting it with a pattern value.
			fields.forEach(properties::putIfAbsent);
		});

		return result;
	}

	/**
	 * Calls the given consumer with the token in which a pattern occurred at its first capture group,
	 * its shallow entity and the value defined by the first capture group of the pattern.
	 */
	private static void forEachPatternMatch(TokenElementInfo tokenElementInfo, Pattern pattern,
											PatternMatchConsumer patternConsumer) {
		List<ShallowEntity> entities = tokenElementInfo.getShallowEntitiesWithoutPreprocessorTokens();
		String filteredText = tokenElementInfo.getFilteredText();

		Matcher matcher = pattern.matcher(filteredText);
		while (matcher.find()) {
			String firstGroup = matcher.group(1);
			String uniformPath = tokenElementInfo.getUniformPath();
			// A blank first group skips only this match; later matches in the file are still
			// processed.
			if (firstGroup.isBlank()) {
				LOGGER.warn("Discovered a test property in " + uniformPath
						+ ", but its capture group one is empty! Complete match: " + matcher.group());
				continue;
			}

			IToken token = TokenStreamUtils.findFirstTokenOverlappingWith(tokenElementInfo.getTokens(),
					matcher.start(1), matcher.end(1));
			if (token == null) {
				LOGGER.warn("No token found for test property match " + matcher.group() + " in file " + uniformPath);
				continue;
			}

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
		ShallowEntity entityOfComment = SpecItemEntityExtractor.getSpecItemEntity(token, entities, uniformPath);
		// Comments and statements are mapped up to their closest method or meta parent; with no
		// such parent the match yields null and is skipped by the caller.
		if (entityOfComment != null && !isMethodOrMeta(entityOfComment)) {
			// Other entities are replaced by their closest method or meta parent, if there is one
			return ShallowEntityTraversalUtils.findParentEntity(entityOfComment, CustomTestCaseExtractionStrategy::isMethodOrMeta).orElse(null);
		}
		return entityOfComment;
	}

	private static boolean isMethodOrMeta(ShallowEntity parent) {
		return parent.getType() == EShallowEntityType.METHOD || parent.getType() == EShallowEntityType.META;
	}

	private static TestDetails buildTestDetails(TokenElementInfo tokenElementInfo, ShallowEntity shallowEntity,
												String uniformPath, CommitDescriptor schedulingCommit) {
		List<ShallowEntity> entities = tokenElementInfo.getShallowEntitiesWithoutPreprocessorTokens();
		String implementationHash = TestCaseExtractionUtils.buildImplementationHash(shallowEntity);
		TextRegionLocation location = TextRegionLocationUtils.createLocationForShallowEntity(uniformPath, shallowEntity);
		TextRegionLocation codeLocationWithComment = TestCaseExtractionUtils.createCommentIncludingLocationForShallowEntity(tokenElementInfo, entities, shallowEntity);

		return new TestDetails(implementationHash, schedulingCommit.getTimestamp(), location, codeLocationWithComment);
	}

	/**
	 * Using the defined test patterns, tries to extract a map of field names to values. For example, for a pattern called
	 * Foo with regex <code>Foo: (\d+)</code>, the token stream snippet <code>Foo: 42</code> results in a map with an entry
	 * mapping <code>"Foo"</code> to <code>"42"</code>.
	 */
	private LinkedHashMap<String, String> extractFieldNames(TokenElementInfo tokenElementInfo,
															TextRegionLocation locationWithComment) {
		StringOffsetTransformer stringOffsetTransformer = new StringOffsetTransformer(
				tokenElementInfo.getFilterDeletions());
		String text = tokenElementInfo.getText();

		LinkedHashMap<String, String> result = new LinkedHashMap<>();
		// Name is skipped here because it comes from the first pass over the filtered text.
		testPatterns.entrySet().stream().filter(entry -> !entry.getKey().equals(NAME_FIELD))
				.forEach(entry -> {
					// Fields are matched on the raw text, not the filtered text used for names, so
					// the region can take the raw offsets of the location including comments.
					Matcher matcher = entry.getValue().matcher(text);
					matcher.region(locationWithComment.getRawStartOffset(), locationWithComment.getRawEndOffset());
					// Only the first match within the entity and its comment counts per field.
					if (matcher.find()) {
						// A match starting inside filtered-out text is dropped and the field is
						// left unset.
						if (stringOffsetTransformer.isFilteredOffset(matcher.start(1))) {
							return;
						}
						String match = matcher.group(1);
						// Values found in a comment token have comment markers stripped via the
						// language's comment handling.
						if (isMatchOnCommentToken(tokenElementInfo, matcher.start(1), matcher.end(1))) {
							match = LanguageProperties.of(tokenElementInfo.getLanguage()).getCommentContent(match);
						}
						// A single newline between two non-space characters becomes a space, for
						// example "a\nb" gives "a b"; blank lines and indented breaks are kept
						// before trimming.
						String value = match.replaceAll(SINGLE_LINE_BREAK, " ").trim();

						result.put(entry.getKey(), value);
					}
				});
		return result;
	}

	private static boolean isMatchOnCommentToken(TokenElementInfo tokenElementInfo, int startOffset,
												 int endOffset) {
		IToken token = TokenStreamUtils
				.findFirstTokenOverlappingWith(tokenElementInfo.getTokens(), startOffset, endOffset);
		// No overlapping token means the match is treated as code, not comment.
		return token != null && TokenUtils.isCommentToken(token);
	}

	/** Interface for consuming a found pattern. */
	private interface PatternMatchConsumer {
		/**
		 * Is called for each found pattern.
		 *  @param token the token which contains the found pattern at its first capture group
		 * @param shallowEntity the entity which contains the given token
		 * @param s the first capture group of the given pattern
		 */
		void process(IToken token, ShallowEntity shallowEntity, String s);
	}

}
