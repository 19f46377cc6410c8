package com.melnevo.index.admin.instance_comparison.snapshot.contributions;

import java.io.Serializable;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A value that may be described in more detail. Multiple values may have the same key.
 *
 * For this implementation it is recommended to list all the elements that the base {@link InstanceComparisonContributionBase}
 * considers. A contribution can either decide to simply list all or some of them or "expand" some of these values by
 * finding several more detail values.
 */
public interface IDetailedInstanceComparisonContribution extends Serializable {

	/** Return all detailed values for key. The key must currently come from {@link InstanceComparisonContributionBase#getValues()}. */
	@NonNull
	Map<String, @Nullable DetailedInstanceComparisonValue> getDetailedValues(String key);

}
