package com.melnevo.index.code_change.refactoring_detection.other;

import com.melnevo.index.code_change.MatchRegion;
import com.melnevo.index.code_change.refactoring_detection.IRegionRefactoringDetectorStrategy;

/**
 * Refactoring detection for languages without a specific strategy: only changes of comments (which the content of
 * regions leaves out) count as refactorings.
 */
public class CommentFilteringOnlyRefectoringDetector implements IRegionRefactoringDetectorStrategy {

	@Override
	public boolean containsRefactoringsOnly(MatchRegion region) {
		// Without content on both sides there is nothing to compare, so the region does not count
		// as refactoring only.
		if (!region.hasContent() || region.getMatch() == null || !region.getMatch().hasContent()) {
			return false;
		}
		// Equal hashes of the comment-free content count as refactoring only.
		return region.getContent().calculateContentHash().equals(region.getMatch().getContent().calculateContentHash());
	}
}
