// Stand-in for the host engine's org.solmerio.engine.index.shared.FindingDelta (not part of this program): only the members this program calls.
package org.solmerio.engine.index.shared;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The findings added, removed and found in changed code between two states, with a summary. A numeric-only delta
 * keeps just the numbers of findings.
 */
public class FindingDelta {

	private final List<TrackedFinding> addedFindings;
	private final List<TrackedFinding> findingsInChangedCode;
	private final List<TrackedFinding> removedFindings;
	private final FindingsSummaryInfo findingSummary;
	private final int numberOfAddedFindings;
	private final int numberOfFindingsInChangedCode;
	private final int numberOfRemovedFindings;

	private FindingDelta(List<TrackedFinding> addedFindings, List<TrackedFinding> findingsInChangedCode,
			List<TrackedFinding> removedFindings, FindingsSummaryInfo findingSummary, int numberOfAddedFindings,
			int numberOfFindingsInChangedCode, int numberOfRemovedFindings) {
		this.addedFindings = addedFindings;
		this.findingsInChangedCode = findingsInChangedCode;
		this.removedFindings = removedFindings;
		this.findingSummary = findingSummary;
		this.numberOfAddedFindings = numberOfAddedFindings;
		this.numberOfFindingsInChangedCode = numberOfFindingsInChangedCode;
		this.numberOfRemovedFindings = numberOfRemovedFindings;
	}

	/** Creates the delta of the given findings. */
	public static FindingDelta create(Collection<TrackedFinding> addedFindings,
			Collection<TrackedFinding> findingsInChangedCode, Collection<TrackedFinding> removedFindings,
			FindingsSummaryInfo findingSummary) {
		return new FindingDelta(new ArrayList<>(addedFindings), new ArrayList<>(findingsInChangedCode),
				new ArrayList<>(removedFindings), findingSummary, addedFindings.size(), findingsInChangedCode.size(),
				removedFindings.size());
	}

	/** Creates the delta of the given findings without a summary. */
	public static FindingDelta createWithoutSummary(Collection<TrackedFinding> addedFindings,
			Collection<TrackedFinding> findingsInChangedCode, Collection<TrackedFinding> removedFindings) {
		return create(addedFindings, findingsInChangedCode, removedFindings, null);
	}

	/** Creates a delta that keeps only the numbers of findings (its finding lists are empty). */
	public static FindingDelta createNumericOnly(int numberOfAddedFindings, int numberOfFindingsInChangedCode,
			int numberOfRemovedFindings) {
		return new FindingDelta(new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), null, numberOfAddedFindings,
				numberOfFindingsInChangedCode, numberOfRemovedFindings);
	}

	/** Returns the added findings. */
	public List<TrackedFinding> getAddedFindings() {
		return addedFindings;
	}

	/** Returns the findings in changed code. */
	public List<TrackedFinding> getFindingsInChangedCode() {
		return findingsInChangedCode;
	}

	/** Returns the removed findings. */
	public List<TrackedFinding> getRemovedFindings() {
		return removedFindings;
	}

	/** Returns the summary of the findings ({@code null} for a numeric-only delta). */
	public FindingsSummaryInfo getFindingSummary() {
		return findingSummary;
	}

	/** Returns the number of added findings. */
	public int getNumberOfAddedFindings() {
		return numberOfAddedFindings;
	}

	/** Returns the number of findings in changed code. */
	public int getNumberOfFindingsInChangedCode() {
		return numberOfFindingsInChangedCode;
	}

	/** Returns the number of removed findings. */
	public int getNumberOfRemovedFindings() {
		return numberOfRemovedFindings;
	}
}
