// Stand-in for the host engine's org.solmerio.engine.persistence.index.PartitionAndPath (not part of this program): only the members this program calls.
package org.solmerio.engine.persistence.index;

import java.io.Serializable;
import java.util.Objects;

/** A uniform path in a partition (of external uploads). */
public class PartitionAndPath implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The partition. */
	private final String partition;

	/** The uniform path. */
	private final String uniformPath;

	/** Creates the value. */
	public PartitionAndPath(String partition, String uniformPath) {
		this.partition = partition;
		this.uniformPath = uniformPath;
	}

	/** Creates the value for the uniform path. */
	public PartitionAndPath(String partition, org.solmerio.lib.commons.uniformpath.UniformPath uniformPath) {
		this(partition, uniformPath.toString());
	}

	/** Returns the partition and path of a coverage unit (e.g. a test) of the partition. */
	public static PartitionAndPath forCoverageUnit(String partition, String coverageUnitUniformPath) {
		return new PartitionAndPath(partition, coverageUnitUniformPath);
	}

	/** Returns the partition. */
	public String getPartition() {
		return partition;
	}

	/** Returns the uniform path. */
	public String getUniformPath() {
		return uniformPath;
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof PartitionAndPath)) {
			return false;
		}
		PartitionAndPath partitionAndPath = (PartitionAndPath) other;
		return Objects.equals(partition, partitionAndPath.partition)
				&& Objects.equals(uniformPath, partitionAndPath.uniformPath);
	}

	@Override
	public int hashCode() {
		return Objects.hash(partition, uniformPath);
	}

	/** Returns the index key form {@code partition##path}. */
	@Override
	public String toString() {
		return partition + PartitionIndexBase.KEY_SEPARATOR + uniformPath;
	}
}
