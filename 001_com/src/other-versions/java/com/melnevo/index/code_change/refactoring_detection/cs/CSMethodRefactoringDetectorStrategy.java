/*
 * Binds the shared C-like method refactoring detection to the C# language, adding no detectors or
 * overrides of its own.
 */
package com.melnevo.index.code_change.refactoring_detection.cs;

import com.melnevo.index.code_change.refactoring_detection.CLikeMethodRefactoringDetectorStrategyBase;
import com.melnevo.index.code_change.refactoring_detection.RenameDetector;

import eu.cqse.check.framework.scanner.ELanguage;

/**
 * Method refactoring detector for C#.
 */
public class CSMethodRefactoringDetectorStrategy extends CLikeMethodRefactoringDetectorStrategyBase {

	/**
	 * Passes the C# language and the shared rename detector unchanged to the base constructor.
	 */
	public CSMethodRefactoringDetectorStrategy(RenameDetector renameDetector) {
		super(ELanguage.CS, renameDetector);
	}

}
