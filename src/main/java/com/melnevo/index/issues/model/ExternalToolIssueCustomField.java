package com.melnevo.index.issues.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import javax.annotation.Nullable;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Representation of a single custom field of an issue that is transported to
 * melnevo
 */
@ExportToTypeScript
public class ExternalToolIssueCustomField implements Serializable {

	/**
	 * Fixed at 1 so instances serialized earlier still deserialize; change it only when the
	 * serialized form becomes incompatible.
	 */
	private static final long serialVersionUID = 1L;

	@JsonProperty("id")
	private final String id;
	@JsonProperty("name")
	private final String name;
	@JsonProperty("userName")
	private final boolean userName;
	@Nullable
	@JsonProperty("type")
	private final String type;
	/**
	 * Not final and not a constructor parameter, so it starts as null and is filled in later
	 * through setValue.
	 */
	@Nullable
	@JsonProperty("value")
	private String value;

	/**
	 * Jackson builds instances through this constructor; "value" is not read here, so it stays
	 * null until set.
	 */
	@JsonCreator
	public ExternalToolIssueCustomField(
			@JsonProperty("id" ) String id,
			@JsonProperty("name") String name,
			@JsonProperty("userName") boolean userName,
			@Nullable @JsonProperty("type") String type) {
		this.id = id;
		this.name = name;
		this.userName = userName;
		this.type = type;
	}

	/** Returns the identifier on which the field is uniquely identified in its parent system */
	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public boolean isUserName() {
		return userName;
	}

	/**
	 * May return null, since the type is optional.
	 */
	public String getType() {
		return type;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
