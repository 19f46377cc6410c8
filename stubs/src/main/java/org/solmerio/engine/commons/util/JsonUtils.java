// Stand-in for the host engine's org.solmerio.engine.commons.util.JsonUtils (not part of this program): only the members this program calls.
package org.solmerio.engine.commons.util;

import java.io.IOException;
import java.util.Optional;

import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/** Reads and writes JSON with one shared Jackson mapper. */
public final class JsonUtils {

	/**
	 * The shared mapper; it reads and writes fields (not getters and setters), ignores unknown properties and accepts
	 * single-quoted strings and unquoted field names when reading.
	 */
	private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper()
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
			.configure(JsonParser.Feature.ALLOW_SINGLE_QUOTES, true)
			.configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true)
			.setVisibility(PropertyAccessor.GETTER, Visibility.NONE)
			.setVisibility(PropertyAccessor.IS_GETTER, Visibility.NONE)
			.setVisibility(PropertyAccessor.SETTER, Visibility.NONE)
			.setVisibility(PropertyAccessor.FIELD, Visibility.ANY);

	private JsonUtils() {
		// static helpers only
	}

	/** Returns the shared mapper. */
	public static ObjectMapper getObjectMapper() {
		return OBJECT_MAPPER;
	}

	/** Writes the object as JSON; an object that cannot be written is a programming error. */
	public static String serializeToJSON(Object object) {
		try {
			return OBJECT_MAPPER.writeValueAsString(object);
		} catch (JsonProcessingException e) {
			throw new IllegalStateException("Could not write JSON", e);
		}
	}

	/** Reads JSON into a tree. */
	public static JsonNode deserializeFromJson(String json) throws JsonSerializationException {
		try {
			return OBJECT_MAPPER.readTree(json);
		} catch (IOException e) {
			throw new JsonSerializationException("Could not read JSON", e);
		}
	}

	/** Reads JSON into an object of the class. */
	public static <T> T deserializeFromJson(String json, Class<T> type) throws JsonSerializationException {
		try {
			return OBJECT_MAPPER.readValue(json, type);
		} catch (IOException e) {
			throw new JsonSerializationException("Could not read JSON as " + type.getName(), e);
		}
	}

	/** Reads JSON into an object of the referenced type. */
	public static <T> T deserializeFromJson(String json, TypeReference<T> type) throws JsonSerializationException {
		try {
			return OBJECT_MAPPER.readValue(json, type);
		} catch (IOException e) {
			throw new JsonSerializationException("Could not read JSON as " + type.getType(), e);
		}
	}

	/** Reads JSON into an object of the class; fails if the JSON is {@code null} or gives {@code null}. */
	public static <T> T deserializeFromJsonWithNullCheck(String json, Class<T> type) throws JsonSerializationException {
		if (json == null) {
			throw new JsonSerializationException("No JSON given to read as " + type.getName());
		}
		T result = deserializeFromJson(json, type);
		if (result == null) {
			throw new JsonSerializationException("JSON holds no " + type.getName() + ": " + json);
		}
		return result;
	}

	/** Returns whether the text is valid JSON. */
	public static boolean isValidJson(String json) {
		try {
			OBJECT_MAPPER.readTree(json);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Returns the child of the node under the key, or else under the key with its first letter in the other case
	 * (capitalized or lowercase).
	 */
	public static Optional<JsonNode> getWithCapitalizedOrLowercaseKey(JsonNode node, String key) {
		if (node.has(key)) {
			return Optional.of(node.get(key));
		}
		if (key.isEmpty()) {
			return Optional.empty();
		}
		char first = key.charAt(0);
		char swapped = Character.isUpperCase(first) ? Character.toLowerCase(first) : Character.toUpperCase(first);
		return Optional.ofNullable(node.get(swapped + key.substring(1)));
	}
}
