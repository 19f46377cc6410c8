package com.melnevo.index.testgap;

import org.solmerio.lib.commons.region.OffsetBasedRegion;

/**
 * Container which determines a timestamp of a particular method. The idea is to
 * anchor it to a particular method, because that might make traversal to and
 * from the containing file easier.
 */
public class AssociatedMethodTimestamp implements Comparable<AssociatedMethodTimestamp> {

	/**
	 * Time value used for ordering; it does not take part in the location.
	 */
	private final long timestamp;
	/**
	 * Kept unchanged by both with-methods, which only swap the location and, optionally, the
	 * timestamp.
	 */
	private final String partition;
	/**
	 * Built from path and the start and end offsets of the method's region.
	 */
	private final MethodLocation location;

	/** Create new object from primitive types. */
	public AssociatedMethodTimestamp(String partition, String uniformPath, int associatedRegionStart,
			int associatedRegionEnd, long timestamp) {
		this.partition = partition;
		this.timestamp = timestamp;
		this.location = new MethodLocation(uniformPath, new OffsetBasedRegion(associatedRegionStart, associatedRegionEnd));
	}

	/**
	 * Returns a new object for the given method, keeping partition and
	 * timestamp
	 */
	public AssociatedMethodTimestamp withAssociatedMethod(AssociatedMethodInfo associatedMethodInfo) {
		return new AssociatedMethodTimestamp(partition, associatedMethodInfo.getUniformPath(),
				associatedMethodInfo.getAssociatedRegion().getStart(),
				associatedMethodInfo.getAssociatedRegion().getEnd(), timestamp);
	}

	/**
	 * Returns a new object for the given method and with a new timestamp,
	 * keeping the partition
	 */
	public AssociatedMethodTimestamp withAssociatedMethodAndTimestamp(AssociatedMethodInfo associatedMethodInfo,
			long timestamp) {
		// The timestamp parameter shadows the field, so the new object gets the passed value and
		// not the current one.
		return new AssociatedMethodTimestamp(partition, associatedMethodInfo.getUniformPath(),
				associatedMethodInfo.getAssociatedRegion().getStart(),
				associatedMethodInfo.getAssociatedRegion().getEnd(), timestamp);
	}

	/** @return The timestamp */
	public long getTimestamp() {
		return timestamp;
	}

	/** @return The Uniform path of the file, which contains the method */
	public String getUniformPath() {
		return location.getUniformPath();
	}

	/**
	 * @return The partition name
	 */
	public String getPartition() {
		return partition;
	}

	/**
	 * @return The Offset-based region, which marks the region of the associated
	 *         method
	 */
	public OffsetBasedRegion getAssociatedRegion() {
		return location.getRegion();
	}

	/** @return A {@link MethodLocation} which combines path and region. */
	public MethodLocation getLocation() {
		return location;
	}

	/** {@inheritDoc} */
	@Override
	public int compareTo(AssociatedMethodTimestamp o) {
		// Ordering uses only the timestamp; partition and location do not break ties, so distinct
		// objects can compare as equal.
		return Long.compare(timestamp, o.timestamp);
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return String.format("[partition: %s, path: %s, region: %s, timestamp: %d]", partition, getUniformPath(),
				getAssociatedRegion(), timestamp);
	}

}
