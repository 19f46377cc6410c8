package com.melnevo.index.issue_reference;

import eu.cqse.check.framework.scanner.IToken;
import eu.cqse.check.framework.shallowparser.framework.EShallowEntityType;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.solmerio.engine.index.analysis.comments.CommentExtractor;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.step.AnalysisStepBase;
import org.solmerio.engine.index.issue_reference.EIssueReferenceType;
import org.solmerio.engine.index.issue_reference.IssueReference;
import org.solmerio.engine.index.issue_reference.RequirementCodeReference;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.text.comments.Comment;
import org.solmerio.engine.text.comments.classification.MethodFinder;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.TwoDimHashMap;
import org.solmerio.lib.commons.region.OffsetBasedRegion;

/**
 * Synchronizes the {@link IssueReferenceIndex} based on {@link KeyDelta} of the
 * {@link #tokenElementIndex}.
 */
public abstract class CodeToReferenceMappingSynchronizerBase extends AnalysisStepBase {

	/** Snapshot-based key delta. */
	@DeltaSource(value = TokenElementIndex.class, indexName = "content")
	protected KeyDelta contentDelta;

	/**
	 * Index storing the content of files in uniform resource token range and path maximum token range
	 */
	@IndexAccess(value = EIndexAccessMode.READ_ONLY, indexName = "content")
	protected TokenElementIndex tokenElementIndex;

	/**
	 * Index storing the list of {@link IssueReference}
	 */
	@IndexAccess(value = EIndexAccessMode.READ_WRITE, indexName = IssueReferenceIndex.INDEX_NAME)
	protected IssueReferenceIndex issueReferenceIndex;

	/** Added to the zero-based token line number to obtain the comment line number. */
	private static final int LINE_NUMBER_OFFSET = 1;

	/**
	 * Stores relevant {@link IssueReference} for each unique path that was issued a change in any file
 	 */
	private final TwoDimHashMap<String, String, IssueReference> issueReferencesById = new TwoDimHashMap<>();

	/** Stores the {@link RequirementCodeReference} for each {@link IssueReference#issueId} */
	protected final Map<String, ArrayList<RequirementCodeReference>> codeReferencesByIssueReferenceId =
			new HashMap<>();

	/**
	 * @param issueIdPattern regexPattern to identify IssueReferenceIds
	 * @param issueReferenceType type for IssueReference
	 * @return a list of uniform paths that were issued a change in any file and their relevant {@link IssueReference}
	 */
	protected PairList<String, ArrayList<IssueReference>> getUniformPathsIssueReferences(Pattern issueIdPattern,
			EIssueReferenceType issueReferenceType) throws StorageException {

		// Only added or changed keys are read here; deleted keys are handled separately by
		// removeValuesFromIssueReferenceIndex.
		List<TokenElementInfo> tokenElementInfos = tokenElementIndex
				.getValues(contentDelta.getAddedOrChangedKeysAsStrings(), true);
		PairList<String, ArrayList<IssueReference>> uniformPathsWithIssueReferences = new PairList<>();

		for (TokenElementInfo tokenElementInfo : tokenElementInfos) {
			addIssueReferencesIntoMap(issueIdPattern, issueReferenceType, tokenElementInfo);

			// Paths whose comments held no match get an empty entry, so storeIssueReferences drops
			// their stored references of this type.
			if (issueReferencesById.getSecondMap(tokenElementInfo.getUniformPath()) == null) {
				uniformPathsWithIssueReferences.add(tokenElementInfo.getUniformPath(), new ArrayList<>());
				continue;
			}
			// Copied into a new list so the stored value does not share the collection held in
			// issueReferencesById.
			ArrayList<IssueReference> issueReferences = new ArrayList<>(
					issueReferencesById.getValuesByFirstKey(tokenElementInfo.getUniformPath()));
			uniformPathsWithIssueReferences.add(tokenElementInfo.getUniformPath(), issueReferences);
		}
		return uniformPathsWithIssueReferences;
	}

