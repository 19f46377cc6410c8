package com.melnevo.index.comments;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.TrackedFinding;

/**
 * The findings of one {@link FindingCluster} that go into one review comment: the findings asked for (matched) and
 * the other findings of the cluster (related).
 */
public class FindingsForReviewComment {

	/** The type of the cluster the findings come from. */
	private final EFindingClusterType findingClusterType;

	/** The findings of the cluster that were asked for. */
	private final List<TrackedFinding> matchedFindings;

	/** The other findings of the cluster. */
	private final List<TrackedFinding> relatedFindings;

	/** Constructor. */
	public FindingsForReviewComment(EFindingClusterType findingClusterType, List<TrackedFinding> matchedFindings,
			List<TrackedFinding> relatedFindings) {
		this.findingClusterType = findingClusterType;
		// The lists are stored as passed, not copied, so changes by the caller show here and
		// through the getters.
		this.matchedFindings = matchedFindings;
		this.relatedFindings = relatedFindings;
	}

	/** Returns the type of the cluster the findings come from. */
	public EFindingClusterType getFindingClusterType() {
		return findingClusterType;
	}

	/** Returns the findings of the cluster that were asked for. */
	public List<TrackedFinding> getMatchedFindings() {
		return matchedFindings;
	}

	/** Returns the other findings of the cluster. */
	public List<TrackedFinding> getRelatedFindings() {
		return relatedFindings;
	}

	/** Returns a new list of the matched and then the related findings. */
	public List<TrackedFinding> getAllFindings() {
		// A fresh list, so callers may change it without touching the stored lists. Matched
		// findings come first.
		List<TrackedFinding> allFindings = new ArrayList<>(matchedFindings);
		allFindings.addAll(relatedFindings);
		return allFindings;
	}
}
