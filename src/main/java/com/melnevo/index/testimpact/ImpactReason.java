package com.melnevo.index.testimpact;

import com.melnevo.commons.lang.ToStringHelpers;

import java.io.Serializable;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.tests.ETestExecutionResult;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Contains information about why a method is impacted in terms of test impact.
 */
public class ImpactReason implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The revision (timestamp) at which the last relevant code or test changes
	 * occurred. All other changes can be ignored.
	 */
	private final Long timestampOfLastChange;

	/** The result of the last execution of the test. */
	private final ETestExecutionResult lastTestExecutionResult;

	/**
	 * The methods that were changed with respect to test coverage. If changes for
	 * this test occurred, maps each changed method to the time at which it changed.
	 */
	private final TreeMap<MethodId, Long> changedMethods;

	/**
	 * Creates an {@link ImpactReason} for a code change.
	 *
	 * @param timestamp      the timestamp of the code change
	 * @param changedMethods the covered methods that were changed
	 */
	static ImpactReason codeChangeAt(long timestamp, Collection<MethodId> changedMethods) {
		TreeMap<MethodId, Long> methods = new TreeMap<>();
		for (MethodId changedMethod : changedMethods) {
			methods.put(changedMethod, timestamp);
		}
		// The map holds one entry per changed method, all sharing the same timestamp as the reason
		// itself.
		return new ImpactReason(timestamp, methods, null);
	}

	/**
	 * Creates an {@link ImpactReason} for a code deletion.
	 */
	static ImpactReason codeDeletionAt(long timestamp) {
		TreeMap<MethodId, Long> methods = new TreeMap<>();
		// A deletion carries an empty, non-null map, so transform still runs on it and
		// getChangedMethodLocations does not hit a null map.
		return new ImpactReason(timestamp, methods, null);
	}

	/**
	 * Creates an {@link ImpactReason} for a test result.
	 *
	 * @param executionResult the result of the last execution of the test
	 */
	static ImpactReason testResultOf(ETestExecutionResult executionResult) {
		// With no map, transform returns false right away and getChangedMethodLocations returns
		// an empty set for this reason.
		return new ImpactReason(null, null, executionResult);
	}

	/** Constructor. */
	private ImpactReason(Long timestampOfLastChange, TreeMap<MethodId, Long> changedMethods,
			ETestExecutionResult lastTestExecutionResult) {
		this.timestampOfLastChange = timestampOfLastChange;
		this.changedMethods = changedMethods;
		this.lastTestExecutionResult = lastTestExecutionResult;
	}

	/**
	 * Merges two {@link ImpactReason}s' information, keeping the latest change of
	 * code or test.
	 */
	static ImpactReason merge(ImpactReason r1, ImpactReason r2) {
		Long timestamp = r1.timestampOfLastChange;
		// A null timestamp is replaced by the other one; otherwise the larger timestamp wins, so
		// merging with a pure test-result reason keeps the change time.
		if (timestamp == null || r2.timestampOfLastChange != null && r2.timestampOfLastChange > timestamp) {
			timestamp = r2.timestampOfLastChange;
		}

		ETestExecutionResult result = r1.lastTestExecutionResult;
		// The later enum constant wins. The outcome therefore depends on the declaration order of
		// ETestExecutionResult, not on which execution came last.
		if (result == null
				|| r2.lastTestExecutionResult != null && r2.lastTestExecutionResult.ordinal() > result.ordinal()) {
			result = r2.lastTestExecutionResult;
		}

		TreeMap<MethodId, Long> changedMethods = merge(r1.changedMethods, r2.changedMethods);
		return new ImpactReason(timestamp, changedMethods, result);
	}

	/**
	 * Merges change maps. Only takes the latest reported change for a method into
	 * account.
	 */
	private static TreeMap<MethodId, Long> merge(TreeMap<MethodId, Long> changedMethods1,
			TreeMap<MethodId, Long> changedMethods2) {
		// When one side is null, the other map is returned as is, so the merged reason can share
		// its map with an input.
		if (changedMethods1 == null) {
			return changedMethods2;
		}
		if (changedMethods2 == null) {
			return changedMethods1;
		}

		// Work on a copy, as the same reason instance may be shared by several tests
		TreeMap<MethodId, Long> merged = new TreeMap<>(changedMethods1);
		// If both maps report the same method, the later timestamp is kept. For example, {m:5} and
		// {m:9} merge to {m:9}.
		changedMethods2.forEach((methodId, timestamp) -> merged.merge(methodId, timestamp, Math::max));
		return merged;
	}

	/**
	 * Applies the given mapping on the changed method ids. Returns false if no
	 * relevant changes occurred.
	 */
	public <E extends Exception> boolean transform(
			CollectionUtils.FunctionWithException<MethodId, Optional<MethodId>, E> mapping) throws E {
		// A reason created only from a test result has no methods to map.
		if (changedMethods == null) {
			return false;
		}

		Map<MethodId, Long> mappedChangedMethods = new TreeMap<>();

		boolean hadChanges = false;
		for (MethodId method : changedMethods.keySet()) {
			// An empty Optional means the method no longer exists. It is dropped and still counts
			// as a change.
			Optional<MethodId> mappedMethod = mapping.apply(method);
			if (mappedMethod.isEmpty()) {
				hadChanges = true;
				continue;
			}

			hadChanges = hadChanges || !method.equals(mappedMethod.get());
			// Two old ids that map to the same new id collapse into one entry, and the last one
			// visited sets the timestamp.
			mappedChangedMethods.put(mappedMethod.get(), changedMethods.get(method));
		}

		// The map is changed in place, so every reason holding this map instance sees the new ids.
		changedMethods.clear();
		changedMethods.putAll(mappedChangedMethods);

		return hadChanges;
	}

	/**
	 * @return true if the last test execution was a failure or error
	 */
	public boolean isFailReason() {
		// EnumSet.contains returns false for null, so a reason with no test result is neither a
		// fail nor a skip reason.
		return EnumSet.of(ETestExecutionResult.ERROR, ETestExecutionResult.FAILURE)
				.contains(lastTestExecutionResult);
	}

	/**
	 * @return true if the last test execution was ignored or skipped
	 */
	public boolean isSkipReason() {
		return EnumSet.of(ETestExecutionResult.IGNORED, ETestExecutionResult.SKIPPED)
				.contains(lastTestExecutionResult);
	}

	/**
	 * @return true if the last change with relevance to the test occurred after the
	 *         given version timestamp.
	 */
	public boolean isCodeChangeReasonAfter(long baseline) {
		// The comparison is strict: a change exactly at the baseline does not count.
		return timestampOfLastChange != null && timestampOfLastChange > baseline;
	}

	/** @return the ids of all methods changed after the given baseline timestamp. */
	public Set<MethodId> getChangedMethodLocations(long baselineTimestamp) {
		// Reasons built by testResultOf have a null map and no changed methods.
		if (changedMethods == null) {
			return new HashSet<>();
		}
		return changedMethods.entrySet().stream() //
				.filter(entry -> entry.getValue() > baselineTimestamp) //
				.map(Map.Entry::getKey) //
				.collect(Collectors.toSet());
	}

	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}
}
