// Stand-in for the host engine's org.solmerio.engine.index.shared.IndexFinding (not part of this program): only the members this program calls.
package org.solmerio.engine.index.shared;

import java.util.Comparator;

import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.findings.location.ElementLocation;

/** A finding as stored in the findings index: a detached finding with its type id and the time of its analysis. */
public class IndexFinding extends DetachedFinding {

	private static final long serialVersionUID = 1L;

	/** Orders findings by type, location and message, so that lists of findings have a reproducible order. */
	public static final Comparator<IndexFinding> STABLE_INDEX_FINDING_COMPARATOR = Comparator
			.comparing(IndexFinding::getTypeId).thenComparing(IndexFinding::getLocationString)
			.thenComparing(IndexFinding::getMessage);

	/** The id of the finding's type. */
	private final String typeId;

	/** The time of the analysis that created the finding. */
	private long analysisTimestamp;

	/** Whether the finding comes from a local (real time) analysis run rather than from an upload. */
	private boolean realTime;

	/** Creates a finding whose type id is made from its category and group. */
	public IndexFinding(String groupName, String categoryName, String message, ElementLocation location) {
		super(groupName, categoryName, message, location);
		this.typeId = makeFindingTypeId(categoryName, groupName);
	}

	/** Creates the index finding of a detached finding; the type id is made from its category and group. */
	public IndexFinding(DetachedFinding finding, long analysisTimestamp) {
		this(finding, analysisTimestamp, makeFindingTypeId(finding.getCategoryName(), finding.getGroupName()));
	}

	/** Creates the index finding of a detached finding. */
	public IndexFinding(DetachedFinding finding, long analysisTimestamp, String typeId) {
		super(finding);
		this.analysisTimestamp = analysisTimestamp;
		this.typeId = typeId;
	}

	/** Returns the type id made from a category and a group, e.g. "Redundancy/Clones". */
	public static String makeFindingTypeId(String categoryName, String groupName) {
		return categoryName + "/" + groupName;
	}

	/** Returns whether the finding comes from a local (real time) analysis run rather than from an upload. */
	public boolean isRealTime() {
		return realTime;
	}

	/**
	 * Returns an index finding of the finding marked as coming from a local (real time) analysis run (an index finding
	 * keeps its type and analysis time).
	 */
	public static IndexFinding asRealtimeFinding(DetachedFinding finding) {
		IndexFinding copy;
		if (finding instanceof IndexFinding) {
			IndexFinding indexFinding = (IndexFinding) finding;
			copy = new IndexFinding(finding, indexFinding.analysisTimestamp, indexFinding.typeId);
		} else {
			copy = new IndexFinding(finding, 0);
		}
		copy.realTime = true;
		return copy;
	}

	/** Returns the id of the finding's type. */
	public String getTypeId() {
		return typeId;
	}

	/** Returns the time of the analysis that created the finding. */
	public long getAnalysisTimestamp() {
		return analysisTimestamp;
	}

	/** Sets the time of the analysis that created the finding. */
	public void setAnalysisTimestamp(long analysisTimestamp) {
		this.analysisTimestamp = analysisTimestamp;
	}
}
