/*
 * Pairs each spec item reference at the source head with merge base references of the same
 * signature, and gathers both sides of every matching pair into one result set. For each pair it
 * runs a token-level diff between the file's merge base and source head token elements. The diff
 * covers the source head entity's text region, and a detected change appends a MODIFIED diff to a
 * list the caller owns. The token maps, commits and type info are set once in the constructor and
 * only read afterwards.
 */
package com.melnevo.index.requirements_tracing.merge_request.ambiguity_resolution;

import com.melnevo.index.requirements_tracing.merge_request.MergeRequestImpactedSpecItemsCalculatorUtils;
import com.melnevo.index.requirements_tracing.merge_request.SpecItemReferenceDiff;
import com.melnevo.index.requirements_tracing.merge_request.SpecItemReferenceDiff.ESpecItemCodeReferenceChangeType;
import com.melnevo.index.requirements_tracing.model.MelnevoIssueTypeInfo;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.issue_reference.SpecItemCodeReference;
import org.solmerio.engine.index.resource.utils.DiffUtils;
import org.solmerio.engine.index.resource.utils.DiffUtils.DiffComputationException;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.MelnevoIssue.MelnevoIssueId;
import org.solmerio.engine.index.shared.TokenElementInfo;

public class EntitySignatureComparingStrategy {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Keyed by uniform path; the entry for the path under examination is handed to DiffUtils as
	 * the old or new side of the region diff.
	 */
	private final Map<String, TokenElementInfo> tokenElementsByUniformPathAtMergeBase;
	private final Map<String, TokenElementInfo> tokenElementsByUniformPathAtSourceHead;

	private final CommitDescriptor sourceHeadCommit;
	private final CommitDescriptor mergeBaseCommit;
	private final Map<MelnevoIssueId, MelnevoIssueTypeInfo> specItemTypeInfoById;

	public EntitySignatureComparingStrategy(Map<String, TokenElementInfo> tokenElementsByUniformPathAtMergeBase,
											Map<String, TokenElementInfo> tokenElementsByUniformPathAtSourceHead,
											CommitDescriptor sourceHeadCommit, CommitDescriptor mergeBaseCommit,
											Map<MelnevoIssueId, MelnevoIssueTypeInfo> specItemTypeInfoById) {
		this.tokenElementsByUniformPathAtMergeBase = tokenElementsByUniformPathAtMergeBase;
		this.tokenElementsByUniformPathAtSourceHead = tokenElementsByUniformPathAtSourceHead;

		this.sourceHeadCommit = sourceHeadCommit;
		this.mergeBaseCommit = mergeBaseCommit;
		this.specItemTypeInfoById = specItemTypeInfoById;
	}

	/**
	 * Returns every reference, from either commit, that has a signature-equal partner on the other
	 * side; if either input set is null it returns an empty set and leaves the changed-code list
	 * untouched.
	 */
	public Set<SpecItemCodeReference> getSpecItemReferenceIntersection(String uniformPath, MelnevoIssueId specItemId, Set<SpecItemCodeReference> referencesAtSourceHead, Set<SpecItemCodeReference> referencesAtMergeBase, List<SpecItemReferenceDiff> referencesInChangedCode) {
		Set<SpecItemCodeReference> specItemCodeReferenceIntersection = new HashSet<>();
		if (referencesAtSourceHead == null || referencesAtMergeBase == null) {
			return specItemCodeReferenceIntersection;
		}

		// Every source head reference is compared with every merge base reference, so 2 head and 3
		// base references give 6 comparisons. A head reference equal to two base references, with
		// changed code, appends two diffs.
		for (SpecItemCodeReference reqCodeReferenceAtSourceHead : referencesAtSourceHead) {
			for (SpecItemCodeReference reqCodeReferenceAtMergeBase : referencesAtMergeBase) {
				if (!MergeRequestImpactedSpecItemsCalculatorUtils.isSignatureEqual(reqCodeReferenceAtSourceHead, reqCodeReferenceAtMergeBase)) {
					continue;
				}
				// Both sides go into the same set, so the result mixes merge base and source head
				// references.
				specItemCodeReferenceIntersection.add(reqCodeReferenceAtMergeBase);
				specItemCodeReferenceIntersection.add(reqCodeReferenceAtSourceHead);

				// Only the source head entity's region is diffed; the merge base reference
				// supplies just its line number and entity for the diff record.
				if (determineIfReferenceIsChangedInSourceHead(uniformPath, reqCodeReferenceAtSourceHead)) {
					// The test path comes from the source head reference, and the type info is
					// whatever the map holds for the id, which is null when the id is absent.
					referencesInChangedCode.add(new SpecItemReferenceDiff(uniformPath, specItemId,
							reqCodeReferenceAtSourceHead.getCommentLineNumber(),
							reqCodeReferenceAtMergeBase.getCommentLineNumber(),
							sourceHeadCommit, mergeBaseCommit, reqCodeReferenceAtSourceHead.getReferencedShallowEntity(),
							reqCodeReferenceAtMergeBase.getReferencedShallowEntity(),
							reqCodeReferenceAtSourceHead.getTestUniformPath(),
							ESpecItemCodeReferenceChangeType.MODIFIED,
							specItemTypeInfoById.get(specItemId)
					));
				}
			}
		}
		return specItemCodeReferenceIntersection;
	}

	private boolean determineIfReferenceIsChangedInSourceHead(String uniformPath, SpecItemCodeReference reqCodeReferenceAtSourceHead) {
		// The region uses the non-preprocessed entity's offsets and lines, while the recorded diff
		// carries the preprocessed shallow entities.
		var specItemCodeEntityAtSourceHead = reqCodeReferenceAtSourceHead.getReferencedNonPreprocessedShallowEntity();
		TokenElementInfo oldElement = tokenElementsByUniformPathAtMergeBase.get(uniformPath);
		TokenElementInfo newElement = tokenElementsByUniformPathAtSourceHead.get(uniformPath);
		try {
			return DiffUtils.isChanged(new TextRegionLocation(uniformPath, specItemCodeEntityAtSourceHead.getStartOffset(), specItemCodeEntityAtSourceHead.getEndOffset(), specItemCodeEntityAtSourceHead.getStartLine(), specItemCodeEntityAtSourceHead.getEndLine()), oldElement, newElement);
		} catch (DiffComputationException e) {
			// A failed diff is logged and counted as unchanged, so the pair stays in the
			// intersection but no diff is appended.
			LOGGER.error("Unable to determine if spec item reference entity changed: " + e.getMessage(), e);
			return false;
		}
	}
}
