package com.melnevo.index.code_change.refactoring_detection;

import com.melnevo.index.code_change.MethodMatchRegion;

import java.util.List;

/** A refactoring detector strategy for methods, which also learns from all matched methods (e.g. moved methods). */
public interface IMethodRefactoringDetectorStrategy extends IRefactoringDetectorStrategy<MethodMatchRegion> {

	/** Lets the strategy learn from all matched methods of the analysis (matched or not). */
	void addAllMatchedMethods(List<MethodMatchRegion> methodMatchRegions);
}
