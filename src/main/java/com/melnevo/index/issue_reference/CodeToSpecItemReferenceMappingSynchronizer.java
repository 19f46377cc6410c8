package com.melnevo.index.issue_reference;

import com.melnevo.index.requirements_tracing.index.SpecItemUnmanagedKeysHistoryIndex;
import com.melnevo.index.testimpact.CodeToTestPathsMapIndex;
import com.melnevo.index.testimpact.TestIndex;

import eu.cqse.check.framework.scanner.ELanguage;
import eu.cqse.check.framework.scanner.ETokenType;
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
import org.solmerio.engine.index.issue_reference.SpecItemCodeReference;
import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.sourcecode.coverage.TestDetails;
import org.solmerio.engine.text.comments.Comment;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.TwoDimHashMap;
import org.solmerio.lib.commons.region.OffsetBasedRegion;

/**
 * Creates {@link SpecItemCodeReference}'s from parsed issue references for each file and maintains an
 * index for requirement-to-code based on this information. See
 * {@link CodeToReferenceMappingSynchronizerBase} for more info.
 */
public class CodeToSpecItemReferenceMappingSynchronizer extends CodeToReferenceMappingSynchronizerBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Parameter key for the configurable spec item id pattern. */
	public static final String SPEC_ITEM_ID_PATTERN_PARAMETER = "spec-item-id-pattern";

	@StepParameter(SPEC_ITEM_ID_PATTERN_PARAMETER)
	private String specItemIdPatternParameter;

	/** Project index used to read and store the mapping of requirements to code. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private SpecItemCodeReferenceIndex specItemCodeReferenceIndex;

	/**
	 * The issue-reference index from the preceding revisions as we need to know which keys changed to see which
	 * requirement's mappings to code we need to update.
	 */
	@IndexAccess(EIndexAccessMode.PREVIOUS_REVISION_READ_ONLY)
	private IssueReferenceIndex oldIssueReferenceIndex;

	/** Project index used to access the mapping of test files to the tests located within them */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private CodeToTestPathsMapIndex codeToTestPathsMapIndex;

	/**
	 * Project index used to access the tests that were detected for files, which the {@link #codeToTestPathsMapIndex}
	 * tells us we need.
	 */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private TestIndex testIndex;

	/**
	 * Project index used to access the index that keeps track of expired spec-items and their references to test and
	 * code.
	 */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private SpecItemUnmanagedKeysHistoryIndex specItemUnmanagedKeysHistoryIndex;

	/**
	 * In addition to the {@link SpecItemCodeReference} index, we also need to keep track of a cache of all updated
	 * {@link SpecItemCodeReference SpecItemCodeReference's} ordered by their issue reference id. It is filled while the
	 * issue references in the comments of each file are processed.
	 */
	private final Map<MelnevoIssue.MelnevoIssueId, ArrayList<SpecItemCodeReference>> codeReferencesByIssueReferenceId = new HashMap<>();

	/** Added to the zero-based token line number to get the line number stored in a code reference. */
	private static final int LINE_NUMBER_OFFSET = 1;

	/** Maps uniform path and start offset of a file region to the uniform path of the test starting at the offset */
	private TwoDimHashMap<String, Integer, String> testsByFileAndStartOffset;

	public void execute() throws StorageException {
		// The pattern is compiled once per run; an invalid or null parameter fails the whole step
		// before any index is touched.
		Pattern specItemIdPattern = Pattern.compile(specItemIdPatternParameter);
		// Must run before the issue references are parsed, because findTestUniformPath reads this
		// map for every comment. Only added or changed files are loaded, so deleted files
		// contribute no tests.
		testsByFileAndStartOffset = preloadTests(contentDelta.getAddedOrChangedKeysAsStrings());

		PairList<String, ArrayList<IssueReference>> uniformPathsWithIssueReferences =
				getUniformPathsIssueReferences(specItemIdPattern);

		storeIssueReferences(uniformPathsWithIssueReferences);

		// Issue references are stored before code references, so codeReferencesByIssueReferenceId
		// is fully filled by the per-file comment processing when storeCodeReferences runs.
		removeValuesFromIssueReferenceIndex();

		storeCodeReferences();
	}

	@Override
	protected EIssueReferenceType getIssueReferenceType() {
		return EIssueReferenceType.SPEC_ITEM;
	}

	/**
	 * Loads all {@link TestDetails} about tests that are "contained" in files in the given list of Uniform Paths, and
	 * returns a 2D-hashmap mapping file name and offset to the test's uniform path.
	 */
	private TwoDimHashMap<String, Integer, String> preloadTests(List<String> uniformPaths)
			throws StorageException {
		TwoDimHashMap<String, Integer, String> testsByFileAndStartOffset = new TwoDimHashMap<>();
		List<String> allPotentialTests = codeToTestPathsMapIndex.getFlatListOfContainedTestPaths(uniformPaths);
		List<TestDetails> allTestDetails = testIndex.getTestDetails(allPotentialTests);
		// Walks both lists in step, so getTestDetails must return one entry per requested path in
		// the same order. Tests without details or a location are logged and skipped rather than
		// failing the run.
		CollectionUtils.forEach(allPotentialTests, allTestDetails, (testUniformPath, testDetails) -> {
			if (testDetails == null) {
				LOGGER.error("No test details found for " + testUniformPath + "!");
				return;
			}
			if (testDetails.getLocation() == null) {
				LOGGER.error(
						"Test details found for " + testUniformPath
								+ " do not have a location attached!");
				return;
			}
			testsByFileAndStartOffset.putValue(testDetails.getLocation().getUniformPath(),
					testDetails.getLocation().getRawStartOffset(), testUniformPath);
		});
		return testsByFileAndStartOffset;
	}

	@Override
	protected void createIssueReferenceForIssueReferenceIdInComment(String issueReferenceId, String uniformPath,
																	Map<String, List<OffsetBasedRegion>> regionsByReferenceId,
																	Comment comment, List<ShallowEntity> entities, List<ShallowEntity> nonPreprocessedEntities) {
		// Normal Issue Reference
		createIssueReference(issueReferenceId, uniformPath, regionsByReferenceId, comment.getToken().getOffset());
		// Special Case for python: We only create a spec-item reference for block comments
		if (comment.getToken().getLanguage() == ELanguage.PYTHON
				&& comment.getToken().getType() == ETokenType.END_OF_LINE_COMMENT) {
			// Python end-of-line comments still get the plain issue reference above, but no code
			// reference; only block comments map to an entity.
			return;
		}
		CommentEntities commentEntities =
				mapCommentToEntity(entities, nonPreprocessedEntities, comment, uniformPath);
		// Both entity variants are required because the code reference stores each of them;
		// without one, no code reference is recorded for this id.
		if (commentEntities.commentEntity == null || commentEntities.nonPreprocessedCommentEntity == null) {
			return;
		}
		String testUniformPath = findTestUniformPath(uniformPath, commentEntities.commentEntity);
		// Token line numbers are zero-based, so a comment on the first line is stored as line 1.
		addCodeReferenceIntoMap(issueReferenceId, uniformPath, regionsByReferenceId, comment.getToken().getOffset(),
				comment.getToken().getLineNumber() + LINE_NUMBER_OFFSET, testUniformPath, commentEntities);
	}

	/**
	 * Maps the given comment to its enclosing entity (both preprocessed and non-preprocessed version), to attach
	 * additional information about the kind of code the {@link SpecItemCodeReference} it will result in, is referring
	 * to.
	 */
	private static CommentEntities mapCommentToEntity(List<ShallowEntity> entities,
			List<ShallowEntity> nonPreprocessedEntities, Comment currentComment, String uniformPath) {
		ShallowEntity commentEntity =
				SpecItemEntityExtractor.getSpecItemEntity(currentComment.getToken(), entities, uniformPath);
		ShallowEntity nonPreprocessedCommentEntity =
				SpecItemEntityExtractor.getSpecItemEntity(currentComment.getToken(), nonPreprocessedEntities,
						uniformPath);
		return new CommentEntities(commentEntity, nonPreprocessedCommentEntity);
	}

	/**
	 * Returns the uniform path of the test whose entity is the given comment entity or one of its non-module parents,
	 * or null if there is none.
	 */
	private String findTestUniformPath(String uniformPath, ShallowEntity commentEntity) {
		// Walks from the comment entity up through its parents. MODULE entities are excluded even
		// if a test starts at their offset. Tests are matched by the exact start offset in the
		// same file.
		return ShallowEntityTraversalUtils
				.findEntityOrParentEntity(commentEntity,
						entity -> entity.getType() != EShallowEntityType.MODULE
								&& testsByFileAndStartOffset.containsKey(uniformPath, entity.getStartOffset()))
				.map(shallowEntity -> testsByFileAndStartOffset.getValue(uniformPath, shallowEntity.getStartOffset()))
				.orElse(null);
	}

	/**
	 * Creates a {@link SpecItemCodeReference} for the given issue reference id and adds it to
	 * {@link #codeReferencesByIssueReferenceId}.
	 */
	private void addCodeReferenceIntoMap(String issueReferenceId, String uniformPath,
										 Map<String, List<OffsetBasedRegion>> regionsByReferenceId, int commentOffset, int commentLineNumber,
										 String testUniformPath, CommentEntities commentEntities) {

		// Keyed by connector and reference id, so the same id found in several files or comments
		// of this run collects into one list.
		ArrayList<SpecItemCodeReference> codeReferences =
				codeReferencesByIssueReferenceId.computeIfAbsent(
						new MelnevoIssue.MelnevoIssueId(connectorId, issueReferenceId),
						key -> new ArrayList<>());

		// Takes only the first region recorded for this id. This relies on createIssueReference
		// having added at least one region for it before this call.
		codeReferences.add(new SpecItemCodeReference(uniformPath,
				SpecItemCodeReference.ReferencedShallowEntity.fromShallowEntity(commentEntities.commentEntity),
				SpecItemCodeReference.ReferencedShallowEntity
						.fromShallowEntity(commentEntities.nonPreprocessedCommentEntity),
				Pair.createPair(commentOffset, regionsByReferenceId.get(issueReferenceId).get(0)),
				commentLineNumber, testUniformPath));
	}

	/**
	 * Stores the previously extracted code references in the code-reference index for the requirements index, combining
	 * the code references with the previously stored code references in the index. This needs to be done in addition to
	 * the normal handling of issue references done for the issue-reference index.
	 */
	private void storeCodeReferences() throws StorageException {
		// All keys of the delta, including deleted ones, so references from removed files are
		// dropped from the index as well.
		List<String> updatedUniformPaths = contentDelta.getAllKeysAsStrings();
		// Ids that were referenced from these files in the previous revision also need an update,
		// even if no reference to them remains now; otherwise stale code references would survive.
		// Null entries are paths the old index has no value for.
		Set<MelnevoIssue.MelnevoIssueId> specItemIdsThatNeedUpdate =
				oldIssueReferenceIndex.getValues(updatedUniformPaths).stream().filter(Objects::nonNull)
						.flatMap(Collection::stream)
						.filter(this::referenceIsFromThisSynchronizer)
						.map(IssueReference::getId)
						.collect(Collectors.toSet());
		specItemIdsThatNeedUpdate.addAll(codeReferencesByIssueReferenceId.keySet());
		// Returns the ids whose last code reference disappeared; these are passed on so the
		// history index can record the removal.
		Set<String> removedIds = specItemCodeReferenceIndex.updateSpecItemCodeReferences(new HashSet<>(updatedUniformPaths),
				new ArrayList<>(specItemIdsThatNeedUpdate), codeReferencesByIssueReferenceId);

		// storing updated spec item references in the history index
		specItemUnmanagedKeysHistoryIndex.updateSpecItemCodeReferences(specItemCodeReferenceIndex.getValuesByKeys(
						specItemIdsThatNeedUpdate.stream().map(MelnevoIssue.MelnevoIssueId::getInternalId)
								.collect(Collectors.toSet())), getSchedulingCommit().getTimestamp(),
				removedIds);
	}

	/** Stores information about a {@link SpecItemCodeReference}'s referenced code entities in an internal struct */
	private static class CommentEntities {
		/** The one entity referenced by the {@link SpecItemCodeReference} */
		private final ShallowEntity commentEntity;
		/** The non-preprocessed version of the entity referenced by the {@link SpecItemCodeReference} */
		private final ShallowEntity nonPreprocessedCommentEntity;

		public CommentEntities(ShallowEntity commentEntity, ShallowEntity nonPreprocessedCommentEntity) {
			this.commentEntity = commentEntity;
			this.nonPreprocessedCommentEntity = nonPreprocessedCommentEntity;
		}
	}

}
