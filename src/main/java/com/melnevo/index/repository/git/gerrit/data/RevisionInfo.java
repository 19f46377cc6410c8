package com.melnevo.index.repository.git.gerrit.data;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;

/**
 * Interface of the Gerrit revision info data model. Note: This is not the complete model. The fields included are
 * exactly those needed for finding suitable commits to vote on and to identify the branch being reviewed of.
 */
@SuppressWarnings("unused")
public class RevisionInfo implements Comparable<RevisionInfo> {

	@JsonProperty("_number")
	public long number;

	/**
	 * Timestamp of creation, in Gerrit's time format defined by {@link ChangeInfo#GERRIT_TIMESTAMP_FORMAT}.
	 */
	@JsonProperty("created")
	public String created;

	/**
	 * Timestamp of update, in Gerrit's time format defined by {@link ChangeInfo#GERRIT_TIMESTAMP_FORMAT}.
	 */
	@JsonProperty("updated")
	public String updated;

	@Override
	public int compareTo(RevisionInfo o) {
		// Orders by patch set number only; creation time plays no part in this ordering.
		return Long.compare(number, o.number);
	}

	public Instant getCreationInstant() {
		// Parsed as UTC with the shared ChangeInfo formatter; a null or malformed value throws.
		return LocalDateTime.parse(created, ChangeInfo.GERRIT_TIMESTAMP_FORMATTER).toInstant(ZoneOffset.UTC);
	}

	public Instant getUpdateInstant() {
		return LocalDateTime.parse(updated, ChangeInfo.GERRIT_TIMESTAMP_FORMATTER).toInstant(ZoneOffset.UTC);
	}

	@Override
	public String toString() {
		return "RevisionInfo{" +
				"number=" + number +
				", created='" + created + '\'' +
				'}';
	}
}
