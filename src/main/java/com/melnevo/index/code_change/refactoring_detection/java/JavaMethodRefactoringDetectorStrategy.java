package com.melnevo.index.code_change.refactoring_detection.java;

import com.melnevo.index.code_change.refactoring_detection.CLikeMethodRefactoringDetectorStrategyBase;
import com.melnevo.index.code_change.refactoring_detection.RenameDetector;

import eu.cqse.check.framework.scanner.ELanguage;

/** Method refactoring detection for Java: the token by token comparison of the base, with renamings. */
public class JavaMethodRefactoringDetectorStrategy extends CLikeMethodRefactoringDetectorStrategyBase {

	/** Creates the strategy. */
	public JavaMethodRefactoringDetectorStrategy(RenameDetector renameDetector) {
		// Only the language and the rename detector go to the base; no local detectors are
		// registered here.
		super(ELanguage.JAVA, renameDetector);
	}
}
