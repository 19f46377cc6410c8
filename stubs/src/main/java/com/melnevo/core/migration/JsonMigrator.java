// Stand-in for the host engine's com.melnevo.core.migration.JsonMigrator (not part of this program): only the members this program calls.
package com.melnevo.core.migration;

import java.util.Arrays;
import java.util.List;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

/** Parses a JSON object, applies JSON migrations in order and writes the JSON back. */
public class JsonMigrator {

	/** Reads and writes the JSON. */
	private static final ObjectMapper MAPPER = new ObjectMapper();

	/** The migrations, in the order they are applied. */
	private final List<? extends IJsonMigration> migrations;

	/** Creates a migrator for the migrations. */
	public JsonMigrator(List<? extends IJsonMigration> migrations) {
		this.migrations = migrations;
	}

	/** Creates a migrator for the migrations. */
	public JsonMigrator(IJsonMigration... migrations) {
		this(Arrays.asList(migrations));
	}

	/** Applies the migrations to the JSON object and returns the result. */
	public String migrate(String json) throws MigrationException {
		try {
			JsonNode node = MAPPER.readTree(json);
			if (!(node instanceof ObjectNode)) {
				throw new MigrationException("Expected a JSON object, but got: " + node.getNodeType());
			}
			for (IJsonMigration migration : migrations) {
				migration.migrateJson((ObjectNode) node);
			}
			return MAPPER.writeValueAsString(node);
		} catch (JsonProcessingException e) {
			throw new MigrationException(e);
		}
	}
}
