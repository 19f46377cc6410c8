/*
 * Pairs spec item references at the source head with merge base references by following method
 * history stored in the method info index, instead of comparing signatures. A source head
 * reference is tied to the method whose region has the same offsets, and that method's predecessor
 * versions are walked back through ancestor commits of the source until no version is newer than
 * the merge base. The predecessors reached last are then matched to merge base references by
 * region and method name. Matching pairs join the intersection, and a MODIFIED diff is appended
 * when a real change was seen at the source head or during the walk.
 */
package com.melnevo.index.requirements_tracing.merge_request.ambiguity_resolution;

import com.melnevo.index.requirements_tracing.merge_request.SpecItemReferenceDiff;
import com.melnevo.index.requirements_tracing.merge_request.SpecItemReferenceDiff.ESpecItemCodeReferenceChangeType;
import com.melnevo.index.requirements_tracing.model.MelnevoIssueTypeInfo;
import com.melnevo.index.testgap.AssociatedMethodInfo;
import com.melnevo.index.testgap.MethodInfoIndex;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.issue_reference.SpecItemCodeReference;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.MelnevoIssue.MelnevoIssueId;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;

public class MethodHistoryTraversalStrategy {

	private final CommitDescriptor sourceHeadCommit;
	private final CommitDescriptor mergeBaseCommit;
	/**
	 * Limits which predecessor commits the history walk follows; membership is tested with
	 * contains, so it relies on CommitDescriptor equality.
	 */
	private final Set<CommitDescriptor> ancestorsOfSource;
	private final SchemaAwareStorageSystem projectStorageSystem;
	private final Map<MelnevoIssueId, MelnevoIssueTypeInfo> specItemTypeInfoById;

	public MethodHistoryTraversalStrategy(CommitDescriptor sourceHeadCommit, CommitDescriptor mergeBaseCommit,
										  Set<CommitDescriptor> ancestorsOfSource, SchemaAwareStorageSystem projectStorageSystem,
										  Map<MelnevoIssueId, MelnevoIssueTypeInfo> specItemTypeInfoById) {
		this.sourceHeadCommit = sourceHeadCommit;
		this.mergeBaseCommit = mergeBaseCommit;
		this.ancestorsOfSource = ancestorsOfSource;
		this.projectStorageSystem = projectStorageSystem;
		this.specItemTypeInfoById = specItemTypeInfoById;
	}

	public Set<SpecItemCodeReference> getSpecItemReferenceIntersection(String uniformPath, MelnevoIssueId specItemId, Set<SpecItemCodeReference> referencesAtSourceHead, Set<SpecItemCodeReference> referencesAtMergeBase, List<SpecItemReferenceDiff> referencesInChangedCode) throws StorageException {
		Set<SpecItemCodeReference> specItemCodeReferenceIntersection = new HashSet<>();
		// The source head index is opened once here and reused for every reference.
		MethodInfoIndex methodInfoIndexForSourceHeadCommit = projectStorageSystem.openProjectIndex(MethodInfoIndex.class, IndexUtils.createReadHistoryAccessOption(sourceHeadCommit));
		for (SpecItemCodeReference reqCodeReferenceAtSourceHead : referencesAtSourceHead) {
			AssociatedMethodInfo associatedMethodInfo = getAssociatedMethodInfo(uniformPath, reqCodeReferenceAtSourceHead, methodInfoIndexForSourceHeadCommit);
			// References with no method of exactly matching region at the source head are skipped
			// and never enter the intersection.
			if (associatedMethodInfo == null) {
				continue;
			}
			// A real change at the head means the method's last change timestamp equals the source
			// head commit's timestamp exactly.
			boolean realChangeFound = associatedMethodInfo.getLastChangedTimestamp() == sourceHeadCommit.getTimestamp();
			var predecessorsWithChangeFound = findFirstAvailableVersionsAfterMergeBase(associatedMethodInfo);
			realChangeFound |= predecessorsWithChangeFound.getSecond();
			// These are the predecessors from the walk's last step, and here they are fetched
			// without the ancestor filter.
			for (var predecessor : predecessorsWithChangeFound.getFirst()) {
				Optional<AssociatedMethodInfo> predecessorMethodInfo = retrievePredecessorMethodInfo(predecessor, false);
				if (predecessorMethodInfo.isEmpty()) {
					continue;
				}
				Optional<SpecItemCodeReference> sameReferenceAtMergeBase = findTheSameReferenceInMergeBase(predecessorMethodInfo.get(), referencesAtMergeBase);
				if (sameReferenceAtMergeBase.isPresent()) {
					// One head reference can match through several predecessors; the set absorbs
					// repeats, but each match can append another diff.
					addToIntersectionAndChangedCodeReferences(specItemId, uniformPath, sameReferenceAtMergeBase.get(), reqCodeReferenceAtSourceHead, specItemCodeReferenceIntersection, referencesInChangedCode, realChangeFound);
				}
			}
		}
		return specItemCodeReferenceIntersection;
	}

