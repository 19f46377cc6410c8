package com.melnevo.index.issues.jira.client;

import java.io.IOException;
import java.net.URI;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.impl.client.CloseableHttpClient;

/**
 * Caps concurrent calls at four and backs off, with a shared cool-down, when the server answers
 * 429 or 503. Every call made through one instance shares the semaphore, the delay and the
 * cool-down.
 */
public class RateLimiter {

	private static final int MAX_PARALLEL_CALLS = 4;
	private static final long SLEEP_TIME_MILLIS = 1_000;
	private static final long INITIAL_RETRY_DELAY_MILLIS = 5_000;
	private static final long MAX_RETRY_DELAY_MILLIS = 30_000;
	private static final int STATUS_CODE_TOO_MANY_REQUESTS = 429;
	private static final String RETRY_AFTER_HEADER_NAME = "Retry-After";
	private static final long TIMEOUT_MINUTES = 10;

	/**
	 * We only allow a certain number of parallel calls to the Jira API. If more calls are made at the same time,
	 * all calls will share that set number of slots for parallel calls, which means they will stop after a few
	 * successful calls without making any progress. That's why we use a semaphore here to make sure only a given number
	 * of calls is running at the same time. Using semaphores is a general pattern to deal with rate limits of external
	 * systems.
	 */
	private final Semaphore semaphore = new Semaphore(MAX_PARALLEL_CALLS, true);

	private volatile long lastRetryDelayMillis = INITIAL_RETRY_DELAY_MILLIS;
	private volatile LocalDateTime nextCallAllowed = LocalDateTime.MIN;
	private final Object lock = new Object();

	/**
	 * Up to four calls run through an instance at a time, one per semaphore permit. A permit taken
	 * here is always released in the finally block, even when the call throws.
	 */
	public CloseableHttpResponse execute(CloseableHttpClient httpClient, URI uri,
			HttpCommand httpCommand) throws IOException {
		try {
			// Gives up with a RateLimiterException after waiting ten minutes for a permit.
			boolean acquireSuccessful = this.semaphore.tryAcquire(TIMEOUT_MINUTES, TimeUnit.MINUTES);
			if (!acquireSuccessful) {
				throw new RateLimiterException("Timeout while waiting to acquire semaphore");
			}
		} catch (InterruptedException e) {
			throw new RateLimiterException("Interrupted while waiting to acquire semaphore", e);
		}

		try {
			return executeCallWithExponentialBackoff(httpClient, uri, httpCommand);
		} finally {
			this.semaphore.release();
		}
	}

	private CloseableHttpResponse executeCallWithExponentialBackoff(CloseableHttpClient httpClient, URI uri,
			HttpCommand httpCommand) throws IOException {

		// The deadline is checked only after each attempt, so at least one request is always sent
		// and the last wait may run past ten minutes.
		LocalDateTime timeout = LocalDateTime.now().plusMinutes(TIMEOUT_MINUTES);
		do {
			waitUntilNextCallIsAllowed();
			CloseableHttpResponse httpResponse = httpCommand.execute(httpClient, uri);
			int statusCode = httpResponse.getStatusLine().getStatusCode();
			// Any status other than 429 or 503, errors included, is handed back to the caller to
			// check, and the backoff delay returns to five seconds.
			if (statusCode != STATUS_CODE_TOO_MANY_REQUESTS && statusCode != 503) {
				resetRetryDelay();
				return httpResponse;
			}
			// The delay is read before the response is closed, because it may come from the
			// Retry-After header.
			long retryDelayMillis = getRetryDelayMillis(httpResponse, lastRetryDelayMillis);

			HttpClientUtils.closeQuietly(httpResponse);

			updateRetryParameters(retryDelayMillis);
		} while (LocalDateTime.now().isBefore(timeout));

		throw new RateLimiterException(
				"Timeout after waiting for access to rate limited resource " + uri + " for " + TIMEOUT_MINUTES
						+ " minutes.");
	}

	/**
	 * Sleeps in one-second steps, so a call may start up to a second after the cool-down ends.
	 */
	private void waitUntilNextCallIsAllowed() throws RateLimiterException {
		LocalDateTime now = LocalDateTime.now();

		while (now.isBefore(this.nextCallAllowed)) {
			try {
				Thread.sleep(SLEEP_TIME_MILLIS);
				now = LocalDateTime.now();
			} catch (InterruptedException e) {
				throw new RateLimiterException("Interrupted while waiting to retry HTTP request", e);
			}
		}
	}

	private void resetRetryDelay() {
		synchronized (this.lock) {
			this.lastRetryDelayMillis = INITIAL_RETRY_DELAY_MILLIS;
		}
	}

	/**
	 * Moves the shared cool-down forward only when this thread's deadline is later than the one
	 * stored. The delay is stored along with it so the next backoff grows from the same value.
	 */
	private void updateRetryParameters(Long retryDelayMillis) {
		synchronized (this.lock) {
			LocalDateTime localThreadNextCallAllowed = LocalDateTime.now().plus(retryDelayMillis, ChronoUnit.MILLIS);
			/*
			 * If multiple concurrent calls were made at the same time without synchronization, there could be a race
			 * condition here: Several threads could be waiting for this lock, each with a different
			 * localThreadNextCallAllowed timestamp. Sometimes, a later write to nextCallAllowed could accidentally
			 * overwrite an earlier write, leaving us with a nextCallAllowed timestamp in the past instead of the
			 * timestamp we actually need (the latest of all threads' timestamps).
			 *
			 * To avoid such a race condition, we use a lock and only perform a write if we know it will make progress.
			 */
			if (localThreadNextCallAllowed.isAfter(this.nextCallAllowed)) {
				this.lastRetryDelayMillis = retryDelayMillis;
				this.nextCallAllowed = localThreadNextCallAllowed;
			}
		}
	}

	/**
	 * A positive Retry-After in seconds wins; for example, 7 becomes 7000 ms. A value that is not
	 * a number makes parseLong throw NumberFormatException. Otherwise the last delay grows by a
	 * factor of 1.7 to 2.3, capped at 30 s. For example, 5000 becomes 8500 to 11500, and 20000
	 * would become 30000.
	 */
	private static long getRetryDelayMillis(CloseableHttpResponse httpResponse, long lastRetryDelayMillis) {
		if (httpResponse.containsHeader(RETRY_AFTER_HEADER_NAME)) {
			// We ignore the HTTP date case and only use the delay in seconds
			long delayInSeconds = Long.parseLong(httpResponse.getFirstHeader(RETRY_AFTER_HEADER_NAME).getValue());
			if (delayInSeconds > 0) {
				return delayInSeconds * 1000;
			}
		}

		long nextRetryDelay = lastRetryDelayMillis + withRandomJitter(lastRetryDelayMillis);
		return Math.min(nextRetryDelay, MAX_RETRY_DELAY_MILLIS);
	}

	/**
	 * Returns the given duration scaled by a random factor between 0.7 and 1.3. This entropy is useful to avoid
	 * thundering herds.
	 */
	private static long withRandomJitter(long retryDelayMillis) {
		// Yields a factor in [0.7, 1.3); the result is truncated towards zero.
		double randomJitter = 0.7 + Math.random() * 0.6;
		return (long) (retryDelayMillis * randomJitter);
	}

}
