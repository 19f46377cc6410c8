package com.melnevo.index.dashboard;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.Serializable;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Base class for dashboard descriptors.
 */
@ExportToTypeScript
public abstract class DashboardDescriptorBase implements Serializable {

	/** Required version ID for {@link Serializable}. */
	private static final long serialVersionUID = 1L;

	/** The separator for the qualified dashboard name. */
	public static final String QUALIFIED_NAME_SEPARATOR = "/";

	/** The name of this dashboard. */
	@JsonProperty("name")
	public @Nullable String name;

	/** The group of this dashboard. */
	@JsonProperty("group")
	public @Nullable String group;

	/** The owner of this dashboard. */
	@JsonProperty("owner")
	public String owner;

	/** JSON representation of the descriptor. */
	@JsonIgnore
	private String descriptorJSON;

	/**
	 * Returns the name of this dashboard qualified with the name of the owner.
	 */
	public String getQualifiedName() {
		// For example, owner "alice" and name "Overview" give "alice/Overview"; a null name gives
		// "alice/null".
		return owner + QUALIFIED_NAME_SEPARATOR + name;
	}

	/** Returns the dashboard descriptor as a JsonNode. */
	@JsonGetter("descriptor")
	public JsonNode getDescriptor() {
		try {
			// Relies on the descriptor being set through setDescriptor first; parse failures are
			// treated as a broken invariant.
			return JsonUtils.deserializeFromJson(descriptorJSON);
		} catch (JsonSerializationException e) {
			throw new AssertionError(
					"We expect that only valid JSON is stored in the dashboard descriptorJSON field!", e);
		}
	}

	/** Returns the dashboard descriptor as a JSON string. */
	public String getDescriptorAsJson() {
		return descriptorJSON;
	}

	/** Sets the dashboard descriptor as a JsonNode. */
	@JsonSetter("descriptor")
	public void setDescriptor(JsonNode descriptor) {
		// Stored as a string, so the JSON text and not the node object is what gets serialized
		// with this class.
		descriptorJSON = JsonUtils.serializeToJSON(descriptor);
	}

}
