/*
 * Scans added or changed files for requirement ids that match a configured regex, stores the
 * resulting issue references, and builds, for each id found in a comment, a code reference that
 * describes the enclosing shallow entity and, when that entity or one of its parents is a known
 * test, the test's uniform path. execute first preloads a test lookup table, then collects
 * references, and finally writes the code references to the requirement code reference index.
 * currentCommentEntity is shared state: mapCommentToEntity sets it for each comment, and
 * findTestUniformPath and addCodeReferenceIntoMap then read it, so they must run after it.
 */
package com.melnevo.index.issue_reference;

import com.melnevo.index.testimpact.CodeToTestPathsMapIndex;
import com.melnevo.index.testimpact.TestIndex;

import eu.cqse.check.framework.scanner.ELanguage;
import eu.cqse.check.framework.scanner.ETokenType;
import eu.cqse.check.framework.scanner.IToken;
import eu.cqse.check.framework.shallowparser.framework.EShallowEntityType;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.issue_reference.EIssueReferenceType;
import org.solmerio.engine.index.issue_reference.IssueReference;
import org.solmerio.engine.index.issue_reference.RequirementCodeReference;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.sourcecode.coverage.TestDetails;
import org.solmerio.engine.text.comments.Comment;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.TwoDimHashMap;
import org.solmerio.lib.commons.region.OffsetBasedRegion;
import org.solmerio.lib.commons.string.StringUtils;

public class CodeToRequirementReferenceMappingSynchronizer extends CodeToReferenceMappingSynchronizerBase {

	private static final Logger LOGGER = LogManager.getLogger();

	public static final String REQUIREMENT_ID_PATTERN_PARAMETER = "requirement-id-pattern";

	@StepParameter(REQUIREMENT_ID_PATTERN_PARAMETER)
	private String requirementIdPatternParameter;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private RequirementCodeReferenceIndex requirementCodeReferenceIndex;

	@IndexAccess(EIndexAccessMode.PREVIOUS_REVISION_READ_ONLY)
	private IssueReferenceIndex oldIssueReferenceIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private CodeToTestPathsMapIndex codeToTestPathsMapIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private TestIndex testIndex;

	/**
	 * Contains the mapping of requirement ids with the regions in the code which
	 * the requirement refers to. The link between code and requirement is
	 * represented by a shallow entity, the surrounding construct of the code.
	 * Within the code, this could be a method, class, or interface. For all of
	 * these entities, we save the location (start line and end line), and the index
	 * where the reference occurs.
	 */
	private final Map<String, ArrayList<RequirementCodeReference>> codeReferencesByIssueReferenceId = new HashMap<>();

	/**
	 * Added to each comment token's line number before the line is stored in a code reference.
	 */
	private static final int LINE_NUMBER_OFFSET = 1;
	/**
	 * Holds the entity resolved for the comment being processed; it is overwritten for every
	 * comment that is mapped to code.
	 */
	private ShallowEntity currentCommentEntity;

	/**
	 * Maps the file holding a test's location and that location's raw start offset to the test's
	 * uniform path; rebuilt on every execute.
	 */
	private TwoDimHashMap<String, Integer, String> testsByFileAndStartOffset;

	@Override
	public void execute() throws StorageException {
		// An invalid parameter makes Pattern.compile throw PatternSyntaxException before any index
		// is touched.
		Pattern requirementIdPattern = Pattern.compile(requirementIdPatternParameter);
		// Tests are looked up only for added or changed paths, which are the files whose comments
		// can yield new code references.
		testsByFileAndStartOffset = preloadTests(contentDelta.getAddedOrChangedKeysAsStrings());
		PairList<String, ArrayList<IssueReference>> uniformPathsWithIssueReferences = getUniformPathsIssueReferences(
				requirementIdPattern, EIssueReferenceType.REQUIREMENT);
		storeIssueReferences(uniformPathsWithIssueReferences, EIssueReferenceType.REQUIREMENT);

		removeValuesFromIssueReferenceIndex();
		storeCodeReferences();
	}

	/**
	 * Asks the code-to-test map for all test paths in the given files, fetches their details in
	 * one batch, and pairs each path with the details at the same position; tests without details
	 * or without a location are logged and left out of the table.
	 */
	private TwoDimHashMap<String, Integer, String> preloadTests(List<String> uniformPaths) throws StorageException {
		TwoDimHashMap<String, Integer, String> testsByFileAndStartOffset = new TwoDimHashMap<>();

		List<String> allPotentialTests = codeToTestPathsMapIndex.getFlatListOfContainedTestPaths(uniformPaths);
		List<TestDetails> allTestDetails = testIndex.getTestDetails(allPotentialTests);

		CollectionUtils.forEach(allPotentialTests, allTestDetails, (testUniformPath, testDetails) -> {
			if (testDetails == null) {
				LOGGER.error("No test details found for " + testUniformPath + "!");
			} else if (testDetails.getLocation() == null) {
				LOGGER.error("Test details found for " + testUniformPath + " do not have a location attached!");

			} else {
				// The key is the file of the test's location, so a comment can be matched by the
				// offset of the entity that declares the test.
				testsByFileAndStartOffset.putValue(testDetails.getLocation().getUniformPath(),
						testDetails.getLocation().getRawStartOffset(), testUniformPath);
			}
		});

		return testsByFileAndStartOffset;
	}

