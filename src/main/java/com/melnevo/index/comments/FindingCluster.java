package com.melnevo.index.comments;

import com.google.common.base.Preconditions;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * The FindingsCluster is a cluster of {@link TrackedFinding}s that should be reported in one review comment.
 */
public class FindingCluster {

	/** The {@link EFindingClusterType} of the clustered {@link TrackedFinding}s. */
	private final EFindingClusterType findingClusterType;

	/** The {@link TrackedFinding}s. */
	private final Set<TrackedFinding> findings = new HashSet<>();

	/** Constructor. Does not add any {@link TrackedFinding}s. */
	public FindingCluster(EFindingClusterType findingClusterType) {
		this.findingClusterType = findingClusterType;
	}

	/** Constructor. */
	public FindingCluster(EFindingClusterType findingClusterType, TrackedFinding... trackedFindings) {
		// Delegates to the collection constructor, so an empty varargs call is rejected by the
		// same precondition.
		this(findingClusterType, Arrays.asList(trackedFindings));
	}

	/** Constructor. */
	public FindingCluster(EFindingClusterType findingClusterType, Collection<TrackedFinding> trackedFindings) {
		this(findingClusterType);
		// A cluster with no findings would produce an empty review comment, so construction fails
		// fast with IllegalArgumentException instead.
		Preconditions.checkArgument(trackedFindings.size() > 0,
				"FindingsCluster must contain at least one TrackedFinding");
		// Findings are kept in a set, so duplicates in the input collapse and equality ignores the
		// order they were given in.
		findings.addAll(trackedFindings);
	}

	/** @return the findings. */
	public Set<TrackedFinding> getFindings() {
		// Callers get a read-only view, so the only way to fill a cluster is through a
		// constructor.
		return CollectionUtils.asUnmodifiable(findings);
	}

	/** @return the finding cluster type. */
	public EFindingClusterType getFindingClusterType() {
		return findingClusterType;
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		FindingCluster that = (FindingCluster) o;
		// Two clusters are equal only when both the type and the exact finding set match; the same
		// findings under a different type are distinct.
		return findingClusterType == that.findingClusterType && Objects.equals(findings, that.findings);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Objects.hash(findingClusterType, findings);
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return "FindingCluster{" +
				"findingClusterType=" + findingClusterType +
				", findingIds=" + findings +
				'}';
	}
}
