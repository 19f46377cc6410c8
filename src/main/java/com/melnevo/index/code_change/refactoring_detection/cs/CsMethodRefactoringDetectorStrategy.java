/*
 * Sets up the shared C-like method strategy for C#, then adds a detector that treats a change
 * involving var as a refactoring.
 */
package com.melnevo.index.code_change.refactoring_detection.cs;

import com.melnevo.index.code_change.refactoring_detection.CLikeMethodRefactoringDetectorStrategyBase;
import com.melnevo.index.code_change.refactoring_detection.RenameDetector;

import eu.cqse.check.framework.scanner.ELanguage;

/**
 * {@link IRefactoringDetectorStrategy} for C#.
 */
public class CsMethodRefactoringDetectorStrategy extends CLikeMethodRefactoringDetectorStrategyBase {

    public CsMethodRefactoringDetectorStrategy(RenameDetector renameDetector) {
        super(ELanguage.CS, renameDetector);
        // Runs after super, which must already have created the detectors list.
        detectors.add(new CsVarKeywordDetector());
    }

}
