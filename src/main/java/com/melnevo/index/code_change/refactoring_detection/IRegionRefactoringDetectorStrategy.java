package com.melnevo.index.code_change.refactoring_detection;

import com.melnevo.index.code_change.MatchRegion;

/** A refactoring detector strategy for arbitrary regions (e.g. whole files). */
public interface IRegionRefactoringDetectorStrategy extends IRefactoringDetectorStrategy<MatchRegion> {
	// only the region based decision
}
