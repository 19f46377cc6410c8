package com.melnevo.index.code_change;

import com.melnevo.index.testgap.ExecutedMethodIndex;
import com.melnevo.index.testgap.MethodInfo;
import com.melnevo.index.testgap.MethodInfoIndex;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Creates the method info for regions based on the new region and its predecessors.
 */
public class MethodInfoForRegionCreator {

	private static final Logger LOGGER = LogManager.getLogger();

	private final CommitDescriptor commit;

	public MethodInfoForRegionCreator(CommitDescriptor currentCommit) {
		this.commit = currentCommit;
	}

	/**
	 * Builds the method info for a new region from its matched predecessors. Each wrapper yields
	 * exactly one predecessor entry, a dummy one if it has no old region or method info, so entry
	 * positions line up with the wrapper order.
	 */
	public MethodInfo createMethodInfoForParents(MatchRegion newRegion, List<MatchedRegionWrapper> oldRegionWrappers) {
		Pair<Long, Long> timestamps = computeTimestamps(oldRegionWrappers);

		PairList<CommitDescriptor, String> predecessorCommitsWithKeys = new PairList<>();
		PairList<Integer, Long> semanticallyEquivalentPredecessorsIndicesWithLastChangeTimestamp = new PairList<>();
		Set<ExecutedMethodIndex.ExecutedMethodAccessKey> crossAnnotationKeys = new HashSet<>();
		for (MatchedRegionWrapper oldRegionWrapper : oldRegionWrappers) {
			MatchRegion matchedOldRegion = oldRegionWrapper.getOldRegion();
			MethodInfo oldMethodInfo = oldRegionWrapper.getMethodInfo();

			// Both the old region and its method info are needed to build a predecessor key; if
			// either is missing only a dummy entry is kept.
			if (matchedOldRegion == null || oldMethodInfo == null) {
				// no old method was matched, so the predecessor is tracked as a dummy
				addDummyPredecessor(predecessorCommitsWithKeys);
				continue;
			}

			CommitDescriptor oldRegionCommit = oldMethodInfo.getLastInfoUpdateCommit();
			predecessorCommitsWithKeys.add(oldRegionCommit, createPredecessorId(matchedOldRegion));

			// The recorded index is the position just added to the predecessor list, so it stays
			// valid only while entries are appended in loop order.
			if (oldRegionWrapper.isSemanticallyEquivalentToNewRegion()) {
				semanticallyEquivalentPredecessorsIndicesWithLastChangeTimestamp
						.add(predecessorCommitsWithKeys.size() - 1, oldMethodInfo.getLastChangedTimestamp());
				crossAnnotationKeys.addAll(oldMethodInfo.getCrossAnnotationKeys());
				// The old method itself becomes a cross annotation key, together with the keys it
				// already carried, so coverage of semantically equivalent predecessors carries
				// over.
				crossAnnotationKeys.add(new ExecutedMethodIndex.ExecutedMethodAccessKey(matchedOldRegion.getUniformPath(), oldMethodInfo));
			}
		}

		// Only reachable when the wrapper list is empty, because every wrapper adds an entry. The
		// method info then still gets at least one predecessor.
		if (predecessorCommitsWithKeys.isEmpty()) {
			// this should not happen
			LOGGER.error(
					"Predecessors should not be empty for " + newRegion.getQualifiedId() + " in commit " + commit.toString() +
							" . A dummy predecessor will be created.");
			addDummyPredecessor(predecessorCommitsWithKeys);
		}

		return new MethodInfo(newRegion.getSimpleName(), timestamps.getFirst(), timestamps.getSecond(),
				newRegion.getContentHash(), commit, predecessorCommitsWithKeys,
				crossAnnotationKeys, isTrivialMethod(newRegion), semanticallyEquivalentPredecessorsIndicesWithLastChangeTimestamp);
	}

	/**
	 * A region without content counts as not trivial.
	 */
	private static boolean isTrivialMethod(MatchRegion newRegion) {
		MatchRegionContent matchContent = newRegion.getContent();
		if (matchContent != null) {
			return matchContent.isTrivial();
		} else {
			return false;
		}
	}

	/**
	 * Computes the creation and last changed timestamps for the new MethodInfo. The creation timestamp is taken from
	 * the first predecessor. The last changed timestamp is the one of the first predecessor if it is semantically
	 * equivalent to the new region, otherwise it is the timestamp of the current commit. Without a predecessor method
	 * info, both timestamps are the one of the current commit.
	 */
	private Pair<Long, Long> computeTimestamps(List<MatchedRegionWrapper> oldRegionWrappers) {
		// With no predecessor, creation and last change are both the current commit's timestamp.
		if (oldRegionWrappers.isEmpty()) {
			return new Pair<>(commit.getTimestamp(), commit.getTimestamp());
		}

		MatchedRegionWrapper firstPredecessorRegion = oldRegionWrappers.get(0);
		MethodInfo oldMethodInfo = firstPredecessorRegion.getMethodInfo();
		if (oldMethodInfo == null) {
			return new Pair<>(commit.getTimestamp(), commit.getTimestamp());
		}

		// Defaults to the current commit, meaning the method counts as changed now unless the
		// first predecessor is semantically equivalent.
		long lastChangedTimestamp = commit.getTimestamp();
		if (firstPredecessorRegion.isSemanticallyEquivalentToNewRegion()) {
			lastChangedTimestamp = oldMethodInfo.getLastChangedTimestamp();
		}

		return new Pair<>(oldMethodInfo.getCreationTimestamp(), lastChangedTimestamp);
	}

	/**
	 * Creates a unique ID which identifies this predecessor clearly.
	 */
	private static String createPredecessorId(MatchRegion region) {
		return MethodInfoIndex.makeKeyFromPathAndRegion(region.getUniformPath(), region);
	}


	/**
	 * The dummy predecessor is tied to the current commit's branch.
	 */
	private void addDummyPredecessor(PairList<CommitDescriptor, String> predecessors) {
		MethodInfo.addDummyPredecessor(commit.getBranchName(), predecessors);
	}
}
