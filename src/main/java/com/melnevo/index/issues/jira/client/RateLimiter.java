package com.melnevo.index.issues.jira.client;

import java.io.IOException;
import java.net.URI;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Optional;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.impl.client.CloseableHttpClient;

/**
 * Ensures that the rate is limited based on the response to a query and will wait for one response before executing the
 * next call. This implementation uses exponential backoff with jitter in case the rate is limited without a specified
 * time when another call should be executed and a maximum of 4 parallel calls with a global wait time between the calls
 * in order to not trigger the rate limits of the server.
 */
public class RateLimiter {

	private static final String RETRY_AFTER_HEADER_NAME = "Retry-After";

	/** Maximum number of calls executed simultaneously. */
	private static final int MAX_PARALLEL_CALLS = 4;
	/**
	 * Time to sleep before checking again whether the next call is allowed.
	 */
	private static final long SLEEP_TIME_MILLIS = 1000;
	/** Timeout in minutes after which execution stops, even if rate limiting is in place. */
	private static final long TIMEOUT_MINUTES = 10;
	/** Maximum delay between calls if the rate is limited. */
	private static final long MAX_RETRY_DELAY_MILLIS = 30000;
	/** Initial time to wait before retrying in case no waiting time was specified by the server. */
	private static final long INITIAL_RETRY_DELAY_MILLIS = 5000;

	/**
	 * Limits the amount of calls executed in parallel across all threads executing calls to the same rate limited
	 * resource.
	 */
	private final Semaphore semaphore = new Semaphore(MAX_PARALLEL_CALLS, true);
	/**
	 * Time to wait in case rate limits are exhausted and no retry delay is specified by the server.
	 */
	private volatile long lastRetryDelayMillis = INITIAL_RETRY_DELAY_MILLIS;
	/** Time when the next API call can be executed based on the last response. */
	private volatile LocalDateTime nextCallAllowed = LocalDateTime.MIN;
	/**
	 * Used for thread synchronization to prevent threads overwriting one another's field values. Can be used
	 * synchronized, as long as no blocking operations are performed while the lock is held.
	 */
	private final Object lock = new Object();

	/**
	 * The client to execute calls with if there are less than 4 other calls executed in parallel.
	 *
	 * @param httpClient    the client used to create requests
	 * @param uri           uri to execute the request to
	 * @param httpCommand   concrete http command to be executed
	 * @return the response to the request
	 * @throws IOException http errors
	 */
	public CloseableHttpResponse execute(CloseableHttpClient httpClient, URI uri, HttpCommand httpCommand)
			throws IOException {
		try {
			// Waits up to ten minutes for one of the four fair permits. It fails with
			// RateLimiterException rather than blocking forever.
			boolean acquireSuccessful = semaphore.tryAcquire(TIMEOUT_MINUTES, TimeUnit.MINUTES);
			if (!acquireSuccessful) {
				throw new RateLimiterException("Timeout while waiting to acquire semaphore");
			}
		} catch (InterruptedException e) {
			throw new RateLimiterException("Interrupted while waiting to acquire semaphore", e);
		}
		// The permit is released in the finally block, so it is returned both after a response and
		// after an exception.
		try {
			Optional<CloseableHttpResponse> httpResponse = executeCallWithExponentialBackoff(httpClient, uri,
					httpCommand);
			if (httpResponse.isPresent()) {
				return httpResponse.get();
			}
		} finally {
			semaphore.release();
		}
		// This is reached only when the backoff loop gives up without a response.
		throw new RateLimiterException(
				"Timeout after waiting for access to rate limited resource " + uri + " for " + TIMEOUT_MINUTES + " minutes.");
	}

