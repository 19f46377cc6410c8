package com.melnevo.index.admin.instance_comparison.snapshot.contributions.project;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.IDetailedInstanceComparisonContribution;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;

/**
 * Contribution to check whether the findings introduced in projects are the
 * same. This looks at all findings, distinguishing between categories of the
 * findings (not between non-fixed and newly introduced). In addition, it takes
 * tolerations and false positive blacklisting into account.
 */
public class FindingsComparisonContribution extends ProjectComparisonContributionBase {

	/**
	 * Stored snapshots are read back, so keep property names stable.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Mapping from categories of findings to how often they occurred.
	 */
	private static final String NON_BLACKLISTED_CATEGORIES_PROPERTY = "nonBlacklistedCategories";
	/**
	 * Like {@link #nonBlacklistedCategories} but for tolerated findings.
	 */
	private static final String TOLERATED_CATEGORIES_PROPERTY = "toleratedCategories";
	/**
	 * Like {@link #nonBlacklistedCategories} but for false positive findings.
	 */
	private static final String FALSE_POSITIVE_CATEGORIES_PROPERTY = "falsePositiveCategories";
	private static final String DETAIL_PROPERTY = "detail";

	/**
	 * These counters are only null in deserialized data that lacked them; getValues would then
	 * fail.
	 */
	@JsonProperty(NON_BLACKLISTED_CATEGORIES_PROPERTY)
	private final @Nullable CounterSet<String> nonBlacklistedCategories;
	@JsonProperty(TOLERATED_CATEGORIES_PROPERTY)
	private final @Nullable CounterSet<String> toleratedCategories;
	@JsonProperty(FALSE_POSITIVE_CATEGORIES_PROPERTY)
	private final @Nullable CounterSet<String> falsePositiveCategories;
	@JsonProperty(DETAIL_PROPERTY)
	private final @Nullable FindingsComparisonDetailContribution detail;

	/** Creates an instance from deserialized values. */
	@JsonCreator
	FindingsComparisonContribution(@JsonProperty("contributor") String contributor,
								   @JsonProperty("project") String project, @JsonProperty(NON_BLACKLISTED_CATEGORIES_PROPERTY) @Nullable CounterSet<String> nonBlacklistedCategories,
								   @JsonProperty(TOLERATED_CATEGORIES_PROPERTY) @Nullable CounterSet<String> toleratedCategories,
								   @JsonProperty(FALSE_POSITIVE_CATEGORIES_PROPERTY) @Nullable CounterSet<String> falsePositiveCategories,
								   @JsonProperty(DETAIL_PROPERTY) @Nullable FindingsComparisonDetailContribution detail) {
		super(contributor, project);
		this.nonBlacklistedCategories = nonBlacklistedCategories;
		this.toleratedCategories = toleratedCategories;
		this.falsePositiveCategories = falsePositiveCategories;
		this.detail = detail;
	}

	/** Constructor. */
	public FindingsComparisonContribution(String contributor, String project,
										  boolean detailed) {
		super(contributor, project);

		nonBlacklistedCategories = new CounterSet<>();
		toleratedCategories = new CounterSet<>();
		falsePositiveCategories = new CounterSet<>();
		// Details only exist when requested; the add methods check for null before recording them.
		detail = detailed ? new FindingsComparisonDetailContribution() : null;
	}

	/** Add finding which is not blacklisted with a category. */
	public void addNonBlacklisted(String category, TrackedFinding finding) {
		incNonBlacklisted(category);

		if (detail != null) {
			detail.addNonBlacklistedFinding(category, finding);
		}
	}

	private void incNonBlacklisted(String category) {
		nonBlacklistedCategories.inc(category);
	}

	/** Add finding which is tolerated with a category. */
	public void addTolerated(String category, TrackedFinding finding) {
		incToleration(category);

		if (detail != null) {
			detail.addToleratedFinding(category, finding);
		}
	}

	private void incToleration(String category) {
		toleratedCategories.inc(category);
	}

	/** Add finding which is a false positive with a category. */
	public void addFalsePositive(String category, TrackedFinding finding) {
		incFalsePositive(category);

		if (detail != null) {
			detail.addFalsePositiveFinding(category, finding);
		}
	}

	private void incFalsePositive(String category) {
		falsePositiveCategories.inc(category);
	}

	/** Get String descriptions of categories. */
	@Override
	public Map<String, String> getValues() {
		Map<String, String> result = new HashMap<>();

		// A category counted only as tolerated or false positive still appears, with 0
		// non-blacklisted findings.
		for (String category : CollectionUtils.unionSet(nonBlacklistedCategories.getKeys(),
				toleratedCategories.getKeys(), falsePositiveCategories.getKeys())) {
			// The long form is only used when a category has blacklisted findings, e.g. "5 (2
			// tolerated, 1 false positives)"; otherwise it is just "5".
			if (toleratedCategories.contains(category) || falsePositiveCategories.contains(category)) {
				result.put(category,
						String.format("%d (%d tolerated, %d false positives)", nonBlacklistedCategories.getValue(category), toleratedCategories.getValue(category),
								falsePositiveCategories.getValue(category)));
			} else {
				result.put(category, String.valueOf(nonBlacklistedCategories.getValue(category)));
			}
		}

		return result;
	}

	/** Get details of categories. */
	@Override
	protected Optional<IDetailedInstanceComparisonContribution> getDetails() {
		return Optional.ofNullable(detail);
	}
}
