/*
 * Keeps per-method drill-down data for the test gap contribution, grouped by the display keys of
 * TestGapAnalysisComparisonContribution. Assessments passed in by the builder are flattened into
 * TgaInformation entries and appended to the list for their key. When a key is looked up, its list
 * is sorted so unchanged methods come last. It is then turned into an ordered map of detailed
 * values that all refer to the single end commit.
 */
package com.melnevo.index.admin.instance_comparison.snapshot.contributions.project.tga;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.DetailedInstanceComparisonValue;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.IDetailedInstanceComparisonContribution;
import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.index.testgap.assessment.AssessedTgaData;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * The test gap analysis related drill-down data stored as part of the {@link TestGapAnalysisComparisonContribution}.
 */
class TestGapAnalysisComparisonDetailContribution implements IDetailedInstanceComparisonContribution {

	private static final long serialVersionUID = 1L;

	/**
	 * Only UNCHANGED is ordered: it sorts after every other state, while two other states, or two
	 * unchanged entries, compare as equal, so the sort decides their relative order.
	 */
	private static final Comparator<TgaInformation> UNCHANGED_LAST = (first, second) -> {
		if (first.getTestGapState() == second.getTestGapState()) {
			return 0;
		}

		if (first.getTestGapState() == ETestGapState.UNCHANGED) {
			return 1;
		}

		if (second.getTestGapState() == ETestGapState.UNCHANGED) {
			return -1;
		}

		return 0;
	};

	private static final String END_COMMIT_PROPERTY = "endCommit";
	private static final String TGA_INFORMATION_PROPERTY = "tgaInformation";

	@JsonProperty(END_COMMIT_PROPERTY)
	private final @NonNull CommitDescriptor endCommit;

	/**
	 * Keyed by TGA_KEY or EXECUTED_METHODS_KEY; each list keeps methods in the order they were
	 * added.
	 */
	@JsonProperty(TGA_INFORMATION_PROPERTY)
	private final @NonNull Map<String, List<TgaInformation>> tgaInformation;

	/**
	 * Jackson constructor: it takes the stored map as it is, whereas the public constructor starts
	 * with an empty HashMap.
	 */
	@JsonCreator
	TestGapAnalysisComparisonDetailContribution(
			@JsonProperty(END_COMMIT_PROPERTY) @NonNull CommitDescriptor endCommit,
			@JsonProperty(TGA_INFORMATION_PROPERTY) @NonNull Map<String, List<TgaInformation>> tgaInformation) {
		CCSMAssert.isNotNull(endCommit, () -> String.format("Expected \"%s\" to be not null", "endCommit"));
		CCSMAssert.isNotNull(tgaInformation, () -> String.format("Expected \"%s\" to be not null", "tgaInformation"));

		this.endCommit = endCommit;
		this.tgaInformation = tgaInformation;
	}

	public TestGapAnalysisComparisonDetailContribution(@NonNull CommitDescriptor endCommit) {
		CCSMAssert.isNotNull(endCommit, () -> String.format("Expected \"%s\" to be not null", "endCommit"));
		this.endCommit = endCommit;
		this.tgaInformation = new HashMap<>();
	}

	@Override
	public @NonNull Map<String, @Nullable DetailedInstanceComparisonValue> getDetailedValues(String key) {
		// An unknown key yields an empty list and therefore an empty map, not null.
		return asDetailedValues(this.tgaInformation.getOrDefault(key, Collections.emptyList()));
	}

	public void addTgaAssessment(@NonNull AssessedTgaData tgaData) {
		CCSMAssert.isNotNull(tgaData, () -> String.format("Expected \"%s\" to be not null", "tgaData"));
		addAssessment(TestGapAnalysisComparisonContribution.TGA_KEY, tgaData);
	}

