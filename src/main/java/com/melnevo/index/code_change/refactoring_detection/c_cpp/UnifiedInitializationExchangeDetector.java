package com.melnevo.index.code_change.refactoring_detection.c_cpp;

import com.melnevo.index.code_change.refactoring_detection.ELocalRefactoringDetectionResult;
import com.melnevo.index.code_change.refactoring_detection.ILocalRefactoringDetector;
import com.melnevo.index.code_change.refactoring_detection.ParallelTokenListIterator;

import eu.cqse.check.framework.scanner.ETokenType;

/**
 * Detects parentheses exchanged with braces of unified initialization ({@code x(1)} vs. {@code x{1}}): an opening
 * pair is accepted, and then as many closing pairs.
 */
public class UnifiedInitializationExchangeDetector implements ILocalRefactoringDetector {

	/** The number of exchanged opening pairs whose closing pairs are still to come. */
	private int openExchanges = 0;

	@Override
	public ELocalRefactoringDetectionResult process(ParallelTokenListIterator parallelTokenListIterator) {
		ETokenType oldType = parallelTokenListIterator.getOldTokenListIterator().getCurrentToken().getType();
		ETokenType newType = parallelTokenListIterator.getNewTokenListIterator().getCurrentToken().getType();
		if (isPair(oldType, newType, ETokenType.LPAREN, ETokenType.LBRACE)) {
			// Counting the opening exchanges lets only as many closing exchanges through. A lone )
			// against } with none open gets no decision.
			openExchanges++;
			// No tokens are skipped; the pair itself is reported as a refactoring.
			return ELocalRefactoringDetectionResult.REFACTORING;
		}
		// A single counter, not a stack, so opening and closing pairs are not matched by nesting.
		if (openExchanges > 0 && isPair(oldType, newType, ETokenType.RPAREN, ETokenType.RBRACE)) {
			openExchanges--;
			return ELocalRefactoringDetectionResult.REFACTORING;
		}
		return ELocalRefactoringDetectionResult.NO_DECISION;
	}

	@Override
	public void reset() {
		// Clears the count so an exchange left open does not carry into the next use of this
		// detector.
		openExchanges = 0;
	}

	/** Returns whether the two types are the two given ones, in any order. */
	private static boolean isPair(ETokenType first, ETokenType second, ETokenType one, ETokenType other) {
		return (first == one && second == other) || (first == other && second == one);
	}
}
