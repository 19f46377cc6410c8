package com.melnevo.index.testgap.assessment;

import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.index.testgap.assessment.AssessedTgaData.AssessedMethodData;

import org.solmerio.lib.commons.collections.CounterSet;

/** Aggregates assessed test gap data into counts and ratios. */
public class TgaAggregationUtils {

	/** Counts the methods of the assessment per test gap state. */
	public static CounterSet<ETestGapState> countStates(AssessedTgaData tgaData) {
		CounterSet<ETestGapState> counts = new CounterSet<>();
		for (AssessedMethodData method : tgaData.getMethods()) {
			// Each method is counted once, under its own state.
			counts.inc(method.getTestGapState());
		}
		return counts;
	}

	/**
	 * Calculates a ratio from the state counts. For execution data ({@code isExecutionOnly}) this is the share of
	 * executed methods among the executed and not executed ones; otherwise it is the test gap ratio, the share of
	 * untested additions and changes among all added or changed methods. Without any counted method the ratio is 0.
	 */
	public static double calculateRatio(boolean isExecutionOnly, CounterSet<ETestGapState> counts) {
		double numerator;
		double denominator;
		if (isExecutionOnly) {
			numerator = counts.getValue(ETestGapState.EXECUTED);
			// For 3 executed methods and 1 not executed method the ratio is 3 / 4 = 0.75.
			denominator = numerator + counts.getValue(ETestGapState.NOT_EXECUTED);
		} else {
			numerator = counts.getValue(ETestGapState.UNTESTED_ADDITION) + counts.getValue(ETestGapState.UNTESTED_CHANGE);
			// Unchanged methods are left out. For 2 untested additions, 1 untested change and 3
			// tested churn methods, the ratio is 3 / 6 = 0.5.
			denominator = numerator + counts.getValue(ETestGapState.TESTED_CHURN);
		}
		// Returns 0 instead of the NaN that 0 / 0 would give.
		if (denominator == 0) {
			return 0;
		}
		return numerator / denominator;
	}
}
