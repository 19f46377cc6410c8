// Stand-in for the host engine's org.solmerio.engine.core.logging.LoggingEventTransport (not part of this program): only the members this program calls.
package org.solmerio.engine.core.logging;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/** A log message as shown to users: its text, level and time. */
public class LoggingEventTransport implements Serializable {

	private static final long serialVersionUID = 1L;

	@JsonProperty("message")
	private final String message;

	@JsonProperty("level")
	private final ELogLevel level;

	@JsonProperty("timestamp")
	private final long timestamp;

	/** Creates the message. */
	@JsonCreator
	public LoggingEventTransport(@JsonProperty("message") String message, @JsonProperty("level") ELogLevel level,
			@JsonProperty("timestamp") long timestamp) {
		this.message = message;
		this.level = level;
		this.timestamp = timestamp;
	}

	/** Returns the text. */
	public String getMessage() {
		return message;
	}

	/** Returns the level. */
	public ELogLevel getLevel() {
		return level;
	}

	/** Returns the time (ms since the epoch). */
	public long getTimestamp() {
		return timestamp;
	}
}
