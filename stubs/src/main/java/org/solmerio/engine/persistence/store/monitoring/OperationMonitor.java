// Stand-in for the host engine's org.solmerio.engine.persistence.store.monitoring.OperationMonitor (not part of this program): only the members this program calls.
package org.solmerio.engine.persistence.store.monitoring;

import java.io.Serializable;

/** Measures the operations on the storage system. */
public class OperationMonitor {

	/** The rates of one kind of operation (e.g. reads). */
	public static class OperationRates implements Serializable {

		private static final long serialVersionUID = 1L;

		/** The kind of operation. */
		private final String name;

		/** The operations per second. */
		private final double operationsPerSecond;

		/** The keys per second. */
		private final double keysPerSecond;

		/** The average time of an operation, in seconds. */
		private final double averageOperationSeconds;

		/** Constructor. */
		public OperationRates(String name, double operationsPerSecond, double keysPerSecond,
				double averageOperationSeconds) {
			this.name = name;
			this.operationsPerSecond = operationsPerSecond;
			this.keysPerSecond = keysPerSecond;
			this.averageOperationSeconds = averageOperationSeconds;
		}

		/** Returns the kind of operation. */
		public String getName() {
			return name;
		}

		/** Returns the operations per second. */
		public double getOperationsPerSecond() {
			return operationsPerSecond;
		}

		/** Returns the keys per second. */
		public double getKeysPerSecond() {
			return keysPerSecond;
		}

		/** Returns the average time of an operation, in seconds. */
		public double getAverageOperationSeconds() {
			return averageOperationSeconds;
		}
	}
}
