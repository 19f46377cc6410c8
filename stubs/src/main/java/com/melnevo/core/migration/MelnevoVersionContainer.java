// Stand-in for the host engine's com.melnevo.core.migration.MelnevoVersionContainer (not part of this program): only the members this program calls.
package com.melnevo.core.migration;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.charset.StandardCharsets;

import org.solmerio.engine.commons.util.JsonUtils;

/**
 * A stored object with the version of its format: the JSON {"version": "VERSION_NAME", "content": "..."}, whose
 * content is the text of the object in that version's format. Reading applies the migrations of all newer versions
 * (the constants after the stored one, up to the current one) and then reads the content as JSON. A migration that
 * returns null marks the object as one that can't be migrated: reading then yields null.
 */
public class MelnevoVersionContainer {

	/** The key of the version. */
	private static final String VERSION_KEY = "version";

	/** The key of the content. */
	private static final String CONTENT_KEY = "content";

	/** Reads the object, migrating it from its stored version to the current one; null if it can't be migrated. */
	public static <T> T fromJson(String json, Class<T> type, IJsonFileVersion<T> currentVersion, String description)
			throws MigrationException {
		try {
			JsonNode container = JsonUtils.getObjectMapper().readTree(json);
			JsonNode versionNode = container.get(VERSION_KEY);
			JsonNode contentNode = container.get(CONTENT_KEY);
			if (versionNode == null || contentNode == null) {
				throw new MigrationException(createInvalidVerisonErrorMessage(description));
			}
			Enum<?> current = (Enum<?>) currentVersion;
			Enum<?>[] versions = current.getDeclaringClass().getEnumConstants();
			int storedOrdinal = -1;
			for (Enum<?> version : versions) {
				if (version.name().equals(versionNode.asText())) {
					storedOrdinal = version.ordinal();
				}
			}
			if (storedOrdinal < 0) {
				throw new MigrationException(createInvalidVerisonErrorMessage(description));
			}
			String content = contentNode.isTextual() ? contentNode.asText() : contentNode.toString();
			for (Enum<?> version : versions) {
				if (version.ordinal() > storedOrdinal && version.ordinal() <= current.ordinal()) {
					content = ((IJsonFileVersion<?>) version).migrate(content);
					if (content == null) {
						return null;
					}
				}
			}
			return JsonUtils.getObjectMapper().readValue(content, type);
		} catch (JsonProcessingException e) {
			throw new MigrationException("Invalid " + description + ": " + e.getMessage(), e);
		}
	}

	/** Reads the object from UTF-8 encoded JSON, migrating it from its stored version to the current one. */
	public static <T> T fromJson(byte[] json, Class<T> type, IJsonFileVersion<T> currentVersion, String description)
			throws MigrationException {
		return fromJson(new String(json, StandardCharsets.UTF_8), type, currentVersion, description);
	}

	/** Writes the object in the format of the version. */
	public static <T> String toJson(T object, IJsonFileVersion<T> version) throws JsonProcessingException {
		ObjectNode container = JsonUtils.getObjectMapper().createObjectNode();
		container.put(VERSION_KEY, ((Enum<?>) version).name());
		container.put(CONTENT_KEY, JsonUtils.getObjectMapper().writeValueAsString(object));
		return JsonUtils.getObjectMapper().writeValueAsString(container);
	}

	/** Returns the message for a stored object without valid version. */
	public static String createInvalidVerisonErrorMessage(String description) {
		return "The " + description + " has no valid version. It was probably written by a newer or an unknown version.";
	}
}