	/**
	 * Store relevant {@link IssueReference} in Multimap
	 *
	 * @param issueIdPattern regexPattern to identify IssueReferenceIds
	 * @param issueReferenceType Type of IssueReference
	 * @param tokenElementInfo TokenElementInfos from ContentDelta
	 */
	private void addIssueReferencesIntoMap(Pattern issueIdPattern, EIssueReferenceType issueReferenceType, TokenElementInfo tokenElementInfo) {
		List<IToken> tokens = tokenElementInfo.getTokens();
		List<ShallowEntity> entities = tokenElementInfo.getRawShallowEntities();
		String uniformPath = tokenElementInfo.getUniformPath();
		// Entity lookup and code references only happen for REQUIREMENT, so the issue subclass
		// pays just for regex matching.
		List<Comment> extractedComments = CommentExtractor.extractComments(tokens, tokenElementInfo, false);
		for (Comment extractedComment : extractedComments) {
			Map<String, List<OffsetBasedRegion>> regionsByReferenceId = getIssueReferenceRegions(extractedComment, issueIdPattern);
			int commentOffset = extractedComment.getToken().getOffset();
			createIssueReferences(issueReferenceType, uniformPath, regionsByReferenceId, commentOffset);
			if (issueReferenceType == EIssueReferenceType.REQUIREMENT) {
				ShallowEntity entity = findEntityOfComment(entities, extractedComment);
				// Token line numbers are zero-based; a comment on token line 4 is recorded as line
				// 5.
				int commentLineNumber = extractedComment.getToken().getLineNumber() + LINE_NUMBER_OFFSET;
				addCodeReferencesIntoMap(uniformPath, regionsByReferenceId, entity, commentOffset, commentLineNumber);
			}
		}
	}

	/**
	 * Stores all {@link RequirementCodeReference} in a Multimap identified by the requirementId in the {@link IssueReference#issueId}
	 * @param uniformPath current path
	 * @param regionsByReferenceId map of all relevant {@link IssueReference#regions}
	 * @param entity relevant {@link ShallowEntity}
	 * @param commentOffset offset for the {@link Comment} from startPosition
	 * @param commentLineNumber line number of {@link Comment}
	 */
	private void addCodeReferencesIntoMap(String uniformPath, Map<String, List<OffsetBasedRegion>> regionsByReferenceId, ShallowEntity entity, int commentOffset,
			int commentLineNumber) {
		// Code references accumulate across all changed files keyed by requirement id, not by
		// path; only the first match region of each id in the comment is recorded.
		for (String issueReferenceId : regionsByReferenceId.keySet()) {
			List<RequirementCodeReference> codeReferences = codeReferencesByIssueReferenceId
					.computeIfAbsent(issueReferenceId, key -> new ArrayList<>());

			codeReferences
					.add(new RequirementCodeReference(uniformPath, entity.getName(), entity.getSubtype(),
							Pair.createPair(commentOffset, regionsByReferenceId.get(issueReferenceId).get(0)), commentLineNumber));
		}
	}

	/**
	 * Stores {@link IssueReference} in Multimap if the key ({@link IssueReference#issueId}) is not yet in the the map
	 * @param issueReferenceType type to set for {@link IssueReference}
	 * @param uniformPath current path
	 * @param regionsByReferenceId map with all relevant {@link IssueReference#regions}
	 * @param commentStartOffset offset of the comment start in the file
	 */
	private void createIssueReferences(EIssueReferenceType issueReferenceType, String uniformPath,
			Map<String, List<OffsetBasedRegion>> regionsByReferenceId, int commentStartOffset) {
		for (String issueReferenceId : regionsByReferenceId.keySet()) {
			// One IssueReference per path and id; further matches, even in other comments of the
			// same file, only add regions to it.
			if (!issueReferencesById.containsKey(uniformPath, issueReferenceId)) {
				issueReferencesById
						.putValue(uniformPath, issueReferenceId, new IssueReference(issueReferenceId, issueReferenceType, uniformPath));
			}
			IssueReference issueReference = issueReferencesById.getValue(uniformPath, issueReferenceId);
			for (OffsetBasedRegion region : regionsByReferenceId.get(issueReferenceId)) {
				// Regions are relative to the comment text, so the comment start offset is passed
				// along to place them in the file.
				issueReference.addRegion(commentStartOffset, region);
			}
		}
	}

