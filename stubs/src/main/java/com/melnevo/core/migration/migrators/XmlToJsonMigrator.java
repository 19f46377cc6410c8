// Stand-in for the host engine's com.melnevo.core.migration.migrators.XmlToJsonMigrator (not part of this program): only the members this program calls.
package com.melnevo.core.migration.migrators;

import java.io.IOException;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.melnevo.core.migration.MigrationException;

/** Turns a file stored as XML into the same content stored as JSON. */
public final class XmlToJsonMigrator {

	private XmlToJsonMigrator() {
		// static helpers only
	}

	/** Returns the JSON form of the XML. */
	public static String migrate(String xml) throws MigrationException {
		try {
			JsonNode tree = new XmlMapper().readTree(xml);
			return new ObjectMapper().writeValueAsString(tree);
		} catch (IOException e) {
			throw new MigrationException(e);
		}
	}
}
