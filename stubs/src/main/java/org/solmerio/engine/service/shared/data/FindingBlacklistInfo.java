// Stand-in for the host engine's org.solmerio.engine.service.shared.data.FindingBlacklistInfo (not part of this program): only the members this program calls.
package org.solmerio.engine.service.shared.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/** Stand-in for the engine's FindingBlacklistInfo: who blacklisted a finding when, why, and as what. */
public class FindingBlacklistInfo implements java.io.Serializable {

	private static final long serialVersionUID = 1L;

	private final String findingId;
	private final long timestamp;
	private final String user;
	private final String rationale;
	private final EFindingBlacklistType type;

	/** Creates the blacklist info (also from JSON). */
	@JsonCreator
	public FindingBlacklistInfo(@JsonProperty("findingId") String findingId, @JsonProperty("timestamp") long timestamp,
			@JsonProperty("user") String user, @JsonProperty("rationale") String rationale,
			@JsonProperty("type") EFindingBlacklistType type) {
		this.findingId = findingId;
		this.timestamp = timestamp;
		this.user = user;
		this.rationale = rationale;
		this.type = type;
	}

	/** Returns the id of the blacklisted finding. */
	public String getFindingId() {
		return findingId;
	}

	/** Returns when the finding was blacklisted. */
	public long getTimestamp() {
		return timestamp;
	}

	/** Returns the user who blacklisted the finding. */
	public String getUser() {
		return user;
	}

	/** Returns the rationale. */
	public String getRationale() {
		return rationale;
	}

	/** Returns the blacklist type. */
	public EFindingBlacklistType getType() {
		return type;
	}
}
