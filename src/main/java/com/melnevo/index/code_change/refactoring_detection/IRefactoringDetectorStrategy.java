package com.melnevo.index.code_change.refactoring_detection;

import com.melnevo.index.code_change.MatchRegion;

/**
 * Decides for a matched region whose content changed whether the change is only a refactoring (e.g. a rename, a
 * formatting or keyword change), so the region counts as unchanged.
 *
 * @param <T>
 *            the type of regions handled.
 */
public interface IRefactoringDetectorStrategy<T extends MatchRegion> {

	/** Returns whether the region differs from its match by refactorings only. */
	boolean containsRefactoringsOnly(T region);
}
