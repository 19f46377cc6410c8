// Stand-in for the host engine's org.solmerio.engine.persistence.index.PartitionAndTest (not part of this program): only the members this program calls.
package org.solmerio.engine.persistence.index;

/** A test, given by its uniform path, in a partition (of external uploads). */
public class PartitionAndTest extends PartitionAndPath {

	private static final long serialVersionUID = 1L;

	/** Creates the value. */
	public PartitionAndTest(String partition, String testUniformPath) {
		super(partition, testUniformPath);
	}

	/** Returns the test of the partition with the test id (the uniform path of the test). */
	public static PartitionAndTest createFromTestId(String partition, String testId) {
		return new PartitionAndTest(partition, testId);
	}
}
