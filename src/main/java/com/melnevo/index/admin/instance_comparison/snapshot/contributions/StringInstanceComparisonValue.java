package com.melnevo.index.admin.instance_comparison.snapshot.contributions;

import com.google.common.annotations.VisibleForTesting;
import com.melnevo.index.admin.instance_comparison.comparison.InstanceComparisonDiffEntry;
import com.melnevo.index.admin.instance_comparison.comparison.InstanceComparisonDiffEntryExamples;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.diff.LineBasedDiffer;

/**
 * <p>
 * Value of an {@link InstanceComparisonContributionBase}.
 * <p>
 * It contains identifying type, entity and entity associated information to match two instances
 * together.
 * <p>
 * Effectively this maps a key string to a value string.
 */
public class StringInstanceComparisonValue implements IInstanceComparisonValue {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Key of the value. This may consist of, information enough to match the value with one of the
	 * other instance
	 */
	private final @NonNull String key;
	/** The value string. */
	private final @NonNull String value;
	/** Object containing details of the compared value, if any. */
	private final @Nullable Map<String, @Nullable DetailedInstanceComparisonValue> detail;

	/**
	 * Creates a new comparable value with the given key/value pair
	 */
	public StringInstanceComparisonValue(@NonNull String key, @NonNull String value) {
		this(key, value, (IDetailedInstanceComparisonContribution) null);
	}

	/**
	 * Creates a new comparable value with the given key/value pair and object for the details of the
	 * compared value
	 */
	public StringInstanceComparisonValue(@NonNull String key, @NonNull String value,
			@Nullable IDetailedInstanceComparisonContribution detail) {
		// Detailed values are looked up once per key at construction, so the contribution need not
		// be kept by this value.
		this(key, value, getDetailedValues(key, detail));
	}

	private static @Nullable Map<String, @Nullable DetailedInstanceComparisonValue>  getDetailedValues(@NonNull String key,
			@Nullable IDetailedInstanceComparisonContribution detail) {
		if (detail == null) {
			return null;
		}

		return detail.getDetailedValues(key);
	}

	/**
	 * Creates a new comparable value with the given key/value pair and detailed additional data of
	 * the compared value
	 */
	public StringInstanceComparisonValue(@NonNull String key, @NonNull String value,
			@Nullable Map<String, @Nullable DetailedInstanceComparisonValue> detail) {
		CCSMAssert.isNotNull(key, () -> String.format("Expected \"%s\" to be not null", "key"));
		CCSMAssert.isNotNull(value, () -> String.format("Expected \"%s\" to be not null", "value"));
		this.key = key;
		this.value = value;
		this.detail = detail;
	}

	@Override
	public Optional<InstanceComparisonDiffEntry> computeDifference(@Nullable IInstanceComparisonValue other,
			boolean selfIsLocal) {
		// A null other means the key exists only on one side, and the missing side is shown as
		// NOT_FOUND.
		String remoteValue = InstanceComparisonContributionBase.NOT_FOUND;
		if (other instanceof StringInstanceComparisonValue otherStringValue) {
			remoteValue = otherStringValue.value;
		} else if (other != null) {
			LOGGER.warn(
					"Received unsupported other instance ({}: {}) for key {}, that cannot be compared with this instance.",
					other.getClass(), other, key);
			return Optional.empty();
		}

		String localValue = this.value;
		// Values are swapped when this object is the remote one, so the diff entry always lists
		// the local value first.
		if (!selfIsLocal) {
			String tmp = localValue;
			localValue = remoteValue;
			remoteValue = tmp;
		}
		if (other == null) {
			return Optional.of(new InstanceComparisonDiffEntry(key, localValue, remoteValue,
					computeExamples(null, selfIsLocal)));
		}

		// Equal values produce no entry, so only real differences and one-sided keys appear in the
		// result.
		if (Objects.equals(localValue, remoteValue)) {
			return Optional.empty();
		} else {
			LineBasedDiffer differ = new LineBasedDiffer(false);
			return Optional.of(new InstanceComparisonDiffEntry(key, localValue, remoteValue,
					differ.performDiff(localValue, remoteValue), computeExamples((StringInstanceComparisonValue) other, selfIsLocal)));
		}
	}

