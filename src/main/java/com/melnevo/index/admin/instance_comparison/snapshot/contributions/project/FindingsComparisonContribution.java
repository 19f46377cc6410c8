/*
 * Counts a project's findings per category in three counters: non-blacklisted, tolerated and false
 * positive. When detail is requested, the findings themselves are also recorded. A snapshot starts
 * empty through the public constructor and is filled with the add methods, while Jackson restores
 * filled counters through the package constructor. getValues merges the three counters into one
 * text value per category, and every value carries the same detail.
 */
package com.melnevo.index.admin.instance_comparison.snapshot.contributions.project;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.StringInstanceComparisonValue;

import java.util.HashMap;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;

/**
 * Project comparison contribution for {@link TrackedFinding}s.
 */
public class FindingsComparisonContribution extends ProjectComparisonContributionBase {

	private static final long serialVersionUID = 1L;

	/** Non-blacklisted category->num findings in the project. */
	private static final String NON_BLACKLISTED_CATEGORIES_PROPERTY = "nonBlacklistedCategories";

	/** Tolerated category->num findings in the project. */
	private static final String TOLERATED_CATEGORIES_PROPERTY = "toleratedCategories";

	/** False positive category->num findings in the project. */
	private static final String FALSE_POSITIVE_CATEGORIES_PROPERTY = "falsePositiveCategories";

	/** Detail about findings. Only filled if detailed comparison was requested. */
	private static final String DETAIL_PROPERTY = "detail";

	/**
	 * Incremented once for each call to addNonBlacklisted with that category.
	 */
	@JsonProperty(NON_BLACKLISTED_CATEGORIES_PROPERTY)
	private final CounterSet<String> nonBlacklistedCategories;

	@JsonProperty(TOLERATED_CATEGORIES_PROPERTY)
	private final CounterSet<String> toleratedCategories;

	@JsonProperty(FALSE_POSITIVE_CATEGORIES_PROPERTY)
	private final CounterSet<String> falsePositiveCategories;

	@JsonProperty(DETAIL_PROPERTY)
	private final @Nullable FindingsComparisonDetailContribution detail;

	/** Constructor. */
	@JsonCreator
	/* package */ FindingsComparisonContribution(@JsonProperty("contributor") String contributor,
			@JsonProperty(PROJECT_PROPERTY) String project,
			@JsonProperty(NON_BLACKLISTED_CATEGORIES_PROPERTY) CounterSet<String> nonBlacklistedCategories,
			@JsonProperty(TOLERATED_CATEGORIES_PROPERTY) CounterSet<String> toleratedCategories,
			@JsonProperty(FALSE_POSITIVE_CATEGORIES_PROPERTY) CounterSet<String> falsePositiveCategories,
			@JsonProperty(DETAIL_PROPERTY) @Nullable FindingsComparisonDetailContribution detail) {
		// Counters are taken as given and not copied when restoring from JSON.
		super(contributor, project);
		this.nonBlacklistedCategories = nonBlacklistedCategories;
		this.toleratedCategories = toleratedCategories;
		this.falsePositiveCategories = falsePositiveCategories;
		this.detail = detail;
	}

	/** Constructor. */
	public FindingsComparisonContribution(String contributor, String project, boolean detailed) {
		super(contributor, project);
		// Fresh counters let the add methods increment straight away.
		this.nonBlacklistedCategories = new CounterSet<>();
		this.toleratedCategories = new CounterSet<>();
		this.falsePositiveCategories = new CounterSet<>();
		// Detail exists only for detailed snapshots, which is why each add method checks it for
		// null.
		this.detail = detailed ? new FindingsComparisonDetailContribution() : null;
	}

	/**
	 * Adds a non-blacklisted finding.
	 */
	public void addNonBlacklisted(String category, TrackedFinding finding) {
		// The count is always raised, even when no detail is kept, so non-detailed snapshots still
		// compare counts.
		incNonBlacklisted(category);
		if (detail != null) {
			detail.addNonBlacklistedFinding(category, finding);
		}
	}

	/** Increments count for category. */
	private void incNonBlacklisted(String category) {
		nonBlacklistedCategories.inc(category);
	}

	/**
	 * Adds a tolerated finding.
	 */
	public void addTolerated(String category, TrackedFinding finding) {
		// Tolerated findings are counted separately from the non-blacklisted count.
		incToleration(category);
		if (detail != null) {
			detail.addToleratedFinding(category, finding);
		}
	}

	/** Increments tolerations for category. */
	private void incToleration(String category) {
		toleratedCategories.inc(category);
	}

	/**
	 * Adds a false positive finding.
	 */
	public void addFalsePositive(String category, TrackedFinding finding) {
		// False positives get their own counter, just like tolerations.
		incFalsePositive(category);
		if (detail != null) {
			detail.addFalsePositiveFinding(category, finding);
		}
	}

	/** Increments false positives for category. */
	private void incFalsePositive(String category) {
		falsePositiveCategories.inc(category);
	}

	@Override
	public Map<String, StringInstanceComparisonValue> getValues() {
		Map<String, StringInstanceComparisonValue> result = new HashMap<>();

		// The union of keys gives an entry to a category seen in any counter, including one that
		// was only ever tolerated.
		for (String category : CollectionUtils.unionSet(nonBlacklistedCategories.getKeys(),
				toleratedCategories.getKeys(), falsePositiveCategories.getKeys())) {

			// For example, 5 non-blacklisted, 2 tolerated and 1 false positive gives "5 (2
			// tolerated, 1 false positives)".
			if (toleratedCategories.contains(category) || falsePositiveCategories.contains(category)) {

				result.put(category, new StringInstanceComparisonValue(category, String
						.format("%d (%d tolerated, %d false positives)", nonBlacklistedCategories.getValue(category),
								toleratedCategories.getValue(category), falsePositiveCategories.getValue(category)),
						detail));

			} else {
				// Categories with neither tolerations nor false positives show only the
				// non-blacklisted count, such as "5".
				result.put(category, new StringInstanceComparisonValue(category,
						String.valueOf(nonBlacklistedCategories.getValue(category)), detail));
			}
		}

		return result;
	}

}