	/**
	 * Gets all {@link OffsetBasedRegion#getStart()} and {@link OffsetBasedRegion#getEnd()} for occurrences of an IssueId in a one comment
	 * @param comment extracted comment
	 * @param issueIdPattern regexpattern to identify IssueId
	 * @return Map with list (if case of multiple occurrences in one comment) of OffsetBasedRegions for each IssueId
	 */
	private static Map<String, List<OffsetBasedRegion>> getIssueReferenceRegions(Comment comment, Pattern issueIdPattern) {
		Map<String, List<OffsetBasedRegion>> regionsByReferenceId = new HashMap<>();
		Matcher matcher = issueIdPattern.matcher(comment.getRawCommentText());
		// Matches are collected per matched text; the same id found twice in one comment yields
		// one entry with two regions, e.g. start 3 and 20.
		while (matcher.find()) {
			String issueReferenceId = matcher.group();
			List<OffsetBasedRegion> offsetBasedRegions = regionsByReferenceId.computeIfAbsent(issueReferenceId, key -> new ArrayList<>());
			OffsetBasedRegion offsetBasedRegion = new OffsetBasedRegion(matcher.start(), matcher.end());
			offsetBasedRegions.add(offsetBasedRegion);
			regionsByReferenceId.put(matcher.group(), offsetBasedRegions);
		}
		return regionsByReferenceId;
	}

	/**
	 * @param entities all entities in the file
	 * @param comment extracted Comment
	 * @return relevant ShallowEntity belonging to {@link Comment}
	 */
	private static ShallowEntity findEntityOfComment(List<ShallowEntity> entities, Comment comment) {
		MethodFinder methodFinder = comment.getMethodFinder();
		List<ShallowEntity> flattenEntities = ShallowEntityTraversalUtils.getAllEntities(entities);
		int tokenIndex = comment.getTokenIndex();

		// For a comment at a method definition, the entity whose first own token starts where the
		// next definition starts is chosen; otherwise the first META entity. Both fall back to the
		// first top-level entity, which requires the entity list to be non-empty.
		if (methodFinder.isMethodDefinition(tokenIndex)) {
			IToken methodStartToken = methodFinder.getNextDefinitionType(tokenIndex);
			return flattenEntities.stream()
					.filter(entity -> !entity.ownStartTokens().isEmpty()
							&& entity.ownStartTokens().get(0).getOffset() == methodStartToken.getOffset())
					.findFirst().orElse(entities.get(0));
		}
		return flattenEntities.stream()
				.filter(entity -> entity.getType() == EShallowEntityType.META)
				.findFirst().orElse(entities.get(0));
	}

	/**
	 * Stores the relevant {@link IssueReference} in the index, replacing existing ones of the same type
	 * @param uniformPathsWithIssueReferences collected changed paths and relevant set {@link IssueReference}
	 * @param issueReferenceType type of the stored {@link IssueReference}
	 */
	protected void storeIssueReferences(PairList<String, ArrayList<IssueReference>> uniformPathsWithIssueReferences, EIssueReferenceType issueReferenceType)
			throws StorageException {
		// When a path already has references, only those of this step's type are replaced;
		// references of the other type for the same path are kept.
		issueReferenceIndex.setOrMergeValues(uniformPathsWithIssueReferences, (existing, replacement) -> {
			List<IssueReference> existingDocuments = existing.stream()
					.filter(m -> m.getType() != issueReferenceType)
					.collect(Collectors.toList());

			ArrayList<IssueReference> issueReferences = new ArrayList<>();
			issueReferences.addAll(existingDocuments);
			issueReferences.addAll(replacement);

			return issueReferences;
		});
	}

	/** Delete all deleted files from the issueReferenceIndex */
	protected void removeValuesFromIssueReferenceIndex() throws StorageException {
		// Deleting removes the whole entry for the path, covering references of every type.
		issueReferenceIndex.removeValues(contentDelta.getDeletedKeysAsStrings());
	}
}
