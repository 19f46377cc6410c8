package com.melnevo.index.tracking.algorithm;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.algo.MaxWeightMatching;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.UnmodifiableSet;

/**
 * Base class for strategies that match two lists of tracked findings based on
 * the stored contexts of the findings.
 */
public abstract class TrackedFindingContextMatchingStrategyBase {

	/** Maximum allowed time in seconds for calculating the matching. */
	private static final int MAX_MATCHING_SECONDS = Integer
			.getInteger("com.melnevo.findings-tracking.max-match-seconds", 60);

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Calculates a matching between the two given lists of
	 * {@link TrackedFindingWithContext}s
	 */
	protected abstract PairList<TrackedFindingWithContext, TrackedFindingWithContext> performMatching(
			UnmodifiableSet<TrackedFindingWithContext> oldFindings,
			UnmodifiableSet<TrackedFindingWithContext> newFindings);

	/**
	 * Performs a max weight matching calculation with a safeguard that aborts the
	 * calculation if it exceeds a given time and then uses a greedy heuristic to
	 * find a matching instead.
	 */
	protected PairList<TrackedFindingWithContext, TrackedFindingWithContext> calculateTimeBoundedMatching(
			List<TrackedFindingWithContext> oldFindings, List<TrackedFindingWithContext> newFindings,
			MaxWeightMatching.IWeightProvider<TrackedFindingWithContext, TrackedFindingWithContext> weightProvider) {
		PairList<TrackedFindingWithContext, TrackedFindingWithContext> result = new PairList<>();
		// A single pair on each side is matched directly without asking the weight provider, so it
		// is kept even when its weight would be zero.
		if (oldFindings.size() == 1 && newFindings.size() == 1) {
			result.add(oldFindings.get(0), newFindings.get(0));
			return result;
		}
		// The deadline is absolute wall-clock time; with the default of 60 seconds it lies 60000
		// ms after the start.
		long maxTime = System.currentTimeMillis() + (1000L * MAX_MATCHING_SECONDS);
		MaxWeightMatching<TrackedFindingWithContext, TrackedFindingWithContext> matching = new MaxWeightMatching<TrackedFindingWithContext, TrackedFindingWithContext>() {
			@Override
			protected void updateProgressTick() {
				// This is checked only when the matching reports progress, so a run can overshoot
				// the deadline by the time between two ticks.
				if (System.currentTimeMillis() > maxTime) {
					throw new MatchingTimeExceededException();
				}
			}
		};
		try {
			matching.calculateMatching(oldFindings, newFindings, weightProvider, result);
		} catch (MatchingTimeExceededException e) {
			LOGGER.warn("Aborted max weight matching due to timeout for " + oldFindings.size() + " old findings and "
					+ newFindings.size() + " new findings. Falling back to greedy heuristic!");
			// Pairs written before the abort are discarded so the greedy result does not mix with
			// a partial optimal one.
			result.clear();
			// The greedy heuristic runs on the same matching instance, which already holds the
			// state from the aborted run.
			matching.greedyMatch(result);
		}
		return result;
	}

	/**
	 * The time limit for the matching has been exceeded.
	 */
	private static class MatchingTimeExceededException extends RuntimeException {

		private static final long serialVersionUID = 1L;
	}

	/**
	 * Matching calculation can create duplicate finding ids, so we need to filter
	 * those duplicated pairs to continue working with finding ids. Only the first
	 * pair for each id of the first finding is kept.
	 */
	protected static PairList<TrackedFindingWithContext, TrackedFindingWithContext> removeDuplicateIdsFromMatching(
			PairList<TrackedFindingWithContext, TrackedFindingWithContext> trackedFindings) {
		Set<String> idsInUse = new HashSet<String>();
		// HashSet.add returns false for an id already seen, so the filter keeps the first pair per
		// old finding id in list order.
		return trackedFindings.stream()
				.filter(findingsPair -> idsInUse.add(findingsPair.getFirst().getFinding().getId())).collect(PairList.toPairList());
	}
}
