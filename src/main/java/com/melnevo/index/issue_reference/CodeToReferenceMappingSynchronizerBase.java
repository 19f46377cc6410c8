package com.melnevo.index.issue_reference;

import eu.cqse.check.framework.scanner.IToken;
import eu.cqse.check.framework.shallowparser.ShallowParserFactory;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.solmerio.engine.index.analysis.comments.CommentExtractor;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.core.step.AnalysisStepBase;
import org.solmerio.engine.index.issue_reference.EIssueReferenceType;
import org.solmerio.engine.index.issue_reference.IssueReference;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.text.comments.Comment;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.TwoDimHashMap;
import org.solmerio.lib.commons.region.OffsetBasedRegion;

/**
 * This class has all the methods needed for collecting issue references, saving them into the {@link IssueReferenceIndex} and removing deleted values from that index.
 */
public abstract class CodeToReferenceMappingSynchronizerBase extends AnalysisStepBase {

	/** Parameter id. */
	public static final String CONNECTOR_ID_PARAMETER = "connector-id";

	/** Input {@link KeyDelta} for detecting new/affected/deleted files. */
	@DeltaSource(value = TokenElementIndex.class, indexName = "content")
	protected KeyDelta contentDelta;

	/**
	 * Allows us to retrieve the token elements for the keys which appear in the delta object.
	 * {@link #getUniformPathsIssueReferences(Pattern)}.
	 */
	@IndexAccess(value = EIndexAccessMode.READ_ONLY, indexName = "content")
	protected TokenElementIndex tokenElementIndex;

	/** Output index. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	protected IssueReferenceIndex issueReferenceIndex;

	/** Parameter. */
	@StepParameter(CONNECTOR_ID_PARAMETER)
	protected String connectorId;

	/**
	 * Maps: --unformPathName-- to: --(issueReferenceId to: issue-reference)--.
	 * <p>
	 * We are able to identify newly added references in each file (we keyed them on each generated issue reference id), so that we later only put the new ones into the permanent index once we have
	 * processed all of the files.
	 */
	private final TwoDimHashMap<String, String, IssueReference> issueReferencesById = new TwoDimHashMap<>();

	/**
	 * List that contains the uniform paths of those added or changed files which do not have any issue references at all.
	 */
	protected List<String> pathsInAddedOrChangedFilesWithNoReferences = new ArrayList<>();

	/**
	 * Iterate over the <b>affected</b> keys in the delta. Call {@code tokenElementIndex} for each key, to obtain the
	 * {@link TokenElementInfo}, from which we need to extract the tokens in order to obtain the issue references.
	 *
	 * @return List of uniform paths, with each uniform path having a different List of {@link IssueReference}s.
	 */
	protected PairList<String, ArrayList<IssueReference>> getUniformPathsIssueReferences(Pattern issueIdPattern) throws StorageException {

		List<TokenElementInfo> tokenElementInfos = tokenElementIndex.getValues(
				contentDelta.getAddedOrChangedKeysAsStrings(),
				true);

		PairList<String, ArrayList<IssueReference>> uniformPathsWithIssueReferences = new PairList<>();

		for (TokenElementInfo tokenElementInfo : tokenElementInfos) {
			// Files in languages without a shallow parser are skipped entirely, so their old index
			// entries are neither updated nor removed here.
			if (!ShallowParserFactory.supportsLanguage(tokenElementInfo.getLanguage())) {
				continue;
			}

			addIssueReferencesIntoMap(issueIdPattern, tokenElementInfo);

			// A null second map means no reference was created for this path in this run, so the
			// path is only a candidate for removal of stale entries.
			if (issueReferencesById.getSecondMap(tokenElementInfo.getUniformPath()) == null) {
				// Save the paths from Added or Changed files that do not have any references.
				pathsInAddedOrChangedFilesWithNoReferences.add(tokenElementInfo.getUniformPath());
				continue;
			}

			ArrayList<IssueReference> issueReferences =
					new ArrayList<>(issueReferencesById.getValuesByFirstKey(tokenElementInfo.getUniformPath()));

			uniformPathsWithIssueReferences.add(tokenElementInfo.getUniformPath(), issueReferences);
		}

		return uniformPathsWithIssueReferences;
	}

	/** Extracts the comments from given token element and creates issue references for them. */
	private void addIssueReferencesIntoMap(Pattern issueIdPattern,
			TokenElementInfo tokenElementInfo) {
		List<IToken> tokens = tokenElementInfo.getTokens();
		List<ShallowEntity> entities = tokenElementInfo.getShallowEntitiesWithPreprocessorTokens();
		List<ShallowEntity> nonPreprocessedEntities = tokenElementInfo.getRawShallowEntities();
		String uniformPath = tokenElementInfo.getUniformPath();

		for (Comment comment : CommentExtractor.extractComments(tokens, tokenElementInfo, false)) {
			Map<String, List<OffsetBasedRegion>> regionsByReferenceId =
					getIssueReferenceRegions(comment, issueIdPattern);

			for (String issueReferenceId : regionsByReferenceId.keySet()) {

				createIssueReferenceForIssueReferenceIdInComment(issueReferenceId, uniformPath, regionsByReferenceId,
						comment, entities, nonPreprocessedEntities);

			}
		}
	}

	private static Map<String, List<OffsetBasedRegion>> getIssueReferenceRegions(Comment comment,
			Pattern issueIdPattern) {
		Map<String, List<OffsetBasedRegion>> regionsByReferenceId = new HashMap<>();

		Matcher matcher = issueIdPattern.matcher(comment.getRawCommentText());
		// Without a capturing group, the call to group(1) below would fail, so this check comes
		// first.
		CCSMAssert.isTrue(matcher.groupCount() > 0,
				() -> String.format("Expected regular expression \"%s\" to contain at least one capturing group",
						issueIdPattern.pattern()));

		while (matcher.find()) {
			String issueReferenceId = matcher.group(1);
			regionsByReferenceId.computeIfAbsent(issueReferenceId,
					key -> new ArrayList<>()).add(new OffsetBasedRegion(matcher.start(), matcher.end()));
		}
		return regionsByReferenceId;
	}

