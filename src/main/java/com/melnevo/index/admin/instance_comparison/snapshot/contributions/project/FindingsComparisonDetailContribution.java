/*
 * Collects findings per category into three buckets: not blacklisted, tolerated and false
 * positive. Each bucket maps a category to a set of slim Finding copies of TrackedFinding. Callers
 * start from the no-arg constructor and fill the buckets through the add methods, while the JSON
 * constructor rebuilds the three maps and rejects null. getDetailedValues merges all three buckets
 * for one category into one map keyed by "location|typeId|blacklistType", where the last part is
 * empty for non-blacklisted findings. Each blacklisted finding also leaves a null marker under its
 * empty-type key.
 */
package com.melnevo.index.admin.instance_comparison.snapshot.contributions.project;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.DetailedInstanceComparisonValue;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.IDetailedInstanceComparisonContribution;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.service.shared.data.EFindingBlacklistType;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/** Captures detailed information on findings. */
class FindingsComparisonDetailContribution implements IDetailedInstanceComparisonContribution {

	/**
	 * Used only to report two findings that produce the same comparison key.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	private static final long serialVersionUID = 1L;

	private static final String NON_BLACKLISTED_FINDINGS_BY_CATEGORY_PROPERTY = "nonBlacklistedFindings";

	/**
	 * Category → findings that carry no blacklist type; these produce keys ending in "|".
	 */
	@JsonProperty(NON_BLACKLISTED_FINDINGS_BY_CATEGORY_PROPERTY)
	private final @NonNull Map<String, Set<Finding>> nonBlacklistedFindingsByCategory;

	private static final String TOLERATED_FINDINGS_BY_CATEGORY_PROPERTY = "toleratedFindings";

	/**
	 * Category → findings reported with the TOLERATION blacklist type.
	 */
	@JsonProperty(TOLERATED_FINDINGS_BY_CATEGORY_PROPERTY)
	private final @NonNull Map<String, Set<Finding>> toleratedFindingsByCategory;

	private static final String FALSE_POSITIVE_FINDINGS_BY_CATEGORY_PROPERTY = "falsePositiveFindings";

	/**
	 * Category → findings reported with the FALSE_POSITIVE blacklist type.
	 */
	@JsonProperty(FALSE_POSITIVE_FINDINGS_BY_CATEGORY_PROPERTY)
	private final @NonNull Map<String, Set<Finding>> falsePositiveFindingsByCategory;

	@JsonCreator
	FindingsComparisonDetailContribution(
			@JsonProperty(NON_BLACKLISTED_FINDINGS_BY_CATEGORY_PROPERTY) @NonNull Map<String, Set<Finding>> nonBlacklistedFindingsByCategory,
			@JsonProperty(TOLERATED_FINDINGS_BY_CATEGORY_PROPERTY) @NonNull Map<String, Set<Finding>> toleratedFindingsByCategory,
			@JsonProperty(FALSE_POSITIVE_FINDINGS_BY_CATEGORY_PROPERTY) @NonNull Map<String, Set<Finding>> falsePositiveFindingsByCategory) {
		// Null maps are rejected here so that later lookups and computeIfAbsent calls can rely on
		// non-null containers.
		CCSMAssert.isNotNull(nonBlacklistedFindingsByCategory,
				() -> String.format("Expected \"%s\" to be not null", NON_BLACKLISTED_FINDINGS_BY_CATEGORY_PROPERTY));
		CCSMAssert.isNotNull(toleratedFindingsByCategory,
				() -> String.format("Expected \"%s\" to be not null", TOLERATED_FINDINGS_BY_CATEGORY_PROPERTY));
		CCSMAssert.isNotNull(falsePositiveFindingsByCategory,
				() -> String.format("Expected \"%s\" to be not null", FALSE_POSITIVE_FINDINGS_BY_CATEGORY_PROPERTY));
		this.nonBlacklistedFindingsByCategory = nonBlacklistedFindingsByCategory;
		this.toleratedFindingsByCategory = toleratedFindingsByCategory;
		this.falsePositiveFindingsByCategory = falsePositiveFindingsByCategory;
	}

	/**
	 * Starts with empty mutable maps that the add methods fill.
	 */
	public FindingsComparisonDetailContribution() {
		nonBlacklistedFindingsByCategory = new HashMap<>();
		toleratedFindingsByCategory = new HashMap<>();
		falsePositiveFindingsByCategory = new HashMap<>();
	}

	/** Adds a new finding in the form of a {@link TrackedFinding} to this contribution. */
	public void addNonBlacklistedFinding(String category, TrackedFinding finding) {
		addFinding(nonBlacklistedFindingsByCategory, category, finding);
	}

	/**
	 * Goes into the bucket that getDetailedValues tags with TOLERATION.
	 */
	public void addToleratedFinding(String category, TrackedFinding finding) {
		addFinding(toleratedFindingsByCategory, category, finding);
	}

	/**
	 * Goes into the bucket that getDetailedValues tags with FALSE_POSITIVE.
	 */
	public void addFalsePositiveFinding(String category, TrackedFinding finding) {
		addFinding(falsePositiveFindingsByCategory, category, finding);
	}

	private static void addFinding(Map<String, Set<Finding>> container, String category, TrackedFinding finding) {
		// The category's set is created on first use; adding a finding equal in id, location and
		// type id to one already stored leaves the set unchanged.
		container.computeIfAbsent(category, ignored -> new HashSet<>()).add(new Finding(finding));
	}

