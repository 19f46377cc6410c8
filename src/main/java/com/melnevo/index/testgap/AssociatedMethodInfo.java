package com.melnevo.index.testgap;

import java.util.Set;

import org.solmerio.lib.commons.region.OffsetBasedRegion;

/**
 * A {@link MethodInfo} object, which has the additional information about an
 * easily traversable association to the file path and location of the method.
 */
public class AssociatedMethodInfo extends MethodInfo implements Comparable<AssociatedMethodInfo> {

	/** ID */
	private static final long serialVersionUID = 1L;

	/** The File path and Location of the Method */
	private final MethodLocation methodLocation;

	/**
	 * Instantiate by a {@link MethodInfo} and association
	 */
	public AssociatedMethodInfo(String uniformPath, OffsetBasedRegion region, MethodInfo info) {
		// All metadata is taken over from the given info; only the path and region are added.
		super(info.getMethodName(), info.getCreationTimestamp(), info.getLastChangedTimestamp(), info.getHash(),
				info.getLastInfoUpdateCommit(), info.getPredecessorCommitsWithKeys(), info.getCrossAnnotationKeys(),
				info.isTrivial(), info.getSemanticallyEquivalentPredecessorIndicesWithLastChangeTimestamp());
		this.methodLocation = new MethodLocation(uniformPath, region);
	}

	/** Create a copy with the given cross reference keys. */
	private AssociatedMethodInfo(AssociatedMethodInfo copy, Set<String> newKeys) {
		// All metadata is taken over from the given copy; only the cross annotation keys are replaced.
		super(copy.getMethodName(), copy.getCreationTimestamp(), copy.getLastChangedTimestamp(), copy.getHash(),
				copy.getLastInfoUpdateCommit(), copy.getPredecessorCommitsWithKeys(), newKeys,
				copy.isTrivial(), copy.getSemanticallyEquivalentPredecessorIndicesWithLastChangeTimestamp());
		// The location object is shared with the source and not copied.
		this.methodLocation = copy.methodLocation;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return String.format("Path: %s, region: %s, method name: %s", methodLocation.getUniformPath(),
				methodLocation.getRegion(), getMethodName());
	}

	/** @return Uniform path of the associated file. */
	public String getUniformPath() {
		return methodLocation.getUniformPath();
	}

	/** @return Region of the method in the file. */
	public OffsetBasedRegion getAssociatedRegion() {
		return methodLocation.getRegion();
	}

	/** @return A {@link MethodLocation} which combines path and region. */
	public MethodLocation getLocation() {
		return methodLocation;
	}

	/** {@inheritDoc} */
	@Override
	public int compareTo(AssociatedMethodInfo other) {
		// A null counts as smaller, so it sorts before every non-null instance.
		if (other == null) {
			return 1;
		}
		// Ordering is by location only, so two infos at the same path and region compare as equal
		// even when their metadata differs.
		return methodLocation.compareTo(other.methodLocation);
	}

	/**
	 * Key for adding cross reference key.
	 */
	public String getKey() {
		// The key is derived from path and region only, so moving a method changes its key.
		return methodLocation.toIndexKey();
	}

	/** Create a copy that has the given cross reference keys. */
	public AssociatedMethodInfo cloneWithCrossAnnotationKeys(Set<String> newKeys) {
		return new AssociatedMethodInfo(this, newKeys);
	}
}
