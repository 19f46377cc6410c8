package com.melnevo.index.issues.jira.client;

import java.io.IOException;

/** Thrown if access to a rate limited resource could not be obtained in time. */
public class RateLimiterException extends IOException {

	/**
	 * This extends IOException, so handlers that catch IOException also receive rate limiter
	 * timeouts and interrupts.
	 */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public RateLimiterException(String message) {
		super(message);
	}

	/** Constructor. */
	public RateLimiterException(String message, Throwable cause) {
		super(message, cause);
	}
}
