package com.melnevo.index.admin.instance_comparison.snapshot.contributions;

import com.melnevo.index.admin.instance_comparison.comparison.InstanceComparisonDiffEntry;

import java.util.Optional;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Interface for values which can be used with the
 * {@link InstanceComparisonContributionBase#getValues()} method.
 */
public interface IInstanceComparisonValue {

	/**
	 * Computes the difference between this value and another value and returns any diff entries that
	 * should be presented to the caller. This may return an empty option in case the other value
	 * cannot be compared with this one. If the values are equal, no diff will be returned too.
	 * <p>
	 * In case the other value is null, it was not found at all in the other instance.
	 */
	Optional<InstanceComparisonDiffEntry> computeDifference(@Nullable IInstanceComparisonValue other,
			boolean selfIsLocal);
}