	/**
	 * There is the possibility to have different id's for issue references in the same comment. This method will be implemented in subclasses and will handle this possible case.
	 */
	protected abstract void createIssueReferenceForIssueReferenceIdInComment(String issueReferenceId,
			String uniformPath, Map<String, List<OffsetBasedRegion>> regionsByReferenceId, Comment
					comment, List<ShallowEntity> entities, List<ShallowEntity> nonPreprocessedEntities);

	/** Creates new issueReference and add it into {@code issueReferencesById} map. */
	protected void createIssueReference(String issueReferenceId, String uniformPath, Map<String, List<OffsetBasedRegion>> regionsByReferenceId, int commentOffset) {

		// One reference per path and id: repeated mentions in other comments add regions to the
		// same object instead of creating duplicates.
		if (!issueReferencesById.containsKey(uniformPath, issueReferenceId)) {
			issueReferencesById.putValue(uniformPath, issueReferenceId,
					new IssueReference(
							new MelnevoIssue.MelnevoIssueId(connectorId, issueReferenceId),
							getIssueReferenceType(), uniformPath));
		}

		IssueReference issueReference = issueReferencesById.getValue(uniformPath, issueReferenceId);

		for (OffsetBasedRegion region : regionsByReferenceId.get(issueReferenceId)) {
			issueReference.addRegion(commentOffset, region);
		}
	}

	/** Set all values from List into the {@link IssueReferenceIndex}. */
	protected void storeIssueReferences(PairList<String, ArrayList<IssueReference>> uniformPathsWithIssueReferences)
			throws StorageException {

		Set<String> keysToRemove = new HashSet<>();

		// The values come back in the same order as the path list, and a path with no stored entry
		// gives null, which is why it is skipped below.
		List<ArrayList<IssueReference>> references =
				issueReferenceIndex.getValues(pathsInAddedOrChangedFilesWithNoReferences);

		// The lists and the entities have the same order.
		// This filtering is done because there can be issue and code references of different types.
		for (int i = 0; i < references.size(); i++) {
			if (references.get(i) != null) {
				boolean refsOfOtherTypesAbsent =
						references.get(i).stream().allMatch(this::referenceIsFromThisSynchronizer);
				// A path is removed only when every stored reference belongs to this synchronizer,
				// so entries of other types or connectors survive.
				if (refsOfOtherTypesAbsent) {
					keysToRemove.add(pathsInAddedOrChangedFilesWithNoReferences.get(i));
				} else {
					uniformPathsWithIssueReferences.add(pathsInAddedOrChangedFilesWithNoReferences.get(i),
							new ArrayList<>());
				}
			}
		}

		// Merge the new values with existing values (if they are not from this synchronizer).
		issueReferenceIndex.setOrMergeValues(uniformPathsWithIssueReferences,
				(existing, replacement) -> {
					List<IssueReference> existingIssues =
							existing.stream()
									.filter(Predicate.not(this::referenceIsFromThisSynchronizer))
									.collect(Collectors.toList());

					ArrayList<IssueReference> issueReferences = new ArrayList<>();
					issueReferences.addAll(existingIssues);
					issueReferences.addAll(replacement);

					return issueReferences;
				});

		// For new Added or Changed files without any references - remove previous values from the
		// IssueReferenceIndex, if there are no references stored for other synchronizers.
		issueReferenceIndex.removeValues(keysToRemove);
	}

	/**
	 * Returns the type of the issue reference created by the synchronizer.
	 */
	protected abstract EIssueReferenceType getIssueReferenceType();

	/** Returns true if the reference was created by this synchronizer. */
	protected boolean referenceIsFromThisSynchronizer(IssueReference reference) {
		// Both the type and the connector id must match, so two synchronizers of the same type
		// with different connectors do not remove each other's references.
		return reference.getType() == getIssueReferenceType()
				&& connectorId.equals(reference.getId().getConnectorId());
	}

	/**
	 * {@link #contentDelta} contains the uniform paths of those files that have been deleted. We use those uniform paths in {@link #issueReferenceIndex} to remove the data bucketed in those buckets.
	 */
	protected void removeValuesFromIssueReferenceIndex() throws StorageException {
		List<ArrayList<IssueReference>> issueReferences =
				issueReferenceIndex.getValues(contentDelta.getDeletedKeysAsStrings());

		PairList<String, ArrayList<IssueReference>> updatedValues = new PairList<>(issueReferences.size());
		List<String> valuesToDelete = new ArrayList<>(issueReferences.size());

		// Keys and looked-up values are paired by position, relying on getValues keeping the order
		// of the keys it is given.
		CollectionUtils.forEach(contentDelta.getDeletedKeysAsStrings(), issueReferences,
				(key, existingReferences) -> {
					if (existingReferences == null) {
						// if the file did not contain any references nothing is to do
						return;
					}
					ArrayList<IssueReference> remainingReferences = existingReferences.stream()
							.filter(Predicate.not(this::referenceIsFromThisSynchronizer))
							.collect(Collectors.toCollection(ArrayList::new));

					// An empty remainder removes the key, so no empty list is ever stored for a
					// deleted file.
					if (remainingReferences.isEmpty()) {
						valuesToDelete.add(key);
					} else {
						updatedValues.add(key, remainingReferences);
					}
				});
		issueReferenceIndex.setValues(updatedValues);
		issueReferenceIndex.removeValues(valuesToDelete);
	}

}
