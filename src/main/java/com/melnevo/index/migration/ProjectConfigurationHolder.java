package com.melnevo.index.migration;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;

/**
 * The JSON of a project configuration as the project configuration migrations see it: the connectors, which they
 * rewrite, and all other properties, which they write back unchanged.
 */
public class ProjectConfigurationHolder {

	/** The connectors. */
	@JsonProperty("connectors")
	public List<ConnectorConfiguration> connectors = new ArrayList<>();

	/** The other properties of the configuration, by name. */
	private final Map<String, JsonNode> otherProperties = new LinkedHashMap<>();

	/** Keeps a property other than the connectors. */
	@JsonAnySetter
	private void setOtherProperty(String name, JsonNode value) {
		// Every JSON property other than connectors lands here; the LinkedHashMap keeps the input
		// order for writing back.
		otherProperties.put(name, value);
	}

	/** Returns the properties other than the connectors. */
	@JsonAnyGetter
	private Map<String, JsonNode> getOtherProperties() {
		// Jackson writes these entries back as top-level properties next to connectors, so a
		// migration changes only the connectors.
		return otherProperties;
	}
}
