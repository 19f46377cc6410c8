package com.melnevo.index.code_change.refactoring_detection;

/**
 * Decides whether two differing tokens (the current tokens of a {@link ParallelTokenListIterator}) are the start of a
 * refactoring (e.g. an explicit type replaced by {@code var}).
 */
public interface ILocalRefactoringDetector {

	/** Decides about the current tokens; may move the iterators (see {@link ELocalRefactoringDetectionResult}). */
	ELocalRefactoringDetectionResult process(ParallelTokenListIterator parallelTokenListIterator);

	/** Resets state kept while comparing two token lists; called before each comparison. */
	default void reset() {
		// stateless by default
	}
}