	@Override
	protected void createIssueReferenceForIssueReferenceIdInComment(String issueReferenceId,
			EIssueReferenceType issueReferenceType, String uniformPath,
			Map<String, List<OffsetBasedRegion>> regionsByReferenceId, Comment comment, List<ShallowEntity> entities) {
		createIssueReference(issueReferenceId, issueReferenceType, uniformPath, regionsByReferenceId,
				comment.getToken().getOffset());
		// Python end-of-line comments still get an issue reference above, but no code reference.
		if (comment.getToken().getLanguage() == ELanguage.PYTHON
				&& comment.getToken().getType() == ETokenType.END_OF_LINE_COMMENT) {
			// python end-of-line comments are not mapped to code entities
			return;
		}
		mapCommentToEntity(entities, comment);
		String testUniformPath = findTestUniformPath(uniformPath);
		addCodeReferenceIntoMap(issueReferenceId, uniformPath, regionsByReferenceId, comment.getToken().getOffset(),
				comment.getToken().getLineNumber() + LINE_NUMBER_OFFSET, testUniformPath);
	}

	/**
	 * Walks from currentCommentEntity up through its parents and stops at the first non-module
	 * entity whose start offset is a preloaded test start in this file. For example, a comment
	 * inside a method starting at offset 120, with a test recorded at that file and offset 120,
	 * yields that test's path; if nothing matches, the result is null.
	 */
	private String findTestUniformPath(String uniformPath) {
		return ShallowEntityTraversalUtils.findEntityOrParentEntity(currentCommentEntity, entity -> {
			return entity.getType() != EShallowEntityType.MODULE
					&& testsByFileAndStartOffset.containsKey(uniformPath, entity.getStartOffset());
		}).map(shallowEntity -> testsByFileAndStartOffset.getValue(uniformPath, shallowEntity.getStartOffset()))
				.orElse(null);
	}

	/**
	 * Resolves the shallow entity in which the comment has been made.
	 */
	private void mapCommentToEntity(List<ShallowEntity> entities, Comment currentComment) {
		currentCommentEntity = RequirementsEntityExtractor.getRequirementEntity(currentComment.getToken(), entities);
	}

	/**
	 * Adds the code reference that has been found in the comment to the map
	 * {@link #codeReferencesByIssueReferenceId}.
	 */
	private void addCodeReferenceIntoMap(String issueReferenceId, String uniformPath,
			Map<String, List<OffsetBasedRegion>> regionsByReferenceId, int commentOffset, int commentLineNumber,
			String testUniformPath) {
		// One list per id, which accumulates references from every file processed in this run.
		List<RequirementCodeReference> codeReferences = codeReferencesByIssueReferenceId.computeIfAbsent(
				issueReferenceId, key -> new ArrayList<RequirementCodeReference>());
		// Takes the first region recorded for the id, so regionsByReferenceId must already hold
		// it; the callback ensures this by calling createIssueReference first.
		codeReferences.add(new RequirementCodeReference(uniformPath,
				new RequirementCodeReference.ReferencedShallowEntity(currentCommentEntity.getName(),
						StringUtils.capitalize(currentCommentEntity.getSubtype()),
						currentCommentEntity.ownStartTokens().stream().map(IToken::getText)
								.collect(Collectors.toList()),
						currentCommentEntity.getStartOffset(), currentCommentEntity.getEndOffset(),
						currentCommentEntity.getStartLine(), currentCommentEntity.getEndLine()),
				Pair.createPair(commentOffset, regionsByReferenceId.get(issueReferenceId).get(0)), commentLineNumber,
				testUniformPath));
	}

	/**
	 * Hands all collected references to the index together with every id that must be refreshed.
	 */
	private void storeCodeReferences() throws StorageException {
		PairList<String, ArrayList<RequirementCodeReference>> requirementReferenceIdsWithCodeReferences = new PairList<>();

		for (String requirementReferenceId : codeReferencesByIssueReferenceId.keySet()) {
			requirementReferenceIdsWithCodeReferences.add(requirementReferenceId,
					codeReferencesByIssueReferenceId.get(requirementReferenceId));
		}

		List<String> updatedUniformPaths = contentDelta.getAllKeysAsStrings();
		// Ids that any changed, added or removed path referenced in the previous revision; null
		// values for paths without a previous entry are skipped. This lets references from edited
		// or deleted files be cleared even when no new reference exists.
		Set<String> requirementIdsThatNeedUpdate = oldIssueReferenceIndex.getValues(updatedUniformPaths).stream()
				.filter(Objects::nonNull).flatMap(Collection::stream).map(IssueReference::getId)
				.collect(Collectors.toSet());

		// Adds the ids found in this run, so new requirements get entries as well.
		requirementIdsThatNeedUpdate.addAll(requirementReferenceIdsWithCodeReferences.getFirstList());

		// For example, if REQ-1 was referenced from files A and B and only A changed, the index
		// drops A's old references for REQ-1, keeps B's, and merges in whatever A references now.
		requirementCodeReferenceIndex.updateRequirementCodeReferences(new HashSet<>(updatedUniformPaths),
				new ArrayList<>(requirementIdsThatNeedUpdate), requirementReferenceIdsWithCodeReferences);
	}

}