	public void addExecutionAssessment(@NonNull AssessedTgaData executionData) {
		CCSMAssert.isNotNull(executionData, () -> String.format("Expected \"%s\" to be not null", "executionData"));
		addAssessment(TestGapAnalysisComparisonContribution.EXECUTED_METHODS_KEY, executionData);
	}

	private void addAssessment(String key, AssessedTgaData tgaAssessment) {
		// Creates the list on first use of a key; later assessments for the same key append to it.
		List<TgaInformation> tgaPerKey = this.tgaInformation.computeIfAbsent(key, ignored -> new ArrayList<>());
		for (AssessedTgaData.AssessedMethodData method : tgaAssessment.getMethods()) {
			tgaPerKey.add(TgaInformation.of(method));
		}
	}

	private Map<String, DetailedInstanceComparisonValue> asDetailedValues(List<TgaInformation> executionInformation) {
		// LinkedHashMap keeps the sorted order, so unchanged methods stay at the end of the
		// returned map.
		Map<String, DetailedInstanceComparisonValue> result = new LinkedHashMap<>();

		for (TgaInformation information : CollectionUtils.sort(executionInformation, UNCHANGED_LAST)) {
			// Entries with the same state, path and method name share a key, so a later one
			// replaces the earlier one and only one of them is returned.
			result.put(makeComparableKey(information),
					DetailedInstanceComparisonValue.ofMethodExecution(information.getLocation(),
							information.getMethodName(), endCommit, information.getTestGapState()));
		}
		return result;
	}

	private static String makeComparableKey(TgaInformation tgaInformation) {
		// For example, an unchanged method foo in src/A.java gives "UNCHANGED-src/A.java-foo".
		return String.join("-", tgaInformation.getTestGapState().name(),
				tgaInformation.getLocation().getUniformPath(), tgaInformation.getMethodName());
	}

	/**
	 * The test gap assessment information as it is stored for drill-down purposes.
	 */
	private static class TgaInformation implements Serializable {

		private static final long serialVersionUID = 1L;
		private static final String LOCATION_PROPERTY = "location";
		private static final String METHOD_NAME_PROPERTY = "methodName";
		private static final String TEST_GAP_STATE_PROPERTY = "testGapState";

		@JsonProperty(LOCATION_PROPERTY)
		private final @NonNull MethodLocation location;

		@JsonProperty(METHOD_NAME_PROPERTY)
		private final @NonNull String methodName;

		@JsonProperty(TEST_GAP_STATE_PROPERTY)
		private final @NonNull ETestGapState testGapState;

		@JsonCreator
		TgaInformation(@JsonProperty(LOCATION_PROPERTY) @NonNull MethodLocation location,
					   @JsonProperty(METHOD_NAME_PROPERTY) @NonNull String methodName,
					   @JsonProperty(TEST_GAP_STATE_PROPERTY) @NonNull ETestGapState testGapState) {
			// The null checks also run on deserialization, so stored data missing any of the three
			// properties fails here.
			CCSMAssert.isNotNull(location, () -> String.format("Expected \"%s\" to be not null", "location"));
			CCSMAssert.isNotNull(methodName, () -> String.format("Expected \"%s\" to be not null", "methodName"));
			CCSMAssert.isNotNull(testGapState, () -> String.format("Expected \"%s\" to be not null", "testGapState"));

			this.location = location;
			this.methodName = methodName;
			this.testGapState = testGapState;
		}

		public static TgaInformation of(AssessedTgaData.@NonNull AssessedMethodData methodData) {
			CCSMAssert.isNotNull(methodData, () -> String.format("Expected \"%s\" to be not null", "methodData"));
			// Keeps only the location, method name and test gap state of the assessed method.
			return new TgaInformation(methodData.getLocation(), methodData.getMethodName(), methodData.getTestGapState());
		}

		public @NonNull MethodLocation getLocation() {
			return location;
		}

		public @NonNull String getMethodName() {
			return methodName;
		}

		public @NonNull ETestGapState getTestGapState() {
			return testGapState;
		}
	}
}
