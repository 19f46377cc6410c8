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
 * Utility class to create {@link MethodInfo}s for {@link MatchRegion}s given their {@link MatchedRegionWrapper}s.
 */
public class MethodInfoForRegionCreator {

	/**
	 * The logger instance
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * The current commit.
	 */
	private final CommitDescriptor commit;

	public MethodInfoForRegionCreator(CommitDescriptor currentCommit) {
		this.commit = currentCommit;
	}

	/**
	 * Creates a {@link MethodInfo} for regions that represent methods.
	 *
	 * @param newRegion         The new region
	 * @param oldRegionWrappers The old regions and their method infos that are predecessors.
	 *                          For instance the matched region for the <code>newRegion</code>.
	 * @return The created method info
	 */
	public MethodInfo createMethodInfoForParents(MatchRegion newRegion,
												 List<MatchedRegionWrapper> oldRegionWrappers) {

		// Timestamps come only from the first wrapper, so callers should put the primary
		// predecessor first.
		Pair<Long, Long> timestamps = computeTimestamps(oldRegionWrappers);

		PairList<CommitDescriptor, String> predecessorCommitsWithKeys = new PairList<>();
		PairList<Integer, Long> semanticallyEquivalentPredecessorsIndicesWithLastChangeTimestamp =
				new PairList<>();

		/* Collect cross-annotation keys from the semantically equivalent method infos */
		Set<String> crossAnnotationKeys = new HashSet<>();

		for (MatchedRegionWrapper oldRegionWrapper : oldRegionWrappers) {
			MatchRegion matchedOldRegion = oldRegionWrapper.getOldRegion();
			MethodInfo oldMethodInfo = oldRegionWrapper.getMethodInfo();

			// A dummy is still added for a missing region or method info, so every wrapper has one
			// predecessor entry.
			if (matchedOldRegion == null || oldMethodInfo == null) {
				addDummyPredecessor(predecessorCommitsWithKeys);
				continue;
			}

			CommitDescriptor oldRegionCommit = oldMethodInfo.getLastInfoUpdateCommit();
			predecessorCommitsWithKeys.add(oldRegionCommit, createPredecessorId(matchedOldRegion));

			if (oldRegionWrapper.isSemanticallyEquivalentToNewRegion()) {
				// The stored index points into predecessorCommitsWithKeys, which is why it is
				// taken right after the add.
				semanticallyEquivalentPredecessorsIndicesWithLastChangeTimestamp.add(
						predecessorCommitsWithKeys.size() - 1, oldMethodInfo.getLastChangedTimestamp());

				crossAnnotationKeys.addAll(oldMethodInfo.getCrossAnnotationKeys());
				// The old method's own entry key is added too, so its coverage carries over to the
				// new method.
				crossAnnotationKeys.add(ExecutedMethodIndex.makeMethodEntryKey(matchedOldRegion.getUniformPath(),
						oldMethodInfo));
			}
		}

		// This only happens when the wrapper list is empty, since each wrapper adds one entry.
		if (predecessorCommitsWithKeys.isEmpty()) {
			LOGGER.error("Predecessors should not be empty for " + newRegion.getQualifiedName() + " in commit "
					+ commit.toString() + " . A dummy predecessor will be created.");
			addDummyPredecessor(predecessorCommitsWithKeys);
		}

		MatchRegionContent matchContent = newRegion.getContent();
		boolean isTrivialMethod = false;

		if (matchContent != null) {
			isTrivialMethod = matchContent.isTrivial();
		}

		return new MethodInfo(newRegion.getSimpleName(), timestamps.getFirst(), timestamps.getSecond(),
				newRegion.getContentHash(), commit, predecessorCommitsWithKeys, crossAnnotationKeys,
				isTrivialMethod, semanticallyEquivalentPredecessorsIndicesWithLastChangeTimestamp);
	}

	/** Computes the creation and last changed timestamps from the first old region wrapper. */
	private Pair<Long, Long> computeTimestamps(List<MatchedRegionWrapper> oldRegionWrappers) {
		// A method without a predecessor info is created and changed in the current commit.
		long creationTimestamp = commit.getTimestamp();
		long lastChangedTimestamp = commit.getTimestamp();
		if (!oldRegionWrappers.isEmpty()) {
			MatchedRegionWrapper oldRegionWrapper = oldRegionWrappers.get(0);
			MethodInfo oldMethodInfo = oldRegionWrapper.getMethodInfo();
			if (oldMethodInfo != null) {
				creationTimestamp = oldMethodInfo.getCreationTimestamp();
				// Last-changed carries over only when the code is semantically equivalent;
				// otherwise the current commit counts as the change.
				if (oldRegionWrapper.isSemanticallyEquivalentToNewRegion()) {
					lastChangedTimestamp = oldMethodInfo.getLastChangedTimestamp();
				}
			}
		}
		return new Pair<>(creationTimestamp, lastChangedTimestamp);
	}

	/** Creates the entity ID of the given old method. */
	private static String createPredecessorId(MatchRegion region) {
		return MethodInfoIndex.makeKeyFromPathAndRegion(region.getUniformPath(), region);
	}

	/** Adds a dummy predecessor for the branch of {@link #commit} to the given predecessors. */
	private void addDummyPredecessor(PairList<CommitDescriptor, String> predecessors) {
		MethodInfo.addDummyPredecessor(commit.getBranchName(), predecessors);
	}

}