	/**
	 * Computes examples of the compared value, depending on which instance is the local one.
	 * <p>
	 * It takes two (detailed) objects of the compared values. Depending on which one is the local
	 * instance and which one is the remote instance, the local examples contain objects which are
	 * only in the local instance and not in the remote one and vice versa.
	 * 
	 * @param selfIsLocal
	 *            Parameter which determines which one of both instances is the local or remote
	 *            instance. Pass here {@code true} if {@code this} instance is the local instance.
	 */
	private InstanceComparisonDiffEntryExamples computeExamples(StringInstanceComparisonValue other,
			boolean selfIsLocal) {
		// Examples are only computed when both sides carry details; a one-sided key needs details
		// only on this side.
		if (detail == null || (other != null && other.detail == null)) {
			return InstanceComparisonDiffEntryExamples.EMPTY;
		}

		Map<String, @Nullable DetailedInstanceComparisonValue> localDetailedValues = this.detail;
		// A missing other contributes an empty map, so every detailed value of this side becomes
		// an example missing on the other side.
		Map<String, @Nullable DetailedInstanceComparisonValue> remoteDetailedValues = Optional.ofNullable(other)
				.map(it -> it.detail)
				.orElseGet(Collections::emptyMap);
		if (!selfIsLocal) {
			Map<String, DetailedInstanceComparisonValue> tmp = localDetailedValues;
			localDetailedValues = remoteDetailedValues;
			remoteDetailedValues = tmp;
		}

		return computeExamples(localDetailedValues, remoteDetailedValues);
	}

	/**
	 * Computes the examples of the entries which exist in either the local or remote instance but not
	 * in both instances.
	 * <p>
	 * It takes two maps with detailed values and checks for each key of the smaller map whether it
	 * exists in the larger one as well. Entries which exist in only one of the maps are added as
	 * examples missing in the other instance. At most 10 examples are taken from the entries which
	 * exist only in the larger map.
	 * 
	 * @param localDetailedValues
	 *            detailed values of the local instance
	 * @param remoteDetailedValues
	 *            detailed values of the remote instance
	 */
	static @NonNull InstanceComparisonDiffEntryExamples computeExamples(
			@NonNull Map<String, @Nullable DetailedInstanceComparisonValue> localDetailedValues,
			@NonNull Map<String, @Nullable DetailedInstanceComparisonValue> remoteDetailedValues) {
		InstanceComparisonDiffEntryExamples examples = new InstanceComparisonDiffEntryExamples();

		// Find the smaller and larger map. In case both have the same size,
		// treat the local values as the smaller map.
		Map<String, DetailedInstanceComparisonValue> smallerValues;
		Consumer<@Nullable DetailedInstanceComparisonValue> consumerForValuesFromSmallerMap;
		Map<String, DetailedInstanceComparisonValue> largerValues;
		Consumer<@Nullable DetailedInstanceComparisonValue> consumerForValuesFromLargerMap;
		// Iterating the smaller map keeps the lookup loop short; on equal sizes the local map
		// counts as the smaller one.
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
		// Copy larger values to avoid changes of the original map
		largerValues = new HashMap<>(largerValues);

		// Check for each entry of the smaller map whether it exists in the larger map as well.
		for (Map.Entry<String, DetailedInstanceComparisonValue> detailedValue : smallerValues.entrySet()) {
			String key = detailedValue.getKey();
			if (!largerValues.containsKey(key)) {
				// Key does not exist in larger map
				consumerForValuesFromSmallerMap.accept(detailedValue.getValue());
			}
			// Remove key to be able to check remaining keys of larger map
			largerValues.remove(key);
		}

		// Now all keys from the larger map which can be found in the smaller map have been removed.
		// All remaining keys are entries from the larger map which apparently do not exist in the smaller
		// one.
		largerValues.values()
				.stream()
				.filter(Objects::nonNull)
				.limit(10)
				.forEach(consumerForValuesFromLargerMap);

		return examples;
	}

	/**
	 * Returns the value of this instance comparison value.
	 */
	@VisibleForTesting
	public @NonNull String getValue() {
		return value;
	}
}
