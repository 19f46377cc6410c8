package com.melnevo.index.repository.git.gerrit.data;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Interface of the Gerrit change info data model. Note: This is not the complete model. The fields included are
 * exactly those needed for finding suitable commits to vote on and to identify the branch being reviewed of.
 */
@SuppressWarnings("unused")
public class ChangeInfo {

	/**
	 * The "nnnnnnnnn" field is nano-of-second, so a value such as "2024-01-02 03:04:05.123000000"
	 * must carry all nine fraction digits to parse.
	 */
	static final String GERRIT_TIMESTAMP_FORMAT = "yyyy-MM-dd HH:mm:ss.nnnnnnnnn";
	static final DateTimeFormatter GERRIT_TIMESTAMP_FORMATTER = DateTimeFormatter.ofPattern(GERRIT_TIMESTAMP_FORMAT);

	@JsonProperty("id")
	public String id;

	@JsonProperty("project")
	public String project;

	@JsonProperty("branch")
	public String branch;

	@JsonProperty("change_id")
	public String changeId;

	@JsonProperty("revisions")
	public Map<String, RevisionInfo> revisions;

	@JsonProperty("labels")
	public Map<String, LabelInfo> labels;

	@JsonProperty("status")
	public String status;

	/**
	 * Boxed, so it stays null when the response omits "_number".
	 */
	@JsonProperty("_number")
	public Long number;

	@JsonProperty("messages")
	public List<CommentInfo> messages;

	public static final String STATUS_MERGED = "MERGED";

	public static final String STATUS_ABANDONED = "ABANDONED";

	/**
	 * Timestamp of creation, in Gerrit's time format defined by {@link #GERRIT_TIMESTAMP_FORMAT}.
	 */
	@JsonProperty("created")
	public String created;

	/**
	 * Timestamp of last update, in Gerrit's time format defined by {@link #GERRIT_TIMESTAMP_FORMAT}.
	 */
	@JsonProperty("updated")
	public String updated;

	/**
	 * Whether there are more changes matching the query which were not included in the results (possibly because of a
	 * limit in the query). Only set on the last change that is returned.
	 */
	@JsonProperty("_more_changes")
	public boolean moreChanges;

	public Instant getCreationInstant() {
		// Gerrit timestamps carry no zone, so they are read as UTC; a null or malformed created
		// value makes the parse throw.
		return LocalDateTime.parse(created, GERRIT_TIMESTAMP_FORMATTER).toInstant(ZoneOffset.UTC);
	}

	public Instant getUpdatedInstant() {
		return LocalDateTime.parse(updated, GERRIT_TIMESTAMP_FORMATTER).toInstant(ZoneOffset.UTC);
	}

	/**
	 * Gets the "current" revision of this change, which per Gerrit API is the one that was uploaded last. Note that
	 * Gerrit also has the notion of an "active" revision that must be fully checked through Gerrit before a change can
	 * get merged, but due to this action we can simply assume "current" to be the relevant one.
	 *
	 * @return empty if {@link #revisions} is empty
	 */
	public Optional<RevisionInfo> getCurrentRevisionInfo() {
		// Picks the revision with the latest creation time, not the highest patch set number used
		// by RevisionInfo.compareTo; a null revisions map throws here.
		return revisions.values().stream().max(Comparator.comparing(RevisionInfo::getCreationInstant));
	}

	@Override
	public String toString() {
		return "ChangeInfo{" +
				"id='" + id + '\'' +
				", project='" + project + '\'' +
				", branch='" + branch + '\'' +
				", changeId='" + changeId + '\'' +
				", revisions=" + revisions +
				", labels=" + labels +
				", status='" + status + '\'' +
				", number=" + number +
				", created='" + created + '\'' +
				", updated='" + updated + '\'' +
				", moreChanges=" + moreChanges +
				'}';
	}
}
