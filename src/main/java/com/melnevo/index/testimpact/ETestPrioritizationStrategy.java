package com.melnevo.index.testimpact;

/** The strategies for ordering the tests selected by test impact analysis. */
public enum ETestPrioritizationStrategy {

	/** Tests that add the most not yet covered code per execution time come first. */
	ADDITIONAL_COVERAGE_PER_TIME,

	/** Like {@link #ADDITIONAL_COVERAGE_PER_TIME}, computed with a cheaper approximation. */
	CHEAP_ADDITIONAL_COVERAGE_PER_TIME
}
