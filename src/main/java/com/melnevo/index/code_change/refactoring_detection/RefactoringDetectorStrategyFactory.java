/*
 * Picks the refactoring detector strategy for a scanner language. ABAP, C#, Java and C++ each get
 * their own method-level strategy, built around the caller's rename detector. Every other language
 * falls back to a comment-filtering strategy. The result is typed only by some MatchRegion
 * subtype, so callers cannot rely on a specific region class.
 */
package com.melnevo.index.code_change.refactoring_detection;

import com.melnevo.index.code_change.MatchRegion;
import com.melnevo.index.code_change.refactoring_detection.abap.AbapMethodRefactoringDetectorStrategy;
import com.melnevo.index.code_change.refactoring_detection.c_cpp.CppMethodRefactoringDetectorStrategy;
import com.melnevo.index.code_change.refactoring_detection.cs.CsMethodRefactoringDetectorStrategy;
import com.melnevo.index.code_change.refactoring_detection.java.JavaMethodRefactoringDetectorStrategy;
import com.melnevo.index.code_change.refactoring_detection.other.CommentFilteringOnlyRefectoringDetector;

import eu.cqse.check.framework.scanner.ELanguage;

/**
 * Provides appropriate IRefactoringDetectorStrategy instances for languages.
 */
public class RefactoringDetectorStrategyFactory {

    /**
     * Creates a {@link IRefactoringDetectorStrategy} for the given language
     */
    public static IRefactoringDetectorStrategy<? extends MatchRegion> createRefactoringDetectorStrategy(ELanguage language,
            RenameDetector renameDetector) {
        IRefactoringDetectorStrategy<? extends MatchRegion> refactoringDetectorStrategy;
        // A null language makes this enum switch throw NullPointerException before any strategy is
        // built.
        switch (language) {
            case ABAP:
                refactoringDetectorStrategy = new AbapMethodRefactoringDetectorStrategy(renameDetector);
                break;
            case CS:
                refactoringDetectorStrategy = new CsMethodRefactoringDetectorStrategy(renameDetector);
                break;
            case JAVA:
                refactoringDetectorStrategy = new JavaMethodRefactoringDetectorStrategy(renameDetector);
                break;
            case CPP:
                refactoringDetectorStrategy = new CppMethodRefactoringDetectorStrategy(renameDetector);
                break;
            default:
                // The default branch does not pass renameDetector on, so for these languages the
                // argument has no effect.
                refactoringDetectorStrategy = new CommentFilteringOnlyRefectoringDetector();
        }
        return refactoringDetectorStrategy;
    }
}
