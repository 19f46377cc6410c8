// Stand-in for the host engine's org.solmerio.engine.index.run.worker.WorkerClusterStatus (not part of this program): only the members this program calls.
package org.solmerio.engine.index.run.worker;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** The status of one worker node of the cluster: the status of each of its worker threads. */
public class WorkerClusterStatus implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The statuses of the worker threads that run a job. */
	private final List<WorkerThreadStatus> threadStatuses = new ArrayList<>();

	/** Returns the statuses of the worker threads that run a job. */
	public List<WorkerThreadStatus> getThreadStatuses() {
		return threadStatuses;
	}

	/** The status of a worker thread that runs a job. */
	public static class WorkerThreadStatus implements Serializable {

		private static final long serialVersionUID = 1L;

		/** When the thread started its current job. */
		private final long startTimestamp;

		/** Constructor. */
		public WorkerThreadStatus(long startTimestamp) {
			this.startTimestamp = startTimestamp;
		}

		/** Returns when the thread started its current job. */
		public long getStartTimestamp() {
			return startTimestamp;
		}
	}
}
