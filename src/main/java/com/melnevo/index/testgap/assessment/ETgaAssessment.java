package com.melnevo.index.testgap.assessment;

import com.melnevo.index.testgap.ETestGapState;

/** The assessment of a method in a test gap analysis: how it changed and whether it was executed. */
public enum ETgaAssessment {

	/** Added and executed afterwards. */
	ADDED_EXECUTED(ETestGapState.TESTED_CHURN),

	/** Added and not executed afterwards. */
	ADDED_NOT_EXECUTED(ETestGapState.UNTESTED_ADDITION),

	/** Changed and executed afterwards. */
	CHANGED_EXECUTED(ETestGapState.TESTED_CHURN),

	/** Changed and not executed afterwards. */
	CHANGED_NOT_EXECUTED(ETestGapState.UNTESTED_CHANGE),

	/** Unchanged and executed. */
	UNCHANGED_EXECUTED(ETestGapState.UNCHANGED),

	/** Unchanged and not executed. */
	UNCHANGED_NOT_EXECUTED(ETestGapState.UNCHANGED);

	/** The test gap state of methods with this assessment. */
	public final ETestGapState testGapState;

	/**
	 * Both unchanged assessments map to UNCHANGED, so the state does not record whether the method
	 * ran. The execution-only states EXECUTED and NOT_EXECUTED come from no constant here.
	 */
	ETgaAssessment(ETestGapState testGapState) {
		this.testGapState = testGapState;
	}
}
