/*
 * Turns a project configuration into a flat map from dotted property paths to text values, so that
 * two instances can be compared key by key. The public constructor converts the configuration into
 * a Jackson tree, drops the internal id and the connector list, and stores each connector's tree
 * separately under its identifier. The JsonCreator constructor restores both fields from their
 * serialized form. getValues flattens the project tree with no prefix and each connector under
 * "connectors.<identifier>", then drops entries with empty text.
 */
package com.melnevo.index.admin.instance_comparison.snapshot.contributions.project;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.ValueNode;
import com.google.common.annotations.VisibleForTesting;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.StringInstanceComparisonValue;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;

/** Project configuration for a project */
/* package */ class ProjectConfigurationComparisonContribution extends ProjectComparisonContributionBase {
	private static final long serialVersionUID = 1L;
	private static final String JSON_PROPERTY_SEPARATOR = ".";

	private static final String PROJECT_CONFIGURATION_PROPERTY = "projectConfiguration";
	private static final String CONNECTOR_CONFIGURATIONS_PROPERTY = "connectorConfigurations";

	@JsonProperty(PROJECT_CONFIGURATION_PROPERTY)
	private final ObjectNode projectConfiguration;

	@JsonProperty(CONNECTOR_CONFIGURATIONS_PROPERTY)
	private final Map<String, JsonNode> connectorConfigurations;

	@JsonCreator
	/* package */ ProjectConfigurationComparisonContribution(
			@JsonProperty("contributor") String contributor,
			@JsonProperty(PROJECT_PROPERTY) String project,
			@JsonProperty(PROJECT_CONFIGURATION_PROPERTY) ObjectNode projectConfiguration,
			@JsonProperty(CONNECTOR_CONFIGURATIONS_PROPERTY) Map<String, JsonNode> connectorConfigurations) {
		super(contributor, project);
		this.projectConfiguration = projectConfiguration;
		this.connectorConfigurations = connectorConfigurations;
	}

	public ProjectConfigurationComparisonContribution(
			String contributor, String project, ProjectConfiguration projectConfiguration) {
		super(contributor, project);

		ObjectMapper objectMapper = JsonUtils.getObjectMapper();
		// The cast requires the configuration to serialize to a JSON object; any other tree type
		// throws ClassCastException.
		this.projectConfiguration = (ObjectNode) objectMapper.valueToTree(projectConfiguration);

		// the internal id is not compared, the connectors are compared separately below
		this.projectConfiguration.remove("internalId");
		this.projectConfiguration.remove("connectors");

		this.connectorConfigurations = new HashMap<>();
		for (ConnectorConfiguration connector : projectConfiguration.getConnectors()) {
			// Map.put replaces, so if two connectors share an identifier, only the later one is
			// kept.
			connectorConfigurations.put(connector.getIdentifier(), objectMapper.valueToTree(connector));
		}
	}

	@Override
	public Map<String, StringInstanceComparisonValue> getValues() {
		// An empty prefix keeps top-level keys free of a leading dot, giving "name" rather than
		// ".name".
		Map<String, String> result = asFlatJson(projectConfiguration, "");
		for (Map.Entry<String, JsonNode> connectorConfiguration : connectorConfigurations.entrySet()) {
			// A connector "c1" with field "url" yields the key "connectors.c1.url".
			String keyPrefix = "connectors." + connectorConfiguration.getKey();
			result.putAll(asFlatJson(connectorConfiguration.getValue(), keyPrefix));
		}

		// Empty strings are dropped, so a field set to "" compares the same as an absent one; a
		// JSON null becomes the text "null" and is kept.
		Predicate<Map.Entry<String, String>> valueNotEmpty = entry -> !entry.getValue().isEmpty();
		return result.entrySet().stream().filter(valueNotEmpty)
				.collect(Collectors.toMap(Map.Entry::getKey,
						entry -> new StringInstanceComparisonValue(entry.getKey(), entry.getValue())));
	}

	@VisibleForTesting
	static Map<String, String> asFlatJson(JsonNode root, String prefix) {
		Map<String, String> result = new HashMap<>();
		handleNode(root, prefix, result);
		return result;
	}

	private static void handleNode(JsonNode node, String key, Map<String, String> result) {
		// Any other node type adds nothing to the result.
		if (node.isValueNode()) {
			handleValueNode((ValueNode) node, key, result);
		} else if (node.isObject()) {
			handleObjectNode((ObjectNode) node, key, result);
		} else if (node.isArray()) {
			handleArrayNode((ArrayNode) node, key, result);
		}
	}

	private static void handleValueNode(ValueNode node, String key, Map<String, String> result) {
		result.put(key, node.asText());
	}

	private static void handleObjectNode(ObjectNode node, String key, Map<String, String> result) {
		String prefix = key;
		// Only the root arrives with an empty key, and it gets no separator.
		if (!prefix.isEmpty()) {
			prefix = key + JSON_PROPERTY_SEPARATOR;
		}

		Iterator<String> iter = node.fieldNames();
		while (iter.hasNext()) {
			String fieldName = iter.next();
			JsonNode childNode = node.get(fieldName);
			// Recursion builds nested paths: {"a":{"b":1}} produces "a.b" with the value "1". An
			// empty object adds no entry.
			handleNode(childNode, prefix + fieldName, result);
		}
	}

	private static void handleArrayNode(ArrayNode node, String key, Map<String, String> result) {
		int elementIndex = 0;
		Iterator<JsonNode> iter = node.elements();
		while (iter.hasNext()) {
			JsonNode next = iter.next();
			// ["x","y"] under key "tags" produces "tags[0]"="x" and "tags[1]"="y". An empty array
			// adds no entry.
			handleNode(next, key + "[" + elementIndex + "]", result);
			elementIndex++;
		}
	}

}
