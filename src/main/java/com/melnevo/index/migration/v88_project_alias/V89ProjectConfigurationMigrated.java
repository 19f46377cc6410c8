package com.melnevo.index.migration.v88_project_alias;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The JSON of a project configuration with project aliases: the public id of
 * {@link V89ProjectConfigurationUnmigrated} becomes the first (primary) and only entry of {@code publicIds}.
 */
public class V89ProjectConfigurationMigrated {

	/** The public ids of the project; the first is the primary one. */
	@JsonProperty("publicIds")
	private final List<String> publicIds = new ArrayList<>();

	/** The other properties of the configuration, by name. */
	private final Map<String, JsonNode> otherProperties;

	/** Migrates the configuration. */
	public V89ProjectConfigurationMigrated(V89ProjectConfigurationUnmigrated unmigrated) {
		// Without a public id, the list stays empty rather than holding null.
		if (unmigrated.getPublicId() != null) {
			publicIds.add(unmigrated.getPublicId());
		}
		// The map is shared with the unmigrated configuration. It keeps insertion order, so the
		// other properties are written in the order they were read.
		otherProperties = unmigrated.getOtherProperties();
	}

	/** Returns the properties other than the public ids. */
	@JsonAnyGetter
	private Map<String, JsonNode> getOtherProperties() {
		// Jackson writes each entry as a top-level property beside publicIds, so the other
		// properties keep their place in the JSON.
		return otherProperties;
	}
}
