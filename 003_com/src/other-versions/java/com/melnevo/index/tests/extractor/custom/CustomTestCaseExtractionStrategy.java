package com.melnevo.index.tests.extractor.custom;

import com.melnevo.index.findings.location.TextRegionLocationUtils;
import com.melnevo.index.issue_reference.RequirementsEntityExtractor;
import com.melnevo.index.tests.extractor.ITestCaseExtractionStrategy;
import com.melnevo.index.tests.extractor.TestCaseExtractionUtils;

import eu.cqse.check.framework.scanner.IToken;
import eu.cqse.check.framework.shallowparser.framework.EShallowEntityType;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.analysis.comments.CommentExtractor;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.sourcecode.coverage.TestDetails;
import org.solmerio.engine.sourcecode.coverage.TestUniformPathUtils;
import org.solmerio.engine.text.comments.Comment;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Implements {@link ITestCaseExtractionStrategy} for allowing users to define arbitrary comments and tags that
 * annotate test cases.
 */
public class CustomTestCaseExtractionStrategy implements ITestCaseExtractionStrategy {

	private static final Logger LOGGER = LogManager.getLogger();
	/** Name for the test name field. Need to define a regex pattern with this field name in the map. */
	public static final String NAME_FIELD = "Name";
	/** Regex pattern to match a single line break within text. */
	private static final String SINGLE_LINE_BREAK = "(?<=[^\\s])\n(?=[^\\s])";
	/** Maps field names to their extraction regex pattern. */
	private final Map<String, Pattern> testPatterns;

	public CustomTestCaseExtractionStrategy(PairList<String, String> testPatterns) {
		// Each value is compiled into a Pattern once here, so an invalid regex fails at
		// construction rather than during extraction. Duplicate field names collapse to one map
		// entry.
		this.testPatterns = testPatterns.mapSecond(Pattern::compile).toMap();
		// An empty map is allowed, but there must be a Name field mapping if at least one pattern is given.
		CCSMAssert.isTrue(this.testPatterns.isEmpty() || this.testPatterns.containsKey(NAME_FIELD),
				"Test identification patterns must at least contain a " + NAME_FIELD + " field mapping!");
	}

	@Override
	public PairList<String, TestDetails> extractTestCases(TokenElementInfo tokenElementInfo,
														  CommitDescriptor schedulingCommit) {
		// With no patterns configured, no comment can yield fields, so comment extraction is
		// skipped entirely.
		if (testPatterns.isEmpty()) {
			return new PairList<>();
		}

		List<IToken> tokens = tokenElementInfo.getTokens();
		List<Comment> comments = CommentExtractor.extractComments(tokens, tokenElementInfo, false);
		return detectTestsInComments(tokenElementInfo, schedulingCommit, comments);
	}

	private PairList<String, TestDetails> detectTestsInComments(TokenElementInfo tokenElementInfo,
																CommitDescriptor schedulingCommit,
																List<Comment> comments) {
		List<ShallowEntity> entities = tokenElementInfo.getShallowEntitiesWithoutPreprocessorTokens();
		// Keyed by identity so that two distinct entities that happen to compare equal still count
		// as separate tests.
		Map<ShallowEntity, TestDetails> alreadyDetectedEntities = new IdentityHashMap<>();
		PairList<String, TestDetails> result = new PairList<>();

		for (Comment comment : comments) {
			LinkedHashMap<String, String> fields = extractFieldNames(comment);
			if (fields.isEmpty()) {
				//this is not a comment on a test
				continue;
			}

			// Empty unless a Name field matched with non-empty text; a blank name is logged and
			// treated as absent.
			Optional<String> testName = extractTestName(comment, fields);

			ShallowEntity shallowEntity = findMethodEntityOfComment(entities, comment);
			// A comment that has no method or meta entity above it is dropped; only comments
			// carrying a name are reported in the warning.
			if (shallowEntity == null) {
				testName.ifPresent(
						test -> LOGGER.warn(
								"No entity found for test " + test + " in file " + tokenElementInfo.getUniformPath() +
										" at line " +
										comment.getToken().getLineNumber()));
				continue;
			}

			// The first comment on an entity must carry a name to register the test; nameless
			// comments on a not-yet-registered entity are dropped, even if a later comment names
			// it.
			if (!alreadyDetectedEntities.containsKey(shallowEntity)) {
				if (testName.isEmpty()) {
					continue;
				}
				String path = TestUniformPathUtils.convertToTestUniformPathString(testName.get());
				TestDetails testDetails = buildTestDetails(shallowEntity, comment, schedulingCommit);
				result.add(path, testDetails);
				alreadyDetectedEntities.put(shallowEntity, testDetails);
			}
			// Later comments on the same entity only add fields through putIfAbsent, so the
			// earliest value of each field wins and the reported path never changes.
			LinkedHashMap<String, String> properties = alreadyDetectedEntities.get(shallowEntity).getProperties();
			fields.forEach(properties::putIfAbsent);
		}
		return result;
	}

