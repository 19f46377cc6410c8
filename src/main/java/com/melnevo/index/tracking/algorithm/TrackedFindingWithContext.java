package com.melnevo.index.tracking.algorithm;

import com.melnevo.index.tracking.FindingDeltaUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.lib.commons.collections.Pair;

/**
 * A finding together with what tracking needs to know about it: the element it is in, the branch (parent) it belongs
 * to and, per branch, the element that corresponds to its element in that branch (its peer).
 */
public class TrackedFindingWithContext {

	/** The finding. */
	private final TrackedFinding finding;

	/** The element of the finding. */
	private final TrackedElement element;

	/** The index of the branch the finding belongs to. */
	private final int branchIndex;

	/** The peer elements by branch index. */
	private final Map<Integer, TrackedElement> peerElementsByBranch = new HashMap<>();

	/** Creates the finding with context. */
	public TrackedFindingWithContext(TrackedFinding finding, TrackedElement element, int branchIndex) {
		this.finding = finding;
		this.element = element;
		this.branchIndex = branchIndex;
	}

	/** Returns the finding. */
	public TrackedFinding getFinding() {
		return finding;
	}

	/** Returns the element of the finding. */
	public TrackedElement getElement() {
		return element;
	}

	/** Returns the index of the branch the finding belongs to. */
	public int getBranchIndex() {
		return branchIndex;
	}

	/** Returns the element corresponding to the finding's element in the branch, or {@code null}. */
	public TrackedElement getPeerElementForBranch(int branch) {
		// Returns null both for a branch never set and for one explicitly set to null; the two
		// cases cannot be told apart here.
		return peerElementsByBranch.get(branch);
	}

	/** Sets the element corresponding to the finding's element in the branch ({@code null} for none). */
	public void setPeerElementForBranch(TrackedElement peerElement, int branch) {
		// HashMap accepts a null value, so passing null records "no peer" for the branch instead
		// of removing the entry.
		peerElementsByBranch.put(branch, peerElement);
	}

	/** Returns the uniform path of the finding. */
	public String getUniformPath() {
		return finding.getLocation().getUniformPath();
	}

	/** Returns the (raw) start line of the finding, 0 for findings without text region. */
	public int getStartLine() {
		// Any other location type yields 0, so a result of 0 does not tell such a finding apart
		// from one whose raw start line is 0.
		if (finding.getLocation() instanceof TextRegionLocation) {
			return ((TextRegionLocation) finding.getLocation()).getRawStartLine();
		}
		return 0;
	}

	/** Returns the normalized message of the finding. */
	public String getNormalizedMessage() {
		return FindingDeltaUtils.getNormalizedFindingMessage(finding);
	}

	/** Returns the units of the element covered by the finding (none if it has no text region in the units). */
	public List<TrackedUnit> getContent() {
		// The indexes are the finding's region mapped onto this element's units. The result is
		// empty when the finding has no text region in them.
		Optional<Pair<Integer, Integer>> startAndEnd = EFindingIdentificationCriterion.getStartAndEndIndex(finding,
				element);
		if (startAndEnd.isEmpty()) {
			return Collections.emptyList();
		}
		// The end index is exclusive. subList returns a view backed by the element's units, so the
		// result follows later changes to that list.
		return element.getUnits().subList(startAndEnd.get().getFirst(), startAndEnd.get().getSecond());
	}

	@Override
	public String toString() {
		return finding + " (branch " + branchIndex + ")";
	}
}