	/**
	 * Executes a specific http command for the given URI and returns the response in case the rate was not limited. In
	 * case the rate was limited, the command will be retried by using exponential backoff and jitter to avoid
	 * synchronization with another caller.
	 *
	 * @param httpClient    the client used to create requests
	 * @param uri           uri to execute the request to
	 * @param httpCommand   concrete http command to be executed
	 * @return the response to the request
	 * @throws IOException http errors
	 */
	private Optional<CloseableHttpResponse> executeCallWithExponentialBackoff(CloseableHttpClient httpClient, URI uri,
			HttpCommand httpCommand) throws IOException {
		// The ten-minute deadline is measured from the first attempt, not from the last retry.
		LocalDateTime now = LocalDateTime.now();
		LocalDateTime timeout = now.plusMinutes(TIMEOUT_MINUTES);
		do {
			// When another response has pushed nextCallAllowed into the future, the loop polls
			// once per second instead of sleeping for the full delay.
			if (now.isBefore(nextCallAllowed)) {
				try {
					Thread.sleep(SLEEP_TIME_MILLIS);
				} catch (InterruptedException ignore) {
				}
				now = LocalDateTime.now();
				continue;
			}

			// The command runs again on every pass, so it must be safe to repeat the request.
			CloseableHttpResponse httpResponse = httpCommand.execute(httpClient, uri);
			long retryDelayMillis = getRetryDelayMillis(httpResponse);
			// Zero means the response was accepted. A successful call resets the backoff so that
			// later 429 responses start again from 5000 ms.
			if (retryDelayMillis == 0) {
				// Reset retry delay to initial value
				synchronized (lock) {
					lastRetryDelayMillis = INITIAL_RETRY_DELAY_MILLIS;
				}
				return Optional.of(httpResponse); // Response OK
			}
			httpResponse.close();

			// Adds 70 to 130 percent of the delay, giving 1.7 to 2.3 times the base. For example,
			// 10000 ms becomes 17000 to 23000 ms.
			retryDelayMillis += retryDelayMillis * getRandomJitterMultiplier();

			// Only update the retry delay and nextCallAllowed if this thread's next allowed call lies later than the
			// currently stored one
			synchronized (lock) {
				LocalDateTime localThreadNextCallAllowed = LocalDateTime.now()
						.plus(retryDelayMillis, ChronoUnit.MILLIS);
				// Keeps the latest deadline across threads, so a shorter delay seen by one thread
				// never pulls nextCallAllowed earlier.
				if (localThreadNextCallAllowed.isAfter(nextCallAllowed)) {
					lastRetryDelayMillis = retryDelayMillis;
					nextCallAllowed = localThreadNextCallAllowed;
				}
			}

		} while (now.isBefore(timeout));

		return Optional.empty();
	}

	/** Creates the retry-delay both for the caller and the thread that tries to execute a new call. */
	private long getRetryDelayMillis(CloseableHttpResponse httpResponse) {
		// 1. If there was a "Retry-After" header specified in the response, wait for this amount of seconds (converting
		// them to milliseconds).
		if (httpResponse.containsHeader(RETRY_AFTER_HEADER_NAME)) {
			// The header value is read as whole seconds, so "3" gives 3000 ms. A value that is not
			// numeric causes a NumberFormatException.
			return 1000 * Long.parseLong(httpResponse.getFirstHeader(RETRY_AFTER_HEADER_NAME).getValue());
		} else if (httpResponse.getStatusLine()
				.getStatusCode() == 429) {
			// 2. There was no specified wait time, so exponentially increase the delay time until it exceeds
			// MAX_RETRY_DELAY_MILLIS
			return Math.min(2 * lastRetryDelayMillis, MAX_RETRY_DELAY_MILLIS);
		} else {
			// 3. Response was OK (e.g., 200 works for most cases), so no more retries necessary
			return 0;
		}
	}

	/** Returns a random number between 0.7 and 1.3, to avoid retries happen at the same time. */
	private static double getRandomJitterMultiplier() {
		// Math.random() is in [0, 1), so the result lies in [0.7, 1.3).
		return 0.7 + (Math.random() * 0.6);
	}
}
