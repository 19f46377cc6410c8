package com.melnevo.index.testgap;

import java.util.List;

/** The test gap state of a method: whether it changed (in the analyzed time frame) and whether it was tested. */
public enum ETestGapState {

	/** The method did not change. */
	UNCHANGED("unchanged"),

	/** The method was added or changed and was tested afterwards. */
	TESTED_CHURN("tested churn"),

	/** The method was added and was not tested afterwards. */
	UNTESTED_ADDITION("untested addition"),

	/** The method was changed and was not tested afterwards. */
	UNTESTED_CHANGE("untested change"),

	/** The method was executed (execution only, changes are not considered). */
	EXECUTED("executed"),

	/** The method was not executed (execution only, changes are not considered). */
	NOT_EXECUTED("not executed"),

	/** No state can be given (e.g. no coverage information). */
	NA("not available");

	/** The states shown in test gap tree maps. */
	public static final List<ETestGapState> TEST_GAP_TREE_MAP_STATES = List.of(UNTESTED_ADDITION, UNTESTED_CHANGE,
			TESTED_CHURN, UNCHANGED);

	/** The states shown in tree maps of executed methods. */
	public static final List<ETestGapState> EXECUTION_TREE_MAP_STATES = List.of(EXECUTED, NOT_EXECUTED);

	/** The states shown in test gap tree maps of changed methods only. */
	public static final List<ETestGapState> CHURN_TEST_GAP_TREE_MAP_STATES = List.of(UNTESTED_ADDITION,
			UNTESTED_CHANGE, TESTED_CHURN);

	/** A short description of the state. */
	private final String shortDescription;

	/**
	 * Each constant's short description is fixed where it is declared; NA uses "not available"
	 * rather than its name.
	 */
	ETestGapState(String shortDescription) {
		this.shortDescription = shortDescription;
	}

	/** Returns a short description of the state. */
	public String getShortDescription() {
		// The description is lower case and uses spaces, so it never equals name().
		return shortDescription;
	}
}
