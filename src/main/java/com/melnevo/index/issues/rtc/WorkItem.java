package com.melnevo.index.issues.rtc;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.google.common.annotations.VisibleForTesting;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Representation of an RTC work item as it is parsed from the response of the work item query.
 */
public class WorkItem {

	/**
	 * The pattern matches values such as "2020-01-02T03:04:05.678+0100". The xxxx offset is
	 * written without a colon, so "+01:00" fails to parse.
	 */
	public static final DateTimeFormatter TIMESTAMP_FORMATTER = DateTimeFormatter
			.ofPattern("uuuu-MM-dd'T'HH:mm:ss.SSSxxxx");

	/** 'Type' custom attribute. */
	public static final String TYPE_FIELD_NAME = "Type";

	/* Fields parsed from the XML response */
	@XmlAttribute
	protected String href;
	/**
	 * The global numeric id, as opposed to itemId, the per-project id shown in the UI.
	 */
	protected long id;

	protected String summary;

	protected String description;

	@VisibleForTesting
	String itemId;
	@VisibleForTesting
	State state;

	/*
	 * RTC uses 'unassigned' as a pseudo-user to indicate that a work items does not have an assigned user. We convert
	 * this to null to avoid having 'unassigned' appear as a legitimate owner.
	 */
	@VisibleForTesting
	User creator;
	@VisibleForTesting
	User owner;

	@VisibleForTesting
	String creationDate;
	@VisibleForTesting
	String modified;

	/* custom attributes */
	@VisibleForTesting
	NamedAttribute projectArea;
	@VisibleForTesting
	NamedAttribute teamArea;

	@VisibleForTesting
	NamedAttribute severity;
	@VisibleForTesting
	NamedAttribute priority;
	@VisibleForTesting
	NamedAttribute type;

	@VisibleForTesting
	String tags;

	@VisibleForTesting
	IdAttribute parent;

	/**
	 * This field is null until addCustomField is called for the first time.
	 */
	@VisibleForTesting
	PairList<String, String> customFields;

	/** Outgoing Links of the work item */
	@JacksonXmlElementWrapper(useWrapping = false)
	@VisibleForTesting
	List<AuditableLink> auditableLinks;

	/** Returns the custom attributes of this work item. */
	public PairList<String, String> getAllCustomAttributes() {
		// Parsed custom fields come first, followed by the fixed attributes in a fixed order;
		// duplicate names are not merged.
		PairList<String, String> customAttributes = new PairList<>();
		if (customFields != null) {
			customAttributes.addAll(customFields);
		}

		addAttributeIfNotNull(customAttributes, "Severity", severity);
		addAttributeIfNotNull(customAttributes, "Priority", priority);
		addAttributeIfNotNull(customAttributes, TYPE_FIELD_NAME, type);
		addAttributeIfNotNull(customAttributes, "teamArea", teamArea);
		// Unlike the named attributes, Tags is added even when null, so the key is always present.
		customAttributes.add("Tags", tags);

		return customAttributes;
	}

	private static void addAttributeIfNotNull(PairList<String, String> attributes, String name,
											  NamedAttribute attributeToAdd) {
		if (attributeToAdd != null) {
			attributes.add(name, attributeToAdd.name);
		}
	}

	/** Returns the ID of this work item. */
	public String getId() {
		// An id missing from the input stays at 0 and is returned as "0".
		return String.valueOf(id);
	}

	/** Returns the project specific ID of this work item. */
	public String getItemId() {
		return itemId;
	}

	/** Returns the URL of this work item manifestation. */
	public String getHref() {
		return href;
	}

	/**
	 * Returns the owner of this work item (or <code>null</code> if no user is assigned, in which case RTC returns a
	 * user named 'unassigned').
	 */
	public String getOwner() {
		// An owner of "unassigned", compared without regard to case, is reported as null, the same
		// as a missing owner.
		if (owner != null && !owner.isUnassigned()) {
			return owner.name;
		}
		return null;
	}

	/** Returns the creator of this work item (or <code>null</code> none is specified). */
	public String getCreator() {
		if (creator != null && !creator.isUnassigned()) {
			return creator.name;
		}
		return null;
	}

	/** Returns the state of this work item. */
	public Pair<String, String> getState() {
		if (state == null) {
			// A pair of two nulls is returned instead of null, so callers can always unpack the
			// result.
			return new Pair<>(null, null);
		}
		return new Pair<>(state.name, state.group);
	}

	/** Returns the parent id of this work item. */
	public String getParentId() {
		if (parent == null) {
			return null;
		}
		return parent.id;
	}

	/** Returns the outgoing links of this work item. */
	public List<AuditableLink> getLinks() {
		return auditableLinks;
	}

	private static long parseJazzDateTimeString(String dateTimeString) {
		// This throws DateTimeParseException when the text does not match TIMESTAMP_FORMATTER and
		// NullPointerException when the date is absent.
		ZonedDateTime dateTime = ZonedDateTime.parse(dateTimeString, TIMESTAMP_FORMATTER);
		return dateTime.toInstant().toEpochMilli();
	}

	/** Returns the creation timestamp in unix format in milliseconds. */
	public long getCreationTimestamp() {
		return parseJazzDateTimeString(creationDate);
	}

	/** Returns the modification timestamp in unix format in milliseconds. */
	public long getModificationTimestamp() {
		return parseJazzDateTimeString(modified);
	}

	/** Adds a custom field mapping. */
	protected void addCustomField(String name, String value) {
		if (customFields == null) {
			customFields = new PairList<>();
		}
		customFields.add(name, value);
	}