	/**
	 * Finds the method {@link ShallowEntity} for the {@link Comment}, that is either the entity of the comment itself
	 * or its closest method or meta ancestor.
	 */
	private static ShallowEntity findMethodEntityOfComment(List<ShallowEntity> entities, Comment comment) {
		ShallowEntity entityOfComment = RequirementsEntityExtractor.getRequirementEntity(comment.getToken(), entities);
		// A comment whose own entity is not a method or meta is attributed to its closest method
		// or meta ancestor, or to nothing if there is none.
		if (entityOfComment != null && !isMethodOrMeta(entityOfComment)) {
			return ShallowEntityTraversalUtils.findParentEntity(entityOfComment,
					CustomTestCaseExtractionStrategy::isMethodOrMeta).orElse(null);
		}
		return entityOfComment;
	}

	private static boolean isMethodOrMeta(ShallowEntity parent) {
		return parent.getType() == EShallowEntityType.METHOD || parent.getType() == EShallowEntityType.META;
	}

	/**
	 * Builds the {@link TestDetails} for the {@link ShallowEntity} based on the {@link Comment} and scheduling commit.
	 */
	private static TestDetails buildTestDetails(ShallowEntity shallowEntity, Comment comment,
												CommitDescriptor schedulingCommit) {
		// The hash is taken over the entity, so it changes when the test body changes, while the
		// location covers the entity rather than the comment.
		String implementationHash = TestCaseExtractionUtils.buildImplementationHash(shallowEntity);
		TextRegionLocation location =
				TextRegionLocationUtils.createLocationForShallowEntity(comment.getElementUniformPath(),
						shallowEntity);
		return new TestDetails(implementationHash, schedulingCommit.getTimestamp(), location);
	}

	/** Try to extract fields from the comment using the regex patterns in {@link #testPatterns}. */
	private LinkedHashMap<String, String> extractFieldNames(Comment comment) {
		LinkedHashMap<String, String> result = new LinkedHashMap<>();
		testPatterns.forEach((fieldName, pattern) -> {
			// Only the first match per pattern counts, and group 1 must exist in every pattern or
			// group(1) throws.
			Matcher matcher = pattern.matcher(comment.getText());
			if (matcher.find()) {
				// Every single line break within the value is replaced with a space, blank lines are kept.
				String value = matcher.group(1).replaceAll(SINGLE_LINE_BREAK, " ").trim();
				result.put(fieldName, value);
			}
		});
		return result;
	}

	/** Extracts the test name from the properties or logs a warning. */
	private static Optional<String> extractTestName(Comment comment, LinkedHashMap<String, String> properties) {
		String testName = properties.get(NAME_FIELD);
		// A missing Name field is silent; only a present but empty value is worth a warning.
		if (testName == null) {
			return Optional.empty();
		} else if (StringUtils.isEmpty(testName)) {
			LOGGER.warn(
					"Discovered a test in " + comment.getElementUniformPath() + " at line " +
							comment.getToken().getLineNumber() + ", but the test name (capture group one) is empty! " +
							"Comment: " + comment.getText());
			return Optional.empty();
		}
		return Optional.of(testName);
	}
}
