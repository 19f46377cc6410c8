/*
 * Appends a commented objectpaths pattern to the "Included file names" option of connectors whose
 * option lists a pattern ending in ".abap". The ConfigurationMigrationBase helpers locate and read
 * the option. Nothing is written when the pattern is already one of the listed tokens.
 */
package com.melnevo.index.migration;

import com.melnevo.core.migration.MigrationException;
import com.melnevo.index.migration.connector.ConnectorMigrationBase;

import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Adds the objectpaths files to the included file names of connectors that include ABAP files.
 */
public class ProjectVersion12IncludeObjectPathsMigration extends ConnectorMigrationBase {

	private static final String OBJECTPATHS_COMMENT =
			"## Files containing full path information for all objects";
	private static final String OBJECTPATHS_FILES_ENTRY =
			"objectPaths/**.objectpaths";
	private static final Pattern OBJECTPATHS_PATTERN =
			Pattern.compile("[\n,]\\s*objectPaths/\\*\\*.objectpaths");

	public ProjectVersion12IncludeObjectPathsMigration(String connectorType) {
		super(connectorType);
	}

	@Override
	public void migrate(Document document, Element connector) throws MigrationException {

		Element optionsElement = getOptionsElement(connector, getConnectorType());
		// getOptionsElement throws when the connector has no options child; includesSourceFiles
		// returns false when the "Included file names" entry is missing.
		if (optionsElement != null && includesSourceFiles(optionsElement, ".abap")) {
			// Process "Included file names".
			Element entryElement = getEntryElement(optionsElement, "Included file names");
			String includedFileNamesValue = getEntryValue(entryElement);

			// Makes a second run a no-op, because it finds the pattern as a token and changes
			// nothing.
			if (entryElement != null && !containsObjectPathsFilesEntry(includedFileNamesValue)) {
				setEntryValue(entryElement, includedFileNamesValue + "\n\n" + OBJECTPATHS_COMMENT + "\n"
						+ OBJECTPATHS_FILES_ENTRY);
			}
		}
	}

	private static boolean containsObjectPathsFilesEntry(String includedFileNamesValue) {
		return Stream.of(includedFileNamesValue.split("[,\\s\\n]+"))
				.anyMatch(s -> s.equals(OBJECTPATHS_FILES_ENTRY));
	}
}
