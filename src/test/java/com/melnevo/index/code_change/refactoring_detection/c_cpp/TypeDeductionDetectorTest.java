package com.melnevo.index.code_change.refactoring_detection.c_cpp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melnevo.index.code_change.refactoring_detection.ELocalRefactoringDetectionResult;
import com.melnevo.index.code_change.refactoring_detection.ParallelTokenListIterator;

import eu.cqse.check.framework.scanner.ELanguage;
import eu.cqse.check.framework.scanner.ScannerUtils;

import org.junit.jupiter.api.Test;

/** Detects an explicit type replaced by {@code auto}. */
class TypeDeductionDetectorTest {

	/** Other statements that only later mention the declared name are not skipped as a type. */
	@Test
	void otherStatementsAreNotSkippedAsType() {
		// The old side has no type before x, and x only appears in a later statement; pairing
		// those tokens with auto would reach into another statement, so the result must stay
		// undecided.
		ParallelTokenListIterator iterator = new ParallelTokenListIterator(
				ScannerUtils.getTokens("reset(); use(x);", ELanguage.CPP, "a.cpp"),
				ScannerUtils.getTokens("auto x = 1;", ELanguage.CPP, "a.cpp"));
		assertEquals(ELocalRefactoringDetectionResult.NO_DECISION, new TypeDeductionDetector().process(iterator));
	}
}
