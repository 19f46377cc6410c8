/*
 * Holds the stored test gap result for one project in an instance comparison: counts of test gap
 * states from the 30-day assessment, the percentage of executed methods, the trend and optional
 * detail data. The nested Builder accumulates counts from assessments and checks that each
 * assessment holds only the states allowed for it. It forwards the method data to the detail
 * contribution when one exists and, in build, turns the execution counts into a rounded
 * percentage. getValues renders the stored values as three display entries, keyed by constants
 * that the detail contribution also uses for its drill-down lookups.
 */
package com.melnevo.index.admin.instance_comparison.snapshot.contributions.project.tga;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.IInstanceComparisonValue;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.StringInstanceComparisonValue;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.project.ProjectComparisonContributionBase;
import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.index.testgap.assessment.AssessedTgaData;
import com.melnevo.index.testgap.assessment.TgaAggregationUtils;

import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import org.apache.commons.math.util.MathUtils;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CounterSet;

/** The contribution data to display in an instance comparison with test gaps information. */
public class TestGapAnalysisComparisonContribution extends ProjectComparisonContributionBase {

	private static final long serialVersionUID = 1L;

	/** The test gap states expected in the 30-day TGA that is displayed in the instance comparison. */
	final static List<ETestGapState> EXPECTED_TEST_GAP_COUNT_STATES = ETestGapState.TEST_GAP_TREE_MAP_STATES;
	private static final String TEST_GAP_COUNT_PROPERTY = "testGapCount";
	private static final String TOTAL_METHOD_EXECUTION_PROPERTY = "totalMethodExecution";
	private static final String DETAIL_PROPERTY = "detail";
	private static final String TEST_GAP_TREND_PROPERTY = "testGapTrend";

	/**
	 * These keys name the display entries in getValues and also index the drill-down lists in
	 * TestGapAnalysisComparisonDetailContribution, so changing one changes how stored detail data
	 * is found.
	 */
	final static String TGA_KEY = "30 days TGA";
	final static String TGA_TREND_KEY = "Biggest deviation in 30 day TGA trend";
	final static String EXECUTED_METHODS_KEY = "Executed methods";

	@JsonProperty(TEST_GAP_COUNT_PROPERTY)
	private final CounterSet<ETestGapState> testGapCount;

	@JsonProperty(TOTAL_METHOD_EXECUTION_PROPERTY)
	private final double totalMethodExecutionPercentage;

	@JsonProperty(TEST_GAP_TREND_PROPERTY)
	private final TgaTrend testGapTrend;

	/**
	 * Null when the contribution was built without detail; it is then passed on as null to the
	 * string values created in getValues.
	 */
	@JsonProperty(DETAIL_PROPERTY)
	@Nullable
	private final TestGapAnalysisComparisonDetailContribution detailContribution;

	/**
	 * Jackson uses this constructor when reading a stored contribution, so its property names must
	 * match the field annotations for written data to be read back.
	 */
	@JsonCreator
	TestGapAnalysisComparisonContribution(@JsonProperty("contributor") String contributor,
										  @JsonProperty("project") String project,
										  @JsonProperty(TEST_GAP_COUNT_PROPERTY) CounterSet<ETestGapState> testGapCount,
										  @JsonProperty(TOTAL_METHOD_EXECUTION_PROPERTY) double totalMethodExecutionPercentage,
										  @JsonProperty(TEST_GAP_TREND_PROPERTY) TgaTrend testGapTrend,
										  @JsonProperty(DETAIL_PROPERTY) @Nullable TestGapAnalysisComparisonDetailContribution detailContribution) {
		super(contributor, project);
		this.testGapCount = testGapCount;
		this.totalMethodExecutionPercentage = totalMethodExecutionPercentage;
		this.testGapTrend = testGapTrend;
		this.detailContribution = detailContribution;
	}

	@Override
	public Map<String, ? extends IInstanceComparisonValue> getValues() {
		// Map.ofEntries rejects duplicate keys, which holds here because the three key constants
		// differ; the resulting map is unmodifiable.
		return Map.ofEntries(getTestGapCountEntry(), getMethodExecutionPercentageEntry(), getTestGapTrendEntry());
	}

	private Map.Entry<String, StringInstanceComparisonValue> getTestGapCountEntry() {
		StringJoiner valueBuilder = new StringJoiner(", ");
		// Iterates the expected states in list order, so each of them gets one part in the text:
		// its count followed by its lower-cased short description, with the parts joined by
		// commas.
		for (ETestGapState testGapState : EXPECTED_TEST_GAP_COUNT_STATES) {
			valueBuilder.add(String.format("%d %s", testGapCount.getValue(testGapState), getTestGapStateDescription(testGapState)));
		}

		return Map.entry(TGA_KEY,
				new StringInstanceComparisonValue(TGA_KEY, valueBuilder.toString(), detailContribution));
	}

	private Map.Entry<String, StringInstanceComparisonValue> getMethodExecutionPercentageEntry() {
		// Locale.ENGLISH keeps the decimal point independent of the server locale, so a stored
		// 12.3 is shown as "12.3%".
		return Map.entry(EXECUTED_METHODS_KEY, new StringInstanceComparisonValue(EXECUTED_METHODS_KEY,
				String.format(Locale.ENGLISH, "%.1f%%", totalMethodExecutionPercentage), detailContribution));
	}

