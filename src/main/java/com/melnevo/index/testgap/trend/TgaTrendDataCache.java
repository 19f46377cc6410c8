package com.melnevo.index.testgap.trend;

import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.index.testgap.assessment.AssessedTgaData;

import java.util.Collection;
import java.util.EnumSet;
import java.util.Set;

import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.TwoDimHashMap;
import org.solmerio.lib.commons.region.OffsetBasedRegion;

/** Cache for trend data. Allows assessing all relevant commits without redundant computation. */
class TgaTrendDataCache {

	// These states are kept if a change in coverage index signals coverage, as they mean we have already covered the method fully.
	private static final EnumSet<ETestGapState> UNCHANGED_AND_TESTED_STATES =
			EnumSet.of(ETestGapState.UNCHANGED, ETestGapState.TESTED_CHURN, ETestGapState.EXECUTED);

	/** Cache for methods. Maps uniform paths and method regions to the assessed state. */
	private final TwoDimHashMap<String, OffsetBasedRegion, ETestGapState> cachedMethodStates = new TwoDimHashMap<>();

	/** Stores the number of cached methods of each state in order to invalidate files quickly. */
	private final CounterSet<ETestGapState> stateCounter = new CounterSet<>();

	/** Removes the given files from the method cache and their entries from the cached counts. */
	public void invalidateFiles(Collection<String> uniformPaths) {
		// Counts are lowered before the entries are removed, since the states are read from the
		// map that is cleared afterwards.
		for (String uniformPath : uniformPaths) {
			Collection<ETestGapState> states = cachedMethodStates.getValuesByFirstKey(uniformPath);
			if (states != null) {
				stateCounter.incAll(states, -1);
			}
		}
		// Paths not present in the cache are ignored both here and in the count step.
		uniformPaths.forEach(cachedMethodStates::remove);
	}

	/** Adds the data to the cache. Files should be invalidated before adding the data for them. */
	public void addData(AssessedTgaData data) {
		// Replacing an existing method entry moves its count from the old to the new state, so
		// counts always equal the number of cached methods per state.
		for (AssessedTgaData.AssessedMethodData method : data.getMethods()) {
			ETestGapState oldState = cachedMethodStates.getValue(method.getLocation().getUniformPath(),
					method.getLocation().getRegion());
			ETestGapState newState = method.getTestGapState();
			if (oldState != null) {
				stateCounter.inc(oldState, -1);
			}
			stateCounter.inc(newState);
			cachedMethodStates.putValue(method.getLocation().getUniformPath(), method.getLocation().getRegion(),
					newState);
		}
	}

	/** Counts the number of cached methods by their assessment state. */
	public CounterSet<ETestGapState> countStates() {
		// This is the live counter, not a copy; callers must copy the values they keep.
		return stateCounter;
	}

	/** Returns all known uniform paths in the cache. */
	public Set<String> getKnownUniformPaths() {
		return cachedMethodStates.getFirstKeys();
	}

	/** Replaces the assessed state of touched methods based on the new state. This is intended for changes to the coverage index.
	 * See {@link TouchedFilesCalculator#calculateNewlyCoveredMethodsForCommit} for details on newly covered methods. */
	public void methodsHaveBeenCovered(Collection<MethodLocation> newlyCoveredMethods, ETestGapState coveredState) {
		for (MethodLocation method : newlyCoveredMethods) {
			ETestGapState oldState = cachedMethodStates.getValue(method.getUniformPath(), method.getRegion());
			// A null old state is not in the set, so a method unknown to the cache is added as
			// covered and counted.
			if (UNCHANGED_AND_TESTED_STATES.contains(oldState)) {
				// Already tested or unchanged methods keep their state, so repeated coverage of a
				// method is not counted twice.
				continue;
			}
			if (oldState != null) {
				stateCounter.inc(oldState, -1);
			}
			cachedMethodStates.putValue(method.getUniformPath(), method.getRegion(), coveredState);
			stateCounter.inc(coveredState);

		}
	}

}
