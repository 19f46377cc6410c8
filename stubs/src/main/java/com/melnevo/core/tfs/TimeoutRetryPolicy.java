// Stand-in for the host engine's com.melnevo.core.tfs.TimeoutRetryPolicy (not part of this program): only the members this program calls.
package com.melnevo.core.tfs;

import java.time.Duration;

import org.solmerio.engine.index.core.annotations.StepParameter;

/** How long a call to an Azure DevOps/TFS server may take, and how often a timed-out call is retried. */
public class TimeoutRetryPolicy {

	/** The policy used unless a step configures its own: one minute, three retries. */
	public static final TimeoutRetryPolicy SYSTEM_DEFAULT = new TimeoutRetryPolicy(Duration.ofMinutes(1), 3);

	/** The timeout of one call. */
	private final Duration timeout;

	/** How often a timed-out call is retried. */
	private final int retries;

	private TimeoutRetryPolicy(Duration timeout, int retries) {
		this.timeout = timeout;
		this.retries = retries;
	}

	/** Returns the timeout of one call. */
	public Duration getTimeout() {
		return timeout;
	}

	/** Returns how often a timed-out call is retried. */
	public int getRetries() {
		return retries;
	}

	/** The policy as the parameters of a step set it. */
	public static class StepParameters {

		/** The timeout of one call in seconds. */
		@StepParameter(value = "timeout-seconds", optional = true)
		private long timeoutSeconds = SYSTEM_DEFAULT.timeout.getSeconds();

		/** How often a timed-out call is retried. */
		@StepParameter(value = "timeout-retries", optional = true)
		private int retries = SYSTEM_DEFAULT.retries;

		/** Returns the policy of these parameters. */
		public TimeoutRetryPolicy createRetryPolicy() {
			return new TimeoutRetryPolicy(Duration.ofSeconds(timeoutSeconds), retries);
		}
	}
}
