package com.melnevo.index.issues.jira;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/** Details about a field in Jira. */
public class FieldDetails {

	/** The identifier of the field. */
	@JsonProperty("id")
	private final String id;

	/** The human-friendly name of a field */
	@JsonProperty("name")
	private final String name;

	/** Details of the field's schema */
	@JsonProperty("schema")
	private final Schema schema;

	/** Whether the field is a custom field */
	@JsonProperty("custom")
	boolean custom;

	/**
	 * Schema of a field as reported by Jira; either value may be absent.
	 */
	public static class Schema {

		/** The type of the data */
		@JsonProperty("type")
		String type;

		/** If the field is a custom field, the URI from the schema entry */
		@JsonProperty("custom")
		String custom;

	}

	/**
	 * Only id, name and schema go through the constructor; the non-final custom flag is set by
	 * Jackson from the JSON property afterwards.
	 */
	@JsonCreator
	public FieldDetails(@JsonProperty("id") String id, @JsonProperty("name") String name,
			@JsonProperty("schema") Schema schema) {
		this.id = id;
		this.name = name;
		this.schema = schema;
	}

	/** Returns the identifier of the field. */
	public String getId() {
		return id;
	}

	/** Returns the name of the field. */
	public String getName() {
		return name;
	}

	/** Returns whether the field is custom. */
	public boolean isCustom() {
		return custom;
	}

	/** Returns the type of the field. Requires the field schema to be present. */
	public String getType() {
		// Throws a NullPointerException when the schema is missing; check hasSchema first.
		return schema.type;
	}

	/**
	 * Returns the custom URI of the field. Requires the field schema to be
	 * present.
	 */
	public String getCustomUri() {
		// Throws a NullPointerException when the schema is missing; check hasSchema first.
		return schema.custom;
	}

	/** Returns whether the field schema is set. */
	public boolean hasSchema() {
		return schema != null;
	}
}
