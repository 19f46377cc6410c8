package com.melnevo.index.dashboard;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.Serializable;

import javax.annotation.Nullable;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** Base class for dashboard descriptions. */
@ExportToTypeScript
public abstract class DashboardDescriptorBase implements Serializable {

	/** {@link Serializable} version identifier. */
	private static final long serialVersionUID = 1L;

	/** Separator used to separate owner from the dashboard name to form the qualified name. */
	public static final String QUALIFIED_NAME_SEPARATOR = "/";

	/** The name. */
	@JsonProperty("name")
	@Nullable
	public String name;

	/** The owner of the dashboard. This is not necessarily the dashboard creator. */
	@JsonProperty("owner")
	public String owner;

	/** Stores the dashboard descriptorJSON as string */
	@JsonIgnore
	private String descriptorJSON;

	/** Returns the qualified name of the dashboard. */
	public String getQualifiedName() {
		// For example owner "alice" and name "Overview" give "alice/Overview"; a null name yields
		// "alice/null".
		return owner + QUALIFIED_NAME_SEPARATOR + name;
	}

	/**
	 * Returns the dashboard descriptor as JSON tree
	 *
	 * @throws AssertionError
	 *             if the descriptorJSON is not valid
	 */
	@JsonGetter("descriptor")
	public JsonNode getDescriptor() {
		try {
			// The descriptor is kept as a string and parsed again on every call, so callers get a
			// fresh tree.
			return JsonUtils.deserializeFromJson(descriptorJSON);
		} catch (JsonSerializationException e) {
			throw new AssertionError(
					"We expect that only valid JSON is stored in the dashboard descriptorJSON field!", e);
		}
	}

	/**
	 * Returns the dashboard descriptor as wire-format-independent JSON string.
	 */
	public String getDescriptorAsJson() {
		return descriptorJSON;
	}

	/** Sets the dashboard descriptor as wire-format-independent JSON string. */
	@JsonSetter("descriptor")
	public void setDescriptor(JsonNode descriptor) {
		// Stored as a string because JsonNode is not needed for Java serialization of this
		// Serializable class.
		this.descriptorJSON = JsonUtils.serializeToJSON(descriptor);
	}
}
