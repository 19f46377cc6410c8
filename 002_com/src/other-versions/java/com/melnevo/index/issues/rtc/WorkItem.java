package com.melnevo.index.issues.rtc;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Deserializable structure of a Jazz RTC work item
 */
@SuppressWarnings("unused")
/* package */ class WorkItem {

	/**
	 * Timestamp format used by RTC
	 */
	public static final DateTimeFormatter TIMESTAMP_FORMATTER = DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm:ss" +
			".SSSxxxx");

	/**
	 * The hypertext reference URL of this work item
	 */
	@XmlAttribute
	public String href;

	/**
	 * The ID of this work item
	 */
	public long id;

	/**
	 * The summary of this work item
	 */
	public String summary;

	/**
	 * The description of this work item
	 */
	public String description;

	/**
	 * The state of this work item
	 */
	public State state;

	/**
	 * The creator of this work item
	 */
	public User creator;

	/**
	 * The owner of this work item
	 */
	public User owner;

	/**
	 * The creation date of this work item
	 */
	public String creationDate;

	/**
	 * The last modification timestamp of this work item
	 */
	public String modified;

	/**
	 * The project area this work item is in
	 */
	public ProjectArea projectArea;

	/**
	 * The team area of this work item
	 */
	public TeamArea teamArea;

	/**
	 * The RTC extension attributes of this work item
	 */
	@JacksonXmlElementWrapper(useWrapping = false)
	public List<Extension> allExtensions;

	/**
	 * The severity of this work item
	 */
	public NamedAttribute severity;

	/**
	 * The priority of this work item
	 */
	public NamedAttribute priority;

	/**
	 * The type of this work item
	 */
	public NamedAttribute type;

	/**
	 * The tags of this work item, space-separated
	 */
	public String tags;

	/**
	 * Finds the standard attributes (e.g. priority, severity) and extension attributes and returns them as a list of
	 * extensions.
	 */
	public List<Extension> getAllCustomAttributes() {
		// A fresh list per call, so appending the standard attributes never alters allExtensions.
		List<Extension> customAttributes = new ArrayList<>();
		// allExtensions may be null, and then only the standard attributes are returned.
		if (allExtensions != null) {
			customAttributes.addAll(allExtensions);
		}
		// Severity, priority and type must be present, since a missing one throws
		// NullPointerException here. Tags may be null and are passed on as a null value.
		customAttributes.add(new Extension("Severity", severity.name));
		customAttributes.add(new Extension("Priority", priority.name));
		customAttributes.add(new Extension("Type", type.name));
		customAttributes.add((new Extension("Tags", tags)));

		// The team area entry appears only when set, so the attribute count can differ between
		// work items.
		if (teamArea != null) {
			customAttributes.add((new Extension("teamArea", teamArea.name)));
		}

		return customAttributes;
	}

	/**
	 * Extracts the timestamp from a DateTime string as used within the work item. Returns the epoc time in
	 * milliseconds.
	 */
	private static long parseJazzDateTimeString(String dateTimeString) {
		// Requires exactly three fraction digits and an offset without a colon, such as +0100. Any
		// other shape throws DateTimeParseException.
		ZonedDateTime dateTime = ZonedDateTime.parse(dateTimeString, TIMESTAMP_FORMATTER);
		return dateTime.toInstant().toEpochMilli();
	}

	/**
	 * Returns the creation date timestamp of this work item.
	 */
	public long getCreationTimestamp() {
		// creationDate must be non-null, otherwise parsing throws.
		return parseJazzDateTimeString(creationDate);
	}

	/**
	 * Returns the modification timestamp of this work item.
	 */
	public long getModificationTimestamp() {
		// modified must be non-null, since history filtering and conversion both call this.
		return parseJazzDateTimeString(modified);
	}

	static class ProjectArea {

		public String name;
	}

	static class TeamArea {

		public String name;
	}

	static class User {
		private static final String UNASSIGNED = "unassigned";

		public String name;

		public boolean isUnassigned() {
			// name must be non-null. The check ignores case, so "Unassigned" also matches.
			return name.equalsIgnoreCase(UNASSIGNED);
		}
	}

	static class State {

		/**
		 * Name of the state, e.g. In progress
		 */
		public String name;

		/**
		 * Group of the state, e.g. open or closed
		 */
		public String group;
	}

	/**
	 * A paginated list of work items
	 */
	@XmlRootElement(name = "workitem")
	static class PaginatedList {

		/**
		 * Hypertext Reference for the next page of results.
		 */
		@XmlAttribute
		public String href;

		/**
		 * The work items on this page.
		 */
		@JacksonXmlElementWrapper(useWrapping = false)
		public List<WorkItem> workItem;
	}

	/**
	 * Equality is by display name and value, so two attributes with the same pair are equal.
	 */
	static class Extension {

		/**
		 * This extension's display name.
		 */
		public String displayName;

		/**
		 * This extension's display value.
		 */
		public String displayValue;

		/**
		 * Needed for the Jackson serialisation.
		 */
		@JsonCreator
		public Extension() {
			// Needed for the Jackson serialisation
		}

		/**
		 * Constructor that allows creating an artificial object.
		 */
		public Extension(String displayName, String displayValue) {
			this.displayName = displayName;
			this.displayValue = displayValue;
		}

		@Override
		public int hashCode() {
			// Consistent with equals, and either field may be null.
			return Objects.hash(displayName, displayValue);
		}

		@Override
		public boolean equals(Object obj) {
			// instanceof also rejects null.
			if (!(obj instanceof Extension)) {
				return false;
			}
			Extension other = (Extension) obj;
			return Objects.equals(this.displayName, other.displayName) && Objects.equals(this.displayValue,
					other.displayValue);
		}
	}

	static class NamedAttribute {

		/**
		 * Name of the attribute, e.g. High
		 */
		public String name;
	}

	/**
	 * Each history entry is a full work item snapshot, so it converts exactly like a current item.
	 */
	static class History {

		/**
		 * The list of history entries on this page.
		 */
		@JacksonXmlElementWrapper(useWrapping = false)
		public List<WorkItem> itemHistory;

		/**
		 * Uses the same root element name as PaginatedList.
		 */
		@XmlRootElement(name = "workitem")
		static class Wrapper {
			public History workItem;
		}
	}
}