	/**
	 * Both references are always added; the diff is recorded only when a real change was found,
	 * and unlike the head-side fields its test path comes from the merge base reference.
	 */
	private void addToIntersectionAndChangedCodeReferences(MelnevoIssueId specItemId, String uniformPath, SpecItemCodeReference referenceAtMergeBase, SpecItemCodeReference reqCodeReferenceAtSourceHead, Set<SpecItemCodeReference> specItemCodeReferenceIntersection, List<SpecItemReferenceDiff> referencesInChangedCode, boolean realChangeFound) {
		specItemCodeReferenceIntersection.add(referenceAtMergeBase);
		specItemCodeReferenceIntersection.add(reqCodeReferenceAtSourceHead);
		if (realChangeFound) {
			referencesInChangedCode.add(new SpecItemReferenceDiff(uniformPath, specItemId,
					reqCodeReferenceAtSourceHead.getCommentLineNumber(),
					referenceAtMergeBase.getCommentLineNumber(),
					sourceHeadCommit, mergeBaseCommit, reqCodeReferenceAtSourceHead.getReferencedShallowEntity(),
					referenceAtMergeBase.getReferencedShallowEntity(),
					referenceAtMergeBase.getTestUniformPath(),
					ESpecItemCodeReferenceChangeType.MODIFIED,
					specItemTypeInfoById.get(specItemId)
			));
		}
	}

	/**
	 * A reference must match both the predecessor version's region offsets and its method name;
	 * with several matches, the set's iteration order decides which one is returned.
	 */
	private static Optional<SpecItemCodeReference> findTheSameReferenceInMergeBase(AssociatedMethodInfo firstMethodInfoAfterMergeBase, Set<SpecItemCodeReference> referencesAtMergeBase) {
		return referencesAtMergeBase.stream()
				.filter(codeReference -> isMethodRegionTheSame(firstMethodInfoAfterMergeBase, codeReference) && isMethodNameTheSame(codeReference, firstMethodInfoAfterMergeBase.getMethodName()))
				.findFirst();
	}

	/**
	 * Matches if either the preprocessed or the non-preprocessed entity name equals the method
	 * name.
	 */
	private static boolean isMethodNameTheSame(SpecItemCodeReference codeReference, String firstMethodInfoAfterMergeBaseName) {
		var preprocessedEntityName = codeReference.getReferencedShallowEntity().getName();
		var nonPreprocessedEntityName = codeReference.getReferencedNonPreprocessedShallowEntity().getName();
		return preprocessedEntityName.equals(firstMethodInfoAfterMergeBaseName) || nonPreprocessedEntityName.equals(firstMethodInfoAfterMergeBaseName);
	}

