package com.melnevo.index.migration.v88_project_alias;

import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The JSON of a project configuration before project aliases: the project has the one public id
 * {@code publicId}. All other properties are kept as they are.
 */
public class V89ProjectConfigurationUnmigrated {

	/** The public id of the project. */
	@JsonProperty("publicId")
	private String publicId;

	/** The other properties of the configuration, by name. */
	private final Map<String, JsonNode> otherProperties = new LinkedHashMap<>();

	/** Keeps a property other than the public id. */
	@JsonAnySetter
	private void setOtherProperty(String name, JsonNode value) {
		// Jackson calls this for every property other than publicId. A repeated name keeps its
		// last value.
		otherProperties.put(name, value);
	}

	/** Returns the public id of the project, or {@code null}. */
	public String getPublicId() {
		// Null if the JSON has no publicId property or its value is null.
		return publicId;
	}

	/** Returns the properties other than the public id. */
	public Map<String, JsonNode> getOtherProperties() {
		return otherProperties;
	}
}