	@Override
	public @NonNull Map<String, DetailedInstanceComparisonValue> getDetailedValues(String category) {
		// Values may be null because blacklisted findings place null markers; the map is still
		// returned under the non-null value type.
		HashMap<String, @Nullable DetailedInstanceComparisonValue> result = new HashMap<>();

		// Each bucket writes with its own blacklist type, so a finding at "src/A.java" with type
		// "T" yields "src/A.java|T|" here and "src/A.java|T|TOLERATION" when tolerated.
		insertDetailedValues(nonBlacklistedFindingsByCategory, category, null, result);
		insertDetailedValues(toleratedFindingsByCategory, category, EFindingBlacklistType.TOLERATION, result);
		insertDetailedValues(falsePositiveFindingsByCategory, category, EFindingBlacklistType.FALSE_POSITIVE, result);

		return result;
	}

	private static void insertDetailedValues(@NonNull Map<String, Set<Finding>> container, String category,
			@Nullable EFindingBlacklistType blacklistType,
			@NonNull Map<String, @Nullable DetailedInstanceComparisonValue> target) {
		// A category absent from the bucket contributes nothing rather than failing.
		Set<@NonNull Finding> findings = container.getOrDefault(category, Collections.emptySet());
		for (Finding finding : findings) {
			insertDetailedValue(finding, blacklistType, target);
		}
	}

	private static void insertDetailedValue(@NonNull Finding finding, @Nullable EFindingBlacklistType blacklistType,
			@NonNull Map<String, @Nullable DetailedInstanceComparisonValue> target) {
		String key = toComparableKey(finding, blacklistType);
		DetailedInstanceComparisonValue value = toDetailedInstanceComparisonValue(finding, blacklistType);

		// putIfAbsent keeps the first value. Two findings in one bucket with equal location and
		// type id but different ids collide, and only a warning is logged. A null marker counts as
		// absent, so it is replaced silently without a warning.
		DetailedInstanceComparisonValue currentValueForSameKey = target.putIfAbsent(key, value);
		if (currentValueForSameKey != null) {
			LOGGER.warn("Calculated duplicate comparison key \"{}\" for different findings \"{}\" and \"{}\"", key,
					value, currentValueForSameKey);
		}

		// Only blacklisted findings leave the marker, and putIfAbsent never overwrites a real
		// value that is already stored under that key.
		if (blacklistType != null) {
			// we use null values to indicate that for this finding an entry with blacklistType=null exists.
			target.putIfAbsent(toComparableKey(finding, null), null);
		}
	}

	private static String toComparableKey(@NonNull Finding finding, @Nullable EFindingBlacklistType blacklistType) {
		// Non-blacklisted findings get an empty last part, so their keys end with the separator,
		// e.g. "src/A.java|T|".
		String blacklistTypeName = blacklistType != null ? blacklistType.name() : "";
		return String.join("|", finding.getLocation(), finding.getTypeId(), blacklistTypeName);
	}

	private static DetailedInstanceComparisonValue toDetailedInstanceComparisonValue(@NonNull Finding finding,
			@Nullable EFindingBlacklistType blacklistType) {
		// The value holds id, location and blacklist type; the type id appears only in the key.
		return DetailedInstanceComparisonValue.ofFinding(finding.getId(), finding.getLocation(), blacklistType);
	}

	/** A simplified version of {@link TrackedFinding}. */
	private static class Finding implements Serializable {

		/**
		 * Needed because Finding is stored inside this Serializable contribution.
		 */
		private static final long serialVersionUID = 1L;

		private static final String ID_PROPERTY = "id";

		@JsonProperty(ID_PROPERTY)
		private final String id;

		private static final String LOCATION_PROPERTY = "location";

		@JsonProperty(LOCATION_PROPERTY)
		private final String location;

		private static final String TYPE_ID_PROPERTY = "typeId";

		@JsonProperty(TYPE_ID_PROPERTY)
		private final String typeId;

		/** Creates the finding for the given source. */
		public Finding(TrackedFinding finding) {
			// The location is taken as the tracked finding's path string, which is what the
			// comparison keys use.
			id = finding.getId();
			location = finding.getLocationPathString();
			typeId = finding.getTypeId();
		}

		@JsonCreator
		Finding(@JsonProperty(ID_PROPERTY) String id, @JsonProperty(LOCATION_PROPERTY) String location,
				@JsonProperty(TYPE_ID_PROPERTY) String typeId) {
			this.id = id;
			this.location = location;
			this.typeId = typeId;
		}

		public String getId() {
			return id;
		}

		public String getLocation() {
			return location;
		}

		public String getTypeId() {
			return typeId;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o)
				return true;
			if (o == null || getClass() != o.getClass())
				return false;
			Finding finding = (Finding) o;
			// Equality covers all three fields, so two findings differing only in id both stay in
			// a set but share one comparison key.
			return Objects.equals(id, finding.id) && Objects.equals(location, finding.location) &&
					Objects.equals(typeId, finding.typeId);
		}

		@Override
		public int hashCode() {
			// Hashes the same three fields as equals, as HashSet storage requires.
			return Objects.hash(id, location, typeId);
		}
	}
}
