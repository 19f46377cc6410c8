package com.melnevo.index.code_change.refactoring_detection;

/** The result of a {@link ILocalRefactoringDetector} for the current tokens of a token comparison. */
public enum ELocalRefactoringDetectionResult {

	/** The current tokens differ by a refactoring; the comparison goes on after both current tokens. */
	REFACTORING,

	/**
	 * The detector moved the iterators past the refactored tokens; the comparison goes on at the (new) current
	 * tokens.
	 */
	TOKENS_SKIPPED,

	/** The detector can not decide about the current tokens. */
	NO_DECISION
}
