package com.melnevo.index.code_change.refactoring_detection.abap;

import com.melnevo.index.code_change.refactoring_detection.CLikeMethodRefactoringDetectorStrategyBase;
import com.melnevo.index.code_change.refactoring_detection.RenameDetector;

import eu.cqse.check.framework.scanner.ELanguage;

/**
 * Method refactoring detection for ABAP: the token by token comparison of the base (ABAP compares case-insensitively),
 * with renamings but without language specific local detectors.
 */
public class AbapMethodRefactoringDetectorStrategy extends CLikeMethodRefactoringDetectorStrategyBase {

	/** Creates the strategy. */
	public AbapMethodRefactoringDetectorStrategy(RenameDetector renameDetector) {
		// Only the language and the rename detector go to the base; this class registers no local
		// detectors of its own.
		super(ELanguage.ABAP, renameDetector);
	}
}