	private Map.Entry<String, TgaTrendInstanceComparisonValue> getTestGapTrendEntry() {
		return Map.entry(TGA_TREND_KEY, new TgaTrendInstanceComparisonValue(testGapTrend));
	}

	static String getTestGapStateDescription(ETestGapState testGapState) {
		// Lower-casing with Locale.ENGLISH avoids locale-specific case mappings changing the
		// description text.
		return testGapState.getShortDescription().toLowerCase(Locale.ENGLISH);
	}

	public static Builder builder(boolean detailed, CommitDescriptor endCommit) {
		return new Builder(detailed, endCommit);
	}

	public static class Builder {

		private final CounterSet<ETestGapState> testGapCount;
		private final CounterSet<ETestGapState> methodExecutionCount;
		private TgaTrend tgaTrend;
		private final @Nullable
		TestGapAnalysisComparisonDetailContribution detailContribution;

		/**
		 * Both counters cover the whole ETestGapState enum. With detail requested the end commit
		 * must be non-null because every detailed value refers to it; without detail the end
		 * commit is ignored.
		 */
		private Builder(boolean detailed, CommitDescriptor endCommit) {
			this.testGapCount = CounterSet.forEnum(ETestGapState.class);
			this.methodExecutionCount = CounterSet.forEnum(ETestGapState.class);

			if (detailed) {
				CCSMAssert.isNotNull(endCommit, () -> String.format("Expected \"%s\" to be not null", "endCommit"));
				this.detailContribution = new TestGapAnalysisComparisonDetailContribution(endCommit);
			} else {
				detailContribution = null;
			}
		}

		/**
		 * Adds an assessment with the expected tga states
		 */
		public Builder addTgaAssessment(@NonNull AssessedTgaData tgaData) {
			CCSMAssert.isNotNull(tgaData, () -> String.format("Expected \"%s\" to be not null", "tgaData"));
			// The check runs before counting, so an assessment with an unexpected state fails the
			// assertion and leaves both the counts and the detail data unchanged.
			assertOnlyExpectedStates(tgaData, EXPECTED_TEST_GAP_COUNT_STATES);
			// Counts are added rather than replaced, so calling this more than once sums the
			// assessments.
			testGapCount.add(TgaAggregationUtils.countStates(tgaData));

			if (detailContribution != null) {
				detailContribution.addTgaAssessment(tgaData);
			}
			return this;
		}

		/**
		 * Adds an assessment of executed and not executed methods
		 */
		public Builder addExecutionAssessment(@NonNull AssessedTgaData executionData) {
			CCSMAssert.isNotNull(executionData, () -> String.format("Expected \"%s\" to be not null", "executionData"));
			// Only executed and not executed states are allowed here, because build computes the
			// percentage from these two counts.
			assertOnlyExpectedStates(executionData, List.of(ETestGapState.EXECUTED, ETestGapState.NOT_EXECUTED));
			methodExecutionCount.add(TgaAggregationUtils.countStates(executionData));

			if (detailContribution != null) {
				detailContribution.addExecutionAssessment(executionData);
			}
			return this;
		}

		/**
		 * Sets the TGA trend
		 */
		public Builder setTgaTrend(@NonNull TgaTrend tgaTrend) {
			CCSMAssert.isNotNull(tgaTrend, () -> String.format("Expected \"%s\" to be not null", "tgaTrend"));
			// Unlike the counts, this replaces any earlier trend; if it is never called, build
			// passes a null trend.
			this.tgaTrend = tgaTrend;
			return this;
		}

		public TestGapAnalysisComparisonContribution build(@NonNull String contributor, @NonNull String project) {
			// The counts are copied into a new counter so that later additions on the builder do
			// not change a contribution that has already been built.
			CounterSet<ETestGapState> testGapCountCopy = CounterSet.forEnum(ETestGapState.class);
			testGapCountCopy.add(this.testGapCount);

			return new TestGapAnalysisComparisonContribution(contributor, project, testGapCountCopy,
					computeMethodExecutionPercentage(methodExecutionCount), tgaTrend, detailContribution);
		}

		private static double computeMethodExecutionPercentage(CounterSet<ETestGapState> methodExecutionCount) {
			double methodExecutionRatio = TgaAggregationUtils.calculateRatio(true, methodExecutionCount);
			// The ratio is scaled to a percentage and rounded to one decimal: a ratio of 0.12345
			// becomes 12.345 and then 12.3.
			return MathUtils.round(methodExecutionRatio * 100, 1);
		}
	}

	private static void assertOnlyExpectedStates(AssessedTgaData tgaData, Collection<ETestGapState> expectedStates) {
		// Collects the distinct states of all methods into an EnumSet; an assessment without
		// methods yields an empty set, which always passes the check.
		EnumSet<ETestGapState> actualStates = tgaData.getMethods().stream().map(AssessedTgaData.AssessedMethodData::getTestGapState)
				.collect(Collectors.toCollection(() -> EnumSet.noneOf(ETestGapState.class)));
		assertOnlyExpectedStates(actualStates, expectedStates);
	}

	static void assertOnlyExpectedStates(Collection<ETestGapState> actualStates, Collection<ETestGapState> expectedStates) {
		// containsAll lets the assessment lack some expected states but not contain any others;
		// the message lists both sets.
		CCSMAssert.isTrue(expectedStates.containsAll(actualStates), () -> String.format(
				"Expected tga states to only contain %s, but was: %s", expectedStates, actualStates));
	}
}