	/**
	 * Walks the method history back from the given version until no predecessor is newer than the merge base.
	 * Returns the predecessors of the last walked step and whether a real change was seen on the way.
	 */
	private Pair<List<Pair<CommitDescriptor, String>>, Boolean> findFirstAvailableVersionsAfterMergeBase(AssociatedMethodInfo associatedMethodInfo) throws StorageException {
		List<AssociatedMethodInfo> versionsAfterMergeBase = List.of(associatedMethodInfo);
		List<AssociatedMethodInfo> nextVersionsAfterMergeBase;
		List<Pair<CommitDescriptor, String>> predecessors = new ArrayList<>();
		boolean realChangeFound = false;
		while (!versionsAfterMergeBase.isEmpty()) {
			nextVersionsAfterMergeBase = new ArrayList<>();
			// Clearing on each pass keeps only the latest level's predecessors, which is what the
			// method returns. For example, head version H with predecessor P1 updated after the
			// merge base, and P1 with predecessor P0 updated before it: pass one yields [P1] and
			// continues with P1, pass two yields [P0] and stops, so [P0] is returned.
			predecessors.clear();
			for (AssociatedMethodInfo version : versionsAfterMergeBase) {
				// A version without predecessor keys contributes nothing; if no version on a pass
				// has any, the list is empty and the walk ends with an empty result.
				if (version.getPredecessorCommitsWithKeys() == null) {
					continue;
				}
				// Predecessors whose commit AssociatedMethodInfo reports as a dummy commit are
				// excluded before any lookup.
				predecessors.addAll(version.getPredecessorCommitsWithKeys().toList().stream().filter(predecessorCommit -> !AssociatedMethodInfo.isDummyCommit(predecessorCommit.getFirst())).collect(Collectors.toList()));
			}
			for (var predecessor: predecessors) {
				// During the walk only commits in ancestorsOfSource are followed; others are
				// skipped and do not extend it.
				Optional<AssociatedMethodInfo> predecessorMethodInfo = retrievePredecessorMethodInfo(predecessor, true);
				if (predecessorMethodInfo.isEmpty()) {
					continue;
				}
				// A predecessor counts as a real change when the method's last change timestamp
				// equals that predecessor commit's timestamp.
				if (predecessorMethodInfo.get().getLastChangedTimestamp() == predecessor.getFirst().getTimestamp()) {
					realChangeFound = true;
				}
				// The comparison is strict, so a version last updated exactly at the merge base
				// timestamp is not walked further.
				if (predecessorMethodInfo.get().getLastInfoUpdateCommit().getTimestamp() > mergeBaseCommit.getTimestamp()) {
					nextVersionsAfterMergeBase.add(predecessorMethodInfo.get());
				}
			}
			versionsAfterMergeBase = nextVersionsAfterMergeBase;
		}
		return new Pair<>(predecessors, realChangeFound);
	}

	private static AssociatedMethodInfo getAssociatedMethodInfo(String uniformPath, SpecItemCodeReference specItemCodeReference, MethodInfoIndex methodInfoIndex) throws StorageException {
		AssociatedMethodInfo associatedMethodInfo = null;
		// The index is queried for the whole path on every call, and because the loop has no
		// break, the last method with a matching region wins.
		List<AssociatedMethodInfo> associatedMethodInfosAtSourceHead = methodInfoIndex.getAssociatedMethodInfosForExactPathsWithCrossAnnotationInfo(List.of(uniformPath));
		for (AssociatedMethodInfo methodInfo : associatedMethodInfosAtSourceHead) {
			if (MethodHistoryTraversalStrategy.isMethodRegionTheSame(methodInfo, specItemCodeReference)) {
				associatedMethodInfo = methodInfo;
			}
		}
		return associatedMethodInfo;
	}

	private static boolean isMethodRegionTheSame(AssociatedMethodInfo methodInfo, SpecItemCodeReference specItemCodeReference) {
		// Only start and end offsets of the preprocessed entity are compared; names play no part
		// here.
		return methodInfo.getAssociatedRegion().getStart() == specItemCodeReference.getReferencedShallowEntity().getStartOffset() &&
				methodInfo.getAssociatedRegion().getEnd() == specItemCodeReference.getReferencedShallowEntity().getEndOffset();
	}

	private Optional<AssociatedMethodInfo> retrievePredecessorMethodInfo(Pair<CommitDescriptor, String> predecessor, boolean onlyAncestorsOfSource) throws StorageException {
		// The ancestor filter applies only when requested; otherwise any predecessor commit is
		// read.
		if (onlyAncestorsOfSource && !ancestorsOfSource.contains(predecessor.getFirst())) {
			return Optional.empty();
		}

		String key = predecessor.getSecond();
		var methodInfoIndex = projectStorageSystem.openProjectIndex(MethodInfoIndex.class, IndexUtils.createReadHistoryAccessOption(predecessor.getFirst()));
		// The predecessor key is split into uniform path and region by MethodInfoIndex helpers,
		// and the lookup uses an index opened at the predecessor's commit.
		return Optional.of(methodInfoIndex.getAssociatedMethodInfoWithCrossAnnotationInfoLoaded(MethodInfoIndex.getUniformPathFromKey(key), MethodInfoIndex.getRegion(key)));
	}
}