	/** A user from RTC. */
	static class User {

		/** The pseudo-userId used if no user is assigned. */
		private static final String UNASSIGNED = "unassigned";

		/**
		 * The name of the user or the id if the name is not available. Possibly {@link #UNASSIGNED} if no user is
		 * assigned.
		 */
		public String name;

		/** Returns <code>true</code> if no user is assigned (in which case RTC returns a user 'unassigned'). */
		public boolean isUnassigned() {
			// This throws NullPointerException if name was never set, for example when a user
			// element has no name.
			return name.equalsIgnoreCase(UNASSIGNED);
		}

		@JsonCreator
		public User() {
			//for Jackson
		}

		public User(String name) {
			this.name = name;
		}

	}

	/** A state giving the name as well as a classification into different buckets. */
	static class State {

		/** The name of the state, e.g. "Reviewed". */
		public String name;

		/** The classification of the states into different state groups. */
		public String group;

		@JsonCreator
		public State() {
			//for Jackson
		}

		public State(String name, String group) {
			this.name = name;
			this.group = group;
		}

	}

	/**
	 * Matches paginated list responses.
	 */
	@XmlRootElement(name = "workitem")
	static class PaginatedList {
		@XmlAttribute
		public String href;

		@JacksonXmlElementWrapper(useWrapping = false)
		public List<WorkItem> workItem;

		PaginatedList(String href, List<WorkItem> workItems) {
			this.href = href;
			workItem = workItems;
		}
	}

	/**
	 * Matches an attribute and its name.
	 */
	static class NamedAttribute {

		/** The name of the attribute. */
		public String name;

		@JsonCreator
		public NamedAttribute() {
			//for Jackson
		}

		public NamedAttribute(String name) {
			this.name = name;
		}
	}

	/**
	 * Matches an attribute and its id ("@rel") value.
	 */
	static class IdAttribute {

		/**
		 * The id of the parent. Example: "http://project:9443/ccm/oslc/workitems/100".
		 */
		private String id;

		@JsonCreator
		public IdAttribute() {
			//for Jackson
		}

		public IdAttribute(String id) {
			this.id = id;
		}
	}

	/**
	 * Represents an auditable issue link. Matches the JSON structure used by RTC.
	 */
	public static class AuditableLink {

		String name;

		Ref targetRef;
		Ref sourceRef;

		/** Gets the name of this link. */
		public String getName() {
			return name;
		}

		/** Gets the reference type of the link target. */
		public String getTargetReferenceType() {
			if (targetRef != null && targetRef.referenceType != null) {
				// The raw literal is returned without checking it against the two known constants.
				return targetRef.referenceType.literal;
			}
			return null;
		}

		/** The item id of the target item. Only set if {@link #getTargetReferenceType()} is {@link RtcReferenceType#ITEM_REFERENCE_TYPE}. */
		public String getTargetItemId() {
			if (targetRef != null && targetRef.referencedItem != null) {
				return targetRef.referencedItem.itemId;
			}
			return null;
		}

		/** The item id of the source item. Only set if {@link #getTargetReferenceType()} is {@link RtcReferenceType#ITEM_REFERENCE_TYPE}. */
		public String getSourceItemId() {
			if (sourceRef != null && sourceRef.referencedItem != null) {
				return sourceRef.referencedItem.itemId;
			}
			return null;
		}

		/** The target URI. Only set if {@link #getTargetReferenceType()} is {@link RtcReferenceType#URI_REFERENCE_TYPE}. */
		public String getTargetUri() {
			if (targetRef != null && targetRef.uri != null) {
				return targetRef.uri;
			}
			return null;
		}

		@Override
		public String toString() {
			// Getters are used here so that missing references print as null instead of throwing.
			return "{Type: " + name + ", targetUri: " + getTargetUri() + ", sourceItem: " + getSourceItemId() +
					", targetItem: " + getTargetItemId() + "}";
		}
	}

	/** Reference type used in the REST API. */
	public static class RtcReferenceType {
		/** One of the reference type values that is used in the REST API. */
		public static final String URI_REFERENCE_TYPE = "URI_REFERENCE";
		/** One of the reference type values that is used in the REST API. */
		public static final String ITEM_REFERENCE_TYPE = "ITEM_REFERENCE";

		/** The literal value. Either {@link #URI_REFERENCE_TYPE} or {@link #ITEM_REFERENCE_TYPE}. */
		String literal;
	}

	/** Reference of an outgoing link. */
	static class Ref {
		/** URI of the target if {@link #referenceType} is {@link RtcReferenceType#URI_REFERENCE_TYPE}. */
		String uri;

		/** Serves as a discriminator to decide on how to interpret the uri and referencedItem fields. */
		RtcReferenceType referenceType;

		/** Reference to another item if {@link #referenceType} is {@link RtcReferenceType#ITEM_REFERENCE_TYPE}. */
		Item referencedItem;
	}

	/** Represents an item in RTC. */
	static class Item {
		/** The per-project id of the item. Used in the UI. */
		String itemId;

		@JsonCreator
		public Item() {
			//for Jackson
		}

		@VisibleForTesting
		Item(String itemId) {
			this.itemId = itemId;
		}

	}

	/**
	 * The history response is structured differently from a list of work items.
	 */
	static class History {
		@JacksonXmlElementWrapper(useWrapping = false)
		public List<WorkItem> itemHistory;

		@XmlRootElement(name = "workitem")
		static class Wrapper {
			/**
			 * The field name matches the workItem element that encloses the itemHistory entries.
			 */
			public History workItem;
		}
	}

}
