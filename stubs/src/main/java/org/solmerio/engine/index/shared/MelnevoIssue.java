// Stand-in for the host engine's org.solmerio.engine.index.shared.MelnevoIssue (not part of this program): only the members this program calls.
package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * An issue (or requirement) imported from an external issue tracker: its id, texts, timestamps, state and additional
 * fields (parallel lists of names and values).
 */
public class MelnevoIssue implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The id of the issue. */
	@JsonProperty("id")
	private final MelnevoIssueId id;

	/** The subject (title). */
	@JsonProperty("subject")
	private String subject;

	/** The assignee. */
	@JsonProperty("assignee")
	private String assignee;

	/** The author. */
	@JsonProperty("author")
	private String author;

	/** The description. */
	@JsonProperty("description")
	private String description;

	/** The creation timestamp. */
	@JsonProperty("created")
	private final long created;

	/** The timestamp of the last update. */
	@JsonProperty("updated")
	private long updated;

	/** The status. */
	@JsonProperty("status")
	private String status;

	/** Whether the issue is closed. */
	@JsonProperty("closed")
	private boolean closed;

	/** The URL of the issue in the external tool. */
	@JsonProperty("url")
	private final String url;

	/** The names of the additional fields. */
	@JsonProperty("additionalFieldNames")
	private final List<String> additionalFieldNames;

	/** The values of the additional fields, parallel to {@link #additionalFieldNames}. */
	@JsonProperty("additionalFieldValues")
	private final List<String> additionalFieldValues;

	/** The id of the parent issue, or {@code null}. */
	@JsonProperty("parentId")
	private final @Nullable MelnevoIssueId parentId;

	/** Creates an issue with all fields (a missing description is empty); the parent is given by its id. */
	@JsonCreator
	public MelnevoIssue(@JsonProperty("id") MelnevoIssueId id, @JsonProperty("subject") String subject,
			@JsonProperty("assignee") String assignee, @JsonProperty("author") String author,
			@JsonProperty("description") String description, @JsonProperty("created") long created,
			@JsonProperty("updated") long updated, @JsonProperty("status") String status,
			@JsonProperty("closed") boolean closed, @JsonProperty("url") String url,
			@JsonProperty("additionalFieldNames") List<String> additionalFieldNames,
			@JsonProperty("additionalFieldValues") List<String> additionalFieldValues,
			@JsonProperty("parentId") @Nullable MelnevoIssueId parentId) {
		this.id = id;
		this.subject = subject;
		this.assignee = assignee;
		this.author = author;
		this.description = StringUtils.emptyIfNull(description);
		this.created = created;
		this.updated = updated;
		this.status = status;
		this.closed = closed;
		this.url = url;
		this.additionalFieldNames = new ArrayList<>(additionalFieldNames);
		this.additionalFieldValues = new ArrayList<>(additionalFieldValues);
		this.parentId = parentId;
	}

	/**
	 * Creates an issue with all fields; the parent is given by its external id in the same connector as the issue
	 * (empty or {@code null} for none).
	 */
	public MelnevoIssue(MelnevoIssueId id, String subject, String assignee, String author, String description,
			long created, long updated, String status, boolean closed, String url, List<String> additionalFieldNames,
			List<String> additionalFieldValues, @Nullable String parentId) {
		this(id, subject, assignee, author, description, created, updated, status, closed, url, additionalFieldNames,
				additionalFieldValues, StringUtils.isEmpty(parentId) ? null : id.withExternalId(parentId));
	}

	/** Creates an open issue that only has its id and creation time. */
	public MelnevoIssue(MelnevoIssueId id, long created) {
		this(id, created, "");
	}

	/** Creates an open issue that only has its id, creation time and author. */
	public MelnevoIssue(MelnevoIssueId id, long created, String author) {
		this(id, "", "", author, "", created, created, "", false, "", new ArrayList<>(), new ArrayList<>(),
				(MelnevoIssueId) null);
	}

	/** Copy constructor. */
	public MelnevoIssue(MelnevoIssue other) {
		this(other.id, other.subject, other.assignee, other.author, other.description, other.created, other.updated,
				other.status, other.closed, other.url, other.additionalFieldNames, other.additionalFieldValues,
				other.parentId);
	}

	/** Returns the id. */
	public MelnevoIssueId getId() {
		return id;
	}

	/** Returns the internal id as a string. */
	public String getIdAsString() {
		return id.getInternalId();
	}

	/** Returns the subject. */
	public String getSubject() {
		return subject;
	}

	/** Sets the subject. */
	public void setSubject(String subject) {
		this.subject = subject;
	}

	/** Returns the assignee. */
	public String getAssignee() {
		return assignee;
	}

	/** Sets the assignee. */
	public void setAssignee(String assignee) {
		this.assignee = assignee;
	}

	/** Returns the author. */
	public String getAuthor() {
		return author;
	}

	/** Sets the author. */
	public void setAuthor(String author) {
		this.author = author;
	}

	/** Returns the description. */
	public String getDescription() {
		return description;
	}

	/** Sets the description. */
	public void setDescription(String description) {
		this.description = description;
	}

	/** Returns the creation timestamp. */
	public long getCreated() {
		return created;
	}

	/** Returns the timestamp of the last update. */
	public long getUpdated() {
		return updated;
	}

	/** Sets the timestamp of the last update. */
	public void setUpdated(long updated) {
		this.updated = updated;
	}

	/** Returns the status. */
	public String getStatus() {
		return status;
	}

	/** Sets the status. */
	public void setStatus(String status) {
		this.status = status;
	}

	/** Sets whether the issue is closed. */
	public void setClosed(boolean closed) {
		this.closed = closed;
	}

	/** Returns whether the issue is closed. */
	public boolean isClosed() {
		return closed;
	}

	/** Returns the URL. */
	public String getUrl() {
		return url;
	}

	/** Returns the names of the additional fields. */
	public List<String> getAdditionalFieldNames() {
		return additionalFieldNames;
	}

	/** Returns the values of the additional fields, parallel to the names. */
	public List<String> getAdditionalFieldValues() {
		return additionalFieldValues;
	}

	/** Returns the value of the additional field with the name, or {@code null}. */
	public @Nullable String getAdditionalFieldValue(String name) {
		int index = additionalFieldNames.indexOf(name);
		if (index < 0) {
			return null;
		}
		return additionalFieldValues.get(index);
	}

	/** Sets the value of an additional (custom) field, adding the field if it is not there yet. */
	public void setCustomField(String name, String value) {
		int index = additionalFieldNames.indexOf(name);
		if (index < 0) {
			additionalFieldNames.add(name);
			additionalFieldValues.add(value);
		} else {
			additionalFieldValues.set(index, value);
		}
	}

	/** Returns the external id of the parent issue, or {@code null}. */
	public @Nullable String getParentId() {
		if (parentId == null) {
			return null;
		}
		return parentId.getExternalId();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		MelnevoIssue other = (MelnevoIssue) o;
		return created == other.created && updated == other.updated && closed == other.closed
				&& Objects.equals(id, other.id) && Objects.equals(subject, other.subject)
				&& Objects.equals(assignee, other.assignee) && Objects.equals(author, other.author)
				&& Objects.equals(description, other.description) && Objects.equals(status, other.status)
				&& Objects.equals(url, other.url) && Objects.equals(additionalFieldNames, other.additionalFieldNames)
				&& Objects.equals(additionalFieldValues, other.additionalFieldValues)
				&& Objects.equals(parentId, other.parentId);
	}

	@Override
	public int hashCode() {
		return Objects.hash(id, subject, assignee, author, description, created, updated, status, closed, url,
				additionalFieldNames, additionalFieldValues, parentId);
	}

	/**
	 * The id of an issue: the id of the connector that imported it and the id of the issue in the external tool. Its
	 * internal (stored) form is {@code <connector id>|<external id>}.
	 */
	public static class MelnevoIssueId implements Serializable, Comparable<MelnevoIssueId> {

		private static final long serialVersionUID = 1L;

		/** The separator between connector id and external id in the internal id. */
		private static final char SEPARATOR = '|';

		/** The id of the connector that imported the issue. */
		@JsonProperty("connectorId")
		private final String connectorId;

		/** The id of the issue in the external tool. */
		@JsonProperty("externalId")
		private final String externalId;

		/** Creates the id. */
		@JsonCreator
		public MelnevoIssueId(@JsonProperty("connectorId") String connectorId,
				@JsonProperty("externalId") String externalId) {
			this.connectorId = connectorId;
			this.externalId = externalId;
		}

		/** Returns the connector id. */
		public String getConnectorId() {
			return connectorId;
		}

		/** Returns the id of the issue in the external tool. */
		public String getExternalId() {
			return externalId;
		}

		/** Returns the internal id ({@code <connector id>|<external id>}). */
		public String getInternalId() {
			return computeInternalId(connectorId, externalId);
		}

		/** Returns an id of the same connector with another external id. */
		public MelnevoIssueId withExternalId(String externalId) {
			return new MelnevoIssueId(connectorId, externalId);
		}

		/** Computes the internal id of a connector id and an external id ({@code null} is taken as empty). */
		public static String computeInternalId(String connectorId, @Nullable String externalId) {
			return connectorId + SEPARATOR + StringUtils.emptyIfNull(externalId);
		}

		/** Returns whether the string is an internal id (contains the separator). */
		public static boolean isValidInternalId(String id) {
			return id != null && id.indexOf(SEPARATOR) >= 0;
		}

		/** Parses an internal id. */
		public static MelnevoIssueId fromInternalId(String internalId) {
			int index = internalId.indexOf(SEPARATOR);
			if (index < 0) {
				throw new IllegalArgumentException("Not an internal issue id: " + internalId);
			}
			return new MelnevoIssueId(internalId.substring(0, index), internalId.substring(index + 1));
		}

		@Override
		public int compareTo(MelnevoIssueId other) {
			return getInternalId().compareTo(other.getInternalId());
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}
			if (!(o instanceof MelnevoIssueId)) {
				return false;
			}
			MelnevoIssueId other = (MelnevoIssueId) o;
			return Objects.equals(connectorId, other.connectorId) && Objects.equals(externalId, other.externalId);
		}

		@Override
		public int hashCode() {
			return Objects.hash(connectorId, externalId);
		}

		@Override
		public String toString() {
			return getInternalId();
		}
	}
}
