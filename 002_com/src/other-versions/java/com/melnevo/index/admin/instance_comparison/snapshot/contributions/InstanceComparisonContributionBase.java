package com.melnevo.index.admin.instance_comparison.snapshot.contributions;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.melnevo.index.admin.instance_comparison.comparison.InstanceComparisonDiffEntry;
import com.melnevo.index.admin.instance_comparison.comparison.InstanceComparisonDiffEntryExamples;
import com.melnevo.index.admin.instance_comparison.comparison.InstanceComparisonResultBase;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.diff.LineBasedDiffer;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.string.NumbersAwareStringComparator;

/**
 * Base class for instance comparison values computed at the source instances that is then sent to a central place for
 * comparison.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.MINIMAL_CLASS)
@ExportToTypeScript
public abstract class InstanceComparisonContributionBase implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Marker string for values in an instance that are missing in the other. This is NOT part of the JSON. */
	public static final String NOT_FOUND = "<not found>";

	/**
	 * Subclasses reuse this key for their own JSON creator parameter.
	 */
	protected static final String CONTRIBUTOR_PROPERTY = "contributor";

	/**
	 * Each contribution class needs to be able to provide a human-readable description of diffs found when using this
	 * contribution.
	 */
	@JsonProperty(CONTRIBUTOR_PROPERTY)
	protected final String contributor;

	protected InstanceComparisonContributionBase(String contributor) {
		this.contributor = contributor;
	}

	/** Compute an {@link InstanceComparisonResultBase} for this and another contribution. */
	public abstract InstanceComparisonResultBase computeComparisonResult(InstanceComparisonContributionBase other);

	/** Returns a human readable string describing what was compared by this contribution. */
	public String getContributor() {
		return contributor;
	}

	/** Returns the values that this contribution compares. */
	public abstract Map<String, String> getValues();

	/**
	 * Allows to find details of a value given its key.
	 *
	 * It is expected, that the keys are a subset of the ones returned by {@link #getValues()}.
	 *
	 * The default implementation is the empty Optional.
	 */
	protected Optional<IDetailedInstanceComparisonContribution> getDetails() {
		return Optional.empty();
	}

	/**
	 * Null means this contribution offers no details at all, which is distinct from an empty map
	 * of details.
	 */
	private @Nullable Map<String, @Nullable DetailedInstanceComparisonValue> getDetails(String key) {
		return getDetails().map(detail -> detail.getDetailedValues(key)).orElse(null);
	}

	/**
	 * Compare two {@link InstanceComparisonContributionBase} regarding their values and return a diff entry for each
	 * key present in both whose values differ.
	 */
	public static List<InstanceComparisonDiffEntry> computeDiffs(InstanceComparisonContributionBase local,
			InstanceComparisonContributionBase remote) {
		Map<String, String> localValues = local.getValues();
		Map<String, String> remoteValues = remote.getValues();

		List<InstanceComparisonDiffEntry> diffs = new ArrayList<>();

		// Keys are sorted with a numbers-aware comparator so the diff order is reproducible and
		// "k2" precedes "k10".
		List<String> diffKeys = CollectionUtils.sort(
				CollectionUtils.intersectionSet(remoteValues.keySet(), localValues.keySet()),
				NumbersAwareStringComparator.INSTANCE);

		// One differ is reused for all keys; the boolean is passed as is to its constructor.
		LineBasedDiffer lineBasedDiffer = new LineBasedDiffer(false);
		for (String key : diffKeys) {
			String localValue = localValues.get(key);
			String remoteValue = remoteValues.get(key);
			// Values from getValues are assumed non-null here; a null local value throws.
			if (!localValue.equals(remoteValue)) {
				InstanceComparisonDiffEntryExamples examples =
						computeExamples(local.getDetails(key), remote.getDetails(key));
				diffs.add(new InstanceComparisonDiffEntry(key, localValue, remoteValue,
						lineBasedDiffer.performDiff(localValue, remoteValue), examples));
			}
		}

		return diffs;
	}

	/**
	 * Lists detail values present on one side only; a detail with the same key on both sides is
	 * not reported even if its value differs.
	 */
	private static @NonNull InstanceComparisonDiffEntryExamples computeExamples(
			@Nullable Map<String, @Nullable DetailedInstanceComparisonValue> localDetailedValues,
			@Nullable Map<String, @Nullable DetailedInstanceComparisonValue> remoteDetailedValues) {
		// If either side gives no details, no comparison is possible and the shared empty instance
		// is returned.
		if (localDetailedValues == null || remoteDetailedValues == null) {
			return InstanceComparisonDiffEntryExamples.EMPTY;
		}
		InstanceComparisonDiffEntryExamples examples = new InstanceComparisonDiffEntryExamples();

		Map<String, DetailedInstanceComparisonValue> smallerValues;
		Consumer<@Nullable DetailedInstanceComparisonValue> consumerForValuesFromSmallerMap;
		Map<String, DetailedInstanceComparisonValue> largerValues;
		Consumer<@Nullable DetailedInstanceComparisonValue> consumerForValuesFromLargerMap;
		// Iterating the smaller map and removing its keys from a copy of the larger one keeps the
		// work proportional to both sizes with a single pass each.
		if (localDetailedValues.size() > remoteDetailedValues.size()) {
			smallerValues = remoteDetailedValues;
			consumerForValuesFromSmallerMap = examples::addMissingLocal;
			largerValues = localDetailedValues;
			consumerForValuesFromLargerMap = examples::addMissingRemote;
		} else {
			smallerValues = localDetailedValues;
			consumerForValuesFromSmallerMap = examples::addMissingRemote;
			largerValues = remoteDetailedValues;
			consumerForValuesFromLargerMap = examples::addMissingLocal;
		}
		// Clone the map as we remove entries from it
		largerValues = new HashMap<>(largerValues);

		for (Map.Entry<String, DetailedInstanceComparisonValue> detailedValue : smallerValues.entrySet()) {
			String key = detailedValue.getKey();
			// Entries only in the smaller map are all reported, without the cap of 10 applied to
			// the larger side; a null value is passed on as is.
			if (!largerValues.containsKey(key)) {
				consumerForValuesFromSmallerMap.accept(detailedValue.getValue());
			}
			// After this loop the larger copy holds exactly the keys missing from the smaller map.
			largerValues.remove(key);
		}
		// At most 10 non-null leftovers are reported; HashMap order makes the choice of which 10
		// arbitrary.
		largerValues.values().stream().filter(Objects::nonNull).limit(10).forEach(consumerForValuesFromLargerMap);

		return examples;
	}

	/** Returns diff entries for the values only present in {@code toKeep} but not in {@code toSubtract}. */
	protected static List<InstanceComparisonDiffEntry> computeOnlyInOneInstance(
			InstanceComparisonContributionBase toKeep, InstanceComparisonContributionBase toSubtract,
			boolean keepLocal) {
		Map<String, String> valuesToKeep = toKeep.getValues();
		Map<String, String> valuesToSubtract = toSubtract.getValues();
		List<String> onlyInInstanceToKeepKeys = CollectionUtils
				.sort(CollectionUtils.differenceSet(valuesToKeep.keySet(), valuesToSubtract.keySet()),
						NumbersAwareStringComparator.INSTANCE);
		List<InstanceComparisonDiffEntry> diffs = new ArrayList<>(onlyInInstanceToKeepKeys.size());
		for (String key : onlyInInstanceToKeepKeys) {
			// Passing an empty map for the absent side makes every detail of the present side
			// count as missing there.
			if (keepLocal) {
				diffs.add(new InstanceComparisonDiffEntry(key, valuesToKeep.get(key), NOT_FOUND,
						computeExamples(toKeep.getDetails(key), Collections.emptyMap())));
			} else {
				diffs.add(new InstanceComparisonDiffEntry(key, NOT_FOUND, valuesToKeep.get(key),
						computeExamples(Collections.emptyMap(), toKeep.getDetails(key))));
			}
		}
		return diffs;
	}

	/** Create a reproducible unique identifier for contribution that is unique within one instance. */
	public String makeContributionKey() {
		// Example: contributor "Findings" in class X gives "Findings#class X"; two contributions
		// of the same class need different contributor strings to stay unique.
		return contributor + "#" + getClass();
	}
}
