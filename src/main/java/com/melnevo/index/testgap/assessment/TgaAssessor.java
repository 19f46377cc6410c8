package com.melnevo.index.testgap.assessment;

import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.index.testgap.assessment.AssessedTgaData.AssessedMethodData;
import com.melnevo.index.testgap.index.UnassessedTestGapData;
import com.melnevo.index.testgap.index.UnassessedTestGapData.UnassessedMethodData;

import java.util.ArrayList;
import java.util.List;

/**
 * Assesses methods for a test gap analysis from a baseline on: a method created after the baseline is added, one
 * changed after it is changed, all others are unchanged; a method counts as tested if it was executed (in a considered
 * partition or by cross-annotation) at or after its last change. In execution-only mode changes are disregarded and
 * only execution counts.
 */
public class TgaAssessor {

	/** The baseline timestamp. */
	private final long baselineTimestamp;

	/** Whether only execution is assessed. */
	private final boolean executionOnly;

	/** Constructor. */
	public TgaAssessor(long baselineTimestamp, boolean executionOnly) {
		this.baselineTimestamp = baselineTimestamp;
		this.executionOnly = executionOnly;
	}

	/** Assesses all methods of the data. */
	public AssessedTgaData assess(UnassessedTestGapData data) {
		List<AssessedMethodData> methods = new ArrayList<>();
		for (UnassessedMethodData method : data.getMethods()) {
			methods.add(assess(method));
		}
		return new AssessedTgaData(methods);
	}

	private AssessedMethodData assess(UnassessedMethodData method) {
		// Any recorded test time counts as executed here, whether it lies before or after a
		// change.
		boolean executed = method.isExecutedByCrossAnnotation()
				|| method.getLastTestTimestamp() != UnassessedTestGapData.UNTESTED_TIMESTAMP;
		ETgaAssessment assessment;
		ETestGapState state;
		if (executionOnly) {
			assessment = executed ? ETgaAssessment.UNCHANGED_EXECUTED : ETgaAssessment.UNCHANGED_NOT_EXECUTED;
			// In this mode the assessment is always an UNCHANGED one, and the state is set
			// directly instead of being taken from the assessment.
			state = executed ? ETestGapState.EXECUTED : ETestGapState.NOT_EXECUTED;
		} else {
			// A cross-annotated method counts as tested after its change whatever the timestamps.
			// A test at exactly the change time counts as after the change.
			boolean testedAfterChange = method.isExecutedByCrossAnnotation()
					|| (executed && method.getLastTestTimestamp() >= method.getLastChangeTimestamp());
			// Creation is checked first, so a method created and then changed after the baseline
			// is an addition. A method created exactly at the baseline is not an addition.
			if (method.getCreationTimestamp() > baselineTimestamp) {
				assessment = testedAfterChange ? ETgaAssessment.ADDED_EXECUTED : ETgaAssessment.ADDED_NOT_EXECUTED;
			} else if (method.getLastChangeTimestamp() > baselineTimestamp) {
				assessment = testedAfterChange ? ETgaAssessment.CHANGED_EXECUTED : ETgaAssessment.CHANGED_NOT_EXECUTED;
			} else {
				// For unchanged methods only execution matters, not when it happened.
				assessment = executed ? ETgaAssessment.UNCHANGED_EXECUTED : ETgaAssessment.UNCHANGED_NOT_EXECUTED;
			}
			state = assessment.testGapState;
		}
		return new AssessedMethodData(method.getLocation(), assessment, state, method.getMethodName(),
				method.getLastChangeTimestamp(), method.getLastChangedInIssueId(), method.getLastTestTimestamp());
	}
}
