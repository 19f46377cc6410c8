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
 * Class responsible for the creation of the {@link MethodInfo} needed for the {@link MatchRegion}s that have been
 * added or modified in the new commit.
 */
public class MethodInfoForRegionCreator {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * The commit for which the {@link MethodInfo}s should be created.
	 */
	private final CommitDescriptor commit;

	/** Constructor. */
	public MethodInfoForRegionCreator(CommitDescriptor currentCommit) {
		this.commit = currentCommit;
	}

	/**
	 * Creates the {@link MethodInfo} for the given new region, based on the matched predecessor regions.
	 */
	public MethodInfo createMethodInfoForParents(MatchRegion newRegion, List<MatchedRegionWrapper> oldRegionWrappers) {
		// Creation and last-change times come only from the first wrapper; later predecessors
		// never affect them.
		Pair<Long, Long> timestamps = computeTimestamps(oldRegionWrappers);

		// Pairs stay in wrapper order, so an index into this list identifies a predecessor; the
		// equivalence list below stores such indices.
		PairList<CommitDescriptor, String> predecessorCommitsWithKeys = new PairList<>();
		PairList<Integer, Long> semanticallyEquivalentPredecessorsIndicesWithLastChangeTimestamp = new PairList<>();
		Set<String> crossAnnotationKeys = new HashSet<>();

		for (MatchedRegionWrapper oldRegionWrapper : oldRegionWrappers) {
			MatchRegion matchedOldRegion = oldRegionWrapper.getOldRegion();
			MethodInfo oldMethodInfo = oldRegionWrapper.getMethodInfo();

			// A wrapper without an old region or old info still takes a slot, so the positions of
			// later predecessors keep matching the wrapper order.
			if (matchedOldRegion == null || oldMethodInfo == null) {
				addDummyPredecessor(predecessorCommitsWithKeys);
			} else {

				// Since several "old regions" might be merged into the same "new region", it is possible
				// that another old region has already added the data from the last_info_update_commit.
				// This ensures that the data from this predecessor is present in the new MethodInfo.
				CommitDescriptor oldRegionCommit = oldMethodInfo.getLastInfoUpdateCommit();
				predecessorCommitsWithKeys.add(oldRegionCommit, createPredecessorId(matchedOldRegion));

				if (oldRegionWrapper.isSemanticallyEquivalentToNewRegion()) {
					// The index is taken right after the add, so it points at the entry just added
					// for this predecessor.
					semanticallyEquivalentPredecessorsIndicesWithLastChangeTimestamp
							.add(predecessorCommitsWithKeys.size() - 1, oldMethodInfo.getLastChangedTimestamp());
					// Keys are gathered only from semantically equivalent predecessors; the set
					// drops duplicates when several old regions merge into one new region.
					crossAnnotationKeys.addAll(oldMethodInfo.getCrossAnnotationKeys());
					// Here we are copying the key of the original method into the new MethodInfo, so that a reference between the modified method and its original one can be created.
					// In case the method is being renamed in the next commit synchronization, the MethodInfo of the older commit
					// (from which this key could be copied in an eventual future MethodInfo for the new (refactored) method) will be already deleted.
					crossAnnotationKeys.add(ExecutedMethodIndex.makeMethodEntryKey(matchedOldRegion.getUniformPath(), oldMethodInfo));
				}
			}
		}

		// Reached only when the wrapper list is empty, since every wrapper adds exactly one entry
		// above.
		if (predecessorCommitsWithKeys.isEmpty()) {
			LOGGER.error("Predecessors should not be empty for " + newRegion.getQualifiedId() + " in commit "
					+ commit.toString() + " . A dummy predecessor will be created.");
			addDummyPredecessor(predecessorCommitsWithKeys);
		}

		return new MethodInfo(newRegion.getSimpleName(), timestamps.getFirst(), timestamps.getSecond(),
				newRegion.getContentHash(), commit, predecessorCommitsWithKeys, crossAnnotationKeys,
				isTrivialMethod(newRegion), semanticallyEquivalentPredecessorsIndicesWithLastChangeTimestamp);
	}

	/**
	 * A region without content counts as non-trivial.
	 */
	private static boolean isTrivialMethod(MatchRegion newRegion) {
		MatchRegionContent matchContent = newRegion.getContent();
		if (matchContent != null) {
			return matchContent.isTrivial();
		}
		return false;
	}

	/**
	 * Returns (creation, last change). With no predecessor, or no info on the first one, both are
	 * the commit time. Otherwise creation is inherited; last change is inherited only if the first
	 * predecessor is semantically equivalent, else the commit time.
	 */
	private Pair<Long, Long> computeTimestamps(List<MatchedRegionWrapper> oldRegionWrappers) {
		if (oldRegionWrappers.isEmpty()) {
			return new Pair<>(commit.getTimestamp(), commit.getTimestamp());
		} else {
			MatchedRegionWrapper firstPredecessorRegion = oldRegionWrappers.get(0);
			MethodInfo oldMethodInfo = firstPredecessorRegion.getMethodInfo();

			if (oldMethodInfo == null) {
				return new Pair<>(commit.getTimestamp(), commit.getTimestamp());
			} else {
				long lastChangedTimestamp = commit.getTimestamp();
				if (firstPredecessorRegion.isSemanticallyEquivalentToNewRegion()) {
					lastChangedTimestamp = oldMethodInfo.getLastChangedTimestamp();
				}
				return new Pair<>(oldMethodInfo.getCreationTimestamp(), lastChangedTimestamp);
			}
		}
	}

	private static String createPredecessorId(MatchRegion region) {
		return MethodInfoIndex.makeKeyFromPathAndRegion(region.getUniformPath(), region);
	}

	private void addDummyPredecessor(PairList<CommitDescriptor, String> predecessors) {
		MethodInfo.addDummyPredecessor(commit.getBranchName(), predecessors);
	}
}
