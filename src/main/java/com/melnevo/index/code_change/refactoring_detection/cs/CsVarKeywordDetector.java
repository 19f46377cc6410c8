package com.melnevo.index.code_change.refactoring_detection.cs;

import com.melnevo.index.code_change.refactoring_detection.ELocalRefactoringDetectionResult;
import com.melnevo.index.code_change.refactoring_detection.ILocalRefactoringDetector;
import com.melnevo.index.code_change.refactoring_detection.ParallelTokenListIterator;

import eu.cqse.check.framework.scanner.ETokenType;

/**
 * Detects when `var` is used in C#.
 */
public class CsVarKeywordDetector implements ILocalRefactoringDetector {

    @Override
    public ELocalRefactoringDetectionResult process(ParallelTokenListIterator parallelTokenListIterator) {
        // if either current token is "var", explicit typing was replaced with var or vice versa,
        // which is treated as a refactoring
        ETokenType newTokenType = parallelTokenListIterator.getNewTokenListIterator().getCurrentToken().getType();
        // Reads only the current token of each side, so a var on either the old or the new side is
        // enough to decide.
        ETokenType oldTokenType = parallelTokenListIterator.getOldTokenListIterator().getCurrentToken().getType();
        // A switch between var and an explicit type in either direction counts as a refactoring,
        // not a change in behaviour.
        if (newTokenType == ETokenType.VAR || oldTokenType == ETokenType.VAR) {
            return ELocalRefactoringDetectionResult.REFACTORING;
        } else {
            // Other tokens are left undecided, so the remaining detectors can still judge them.
            return ELocalRefactoringDetectionResult.NO_DECISION;
        }
    }
}
