package com.melnevo.index.distribution;

import com.hazelcast.core.HazelcastException;
import com.hazelcast.spi.exception.RetryableException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.concurrent.ThreadUtils;
import org.solmerio.lib.commons.date.DurationUtils;
import org.solmerio.lib.commons.factory.IFactory;
import org.solmerio.lib.commons.function.RunnableWithException;

/** Utils to make execution of hazelcast operations retryable. */
class HazelcastRetryUtils {

	private static final Logger LOGGER = LogManager.getLogger();
	private static final long INITIAL_DELAY_MILLIS = 100;
	private static final long MAX_DELAY_MILLIS = DurationUtils.ONE_MINUTE.toMillis();

	/** Execute an operation that can be retried if it runs into an error. */
	public static <X extends Exception> void runHazelCastOperationWithRetry(RunnableWithException<X> operation)
			throws X {
		runHazelCastOperationWithRetryAndResult(() -> {
			operation.run();
			return null;
		});
	}

	/** Execute an operation that can be retried if it runs into an error and whose result will be returned. */
	public static <T, X extends Exception> T runHazelCastOperationWithRetryAndResult(IFactory<T, X> operation)
			throws X {
		// Delay sequence in milliseconds is 100, 200, 400, ... 51200, then capped at 60000 for
		// every later retry.
		long delay = INITIAL_DELAY_MILLIS;
		// No retry limit: a retryable failure that never clears blocks the caller forever. Any
		// exception that is not a HazelcastException passes straight through to the caller.
		while (true) {
			try {
				return operation.create();
			} catch (HazelcastException e) {
				// some exceptions extending HazelcastException will be thrown directly 
				Throwable cause = e.getCause();
				// A non-retryable exception that merely wraps a retryable cause is retried too;
				// only the direct cause is checked, not deeper ones.
				boolean isRetryable = e instanceof RetryableException || cause instanceof RetryableException;
				if (isRetryable) {
					delay = sleepLogAndAdjustDelay(delay, e);
				} else {
					throw e;
				}
			}
		}
	}

	private static long sleepLogAndAdjustDelay(long delay, Exception e) {
		// Info is logged only on the first retry, and error only once the delay has reached the
		// cap, so a long outage logs an error on every minute-long retry.
		if (delay == INITIAL_DELAY_MILLIS) {
			LOGGER.info(
					"Had a retryable operation fail. Waiting for retry to work. Possible cause is cluster reconfiguration",
					e);
		} else if (delay == MAX_DELAY_MILLIS) {
			LOGGER.error(
					"Hanging in retryable operation. Still waiting for retry to work. Possible cause is cluster defunction.",
					e);
		}
		ThreadUtils.sleep(delay);
		// Doubles the delay for the next attempt but never beyond MAX_DELAY_MILLIS, e.g. 51200
		// becomes 60000, not 102400.
		return Math.min(2 * delay, MAX_DELAY_MILLIS);
	}

}
