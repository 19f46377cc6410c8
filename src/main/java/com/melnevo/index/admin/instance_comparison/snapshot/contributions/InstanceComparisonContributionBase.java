package com.melnevo.index.admin.instance_comparison.snapshot.contributions;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.melnevo.index.admin.instance_comparison.comparison.InstanceComparisonDiffEntry;
import com.melnevo.index.admin.instance_comparison.comparison.InstanceComparisonResultBase;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.string.NumbersAwareStringComparator;

/**
 * Base class of meta-data contributions required to produce a meaningful comparison of two
 * instances. Each snapshot will be filled with contributions of this type, which map identifier
 * strings to values.
 * <p>
 * These values can then be compared with the values of the same key from another instance.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.MINIMAL_CLASS)
@ExportToTypeScript
public abstract class InstanceComparisonContributionBase implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Name of the property {@link #contributor} when serialized */
	protected static final String CONTRIBUTOR_PROPERTY = "contributor";

	/**
	 * Type-specific string to denote an missing instance for diffs.
	 */
	public static final String NOT_FOUND = "<not found>";

	/** The unique id of the contributor */
	@JsonProperty(CONTRIBUTOR_PROPERTY)
	protected final String contributor;

	/**
	 * Creates a new contribution with the special contributor id, relating to this contribution.
	 */
	protected InstanceComparisonContributionBase(String contributor) {
		this.contributor = contributor;
	}

	/**
	 * Calculates a comparison result from this contribution compared to another instance.
	 * 
	 * @param other
	 *            Another (remote) {@link InstanceComparisonContributionBase} received from the remote
	 *            instance.
	 */
	public abstract InstanceComparisonResultBase computeComparisonResult(
			InstanceComparisonContributionBase other);

	/** Returns the id of the contributor which contributed this value */
	public String getContributor() {
		return contributor;
	}

	/**
	 * Returns all values, which will be compared with values of the same key from another
	 * {@link InstanceComparisonContributionBase}.
	 */
	public abstract Map<String, ? extends IInstanceComparisonValue> getValues();

	/**
	 * Computes the differences between the values with keys present in both contributions.
	 */
	public static List<InstanceComparisonDiffEntry> computeDiffs(InstanceComparisonContributionBase local,
			InstanceComparisonContributionBase remote) {
		// Only keys present in both contributions are compared here; keys missing on one side are
		// handled by computeOnlyInOneInstance.
		Map<String, ? extends IInstanceComparisonValue> localValues = local.getValues();
		Map<String, ? extends IInstanceComparisonValue> remoteValues = remote.getValues();

		List<InstanceComparisonDiffEntry> diffs = new ArrayList<>();

		// Find common values and compare them
		List<String> diffKeys = org.solmerio.lib.commons.collections.CollectionUtils.sort(
				CollectionUtils.intersectionSet(remoteValues.keySet(), localValues.keySet()),
				NumbersAwareStringComparator.INSTANCE);
		for (String key : diffKeys) {
			IInstanceComparisonValue localValue = localValues.get(key);
			IInstanceComparisonValue remoteValue = remoteValues.get(key);
			// The local value drives the comparison, so the local side's computeDifference decides
			// how a type mismatch is treated.
			localValue.computeDifference(remoteValue, true).ifPresent(diffs::add);
		}
		return diffs;
	}

	/**
	 * Computes the values present in the instance {@code toKeep} which are missing in the
	 * {@code toSubtract} instance.
	 */
	protected static List<InstanceComparisonDiffEntry> computeOnlyInOneInstance(
			InstanceComparisonContributionBase toKeep, InstanceComparisonContributionBase toSubtract,
			boolean keepLocal) {
		Map<String, ? extends IInstanceComparisonValue> valuesToKeep = toKeep.getValues();
		Map<String, ? extends IInstanceComparisonValue> valuesToSubtract = toSubtract.getValues();

		List<String> onlyInInstanceToKeepKeys = CollectionUtils.sort(
				CollectionUtils.differenceSet(valuesToKeep.keySet(), valuesToSubtract.keySet()),
				NumbersAwareStringComparator.INSTANCE);

		List<InstanceComparisonDiffEntry> diffs = new ArrayList<>(onlyInInstanceToKeepKeys.size());
		for (String key : onlyInInstanceToKeepKeys) {
			// A null partner signals that the key is absent on the other side; keepLocal tells the
			// value whether it belongs to the local instance.
			valuesToKeep.get(key).computeDifference(null, keepLocal).ifPresent(diffs::add);
		}
		return diffs;
	}

	/**
	 * Creates a unique contribution key by which contributions can be distinguished from others.
	 */
	public String makeContributionKey() {
		// Includes the runtime class, so two contributions from the same contributor but of
		// different types get different keys.
		return contributor + "#" + getClass();
	}

}
