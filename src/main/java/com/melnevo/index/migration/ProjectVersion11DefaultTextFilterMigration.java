package com.melnevo.index.migration;

import com.melnevo.core.migration.MigrationException;
import com.melnevo.index.migration.connector.ConnectorMigrationBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Removes the default text filters for AMDP (ABAP Managed Database Procedures) from the text filter option of
 * connectors: since project version 11 the ABAP connector applies them itself, so they must not be configured.
 */
public class ProjectVersion11DefaultTextFilterMigration extends ConnectorMigrationBase {

	/**
	 * The text filters that exclude the SQLScript of AMDP method implementations (from "BY DATABASE PROCEDURE" or
	 * "BY DATABASE FUNCTION" to the method's end). Commas are escaped as "\," as in the text filter option.
	 */
	public static final List<String> DEFAULT_AMDP_TEXT_FILTERS = Arrays.asList(
			"(?is)BY\\s+DATABASE\\s+PROCEDURE\\b.*?(?=ENDMETHOD)",
			"(?is)BY\\s+DATABASE\\s+FUNCTION\\b.*?(?=ENDMETHOD)");

	/** The name of the text filter option. */
	private static final String TEXT_FILTER_OPTION = "Text filter";

	public ProjectVersion11DefaultTextFilterMigration(String connectorType) {
		super(connectorType);
	}

	@Override
	public void migrate(Document document, Element connector) throws MigrationException {
		Element optionsElement = getOptionsElement(connector, getConnectorType());
		// Connectors without an options element are left unchanged.
		if (optionsElement == null) {
			return;
		}
		Element entryElement = getEntryElement(optionsElement, TEXT_FILTER_OPTION);
		// Connectors without a text filter option are left unchanged.
		if (entryElement == null) {
			return;
		}
		List<String> keptLines = new ArrayList<>();
		// Lines are split on "\n" only; any "\r" stays on a kept line and is written back as it
		// was.
		for (String line : getEntryValue(entryElement).split("\n")) {
			// Only lines equal to a default filter after trimming are removed; a variant with
			// other flags or spacing is kept.
			if (!DEFAULT_AMDP_TEXT_FILTERS.contains(line.trim())) {
				keptLines.add(line);
			}
		}
		// If every line was a default filter, the option is set to an empty string rather than
		// removed.
		setEntryValue(entryElement, String.join("\n", keptLines));
	}
}
