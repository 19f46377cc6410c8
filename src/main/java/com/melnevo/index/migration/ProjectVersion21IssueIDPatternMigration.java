package com.melnevo.index.migration;

import com.melnevo.core.migration.MigrationException;
import com.melnevo.index.migration.connector.ConnectorMigrationBase;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Renames the issue ID pattern and issue ID transformation options to their commit message variants
 * and introduces new options for branch names. 
 * If there are existing settings for the new options, we don't add new entries.
 */
public class ProjectVersion21IssueIDPatternMigration extends ConnectorMigrationBase {
	
	/** The old name of the issue id pattern */
	public final static String OLD_ISSUE_ID_PATTERN_PARAMETER_NAME = "Issue ID pattern";

	/** The old name of the issue id transformation pattern */
	public final static String OLD_ISSUE_ID_TRANSFORMATION_PARAMETER_NAME = "Issue ID transformation";

	/** The new name of the issue id pattern */
	private final static String NEW_ISSUE_ID_PATTERN_PARAMETER_NAME = "Issue ID pattern in commit messages";

	/** The new name of the issue id transformation */
	private final static String NEW_ISSUE_ID_TRANSFORMATION_PARAMETER_NAME = "Issue ID transformation in commit messages";

	/** The name of the option for issue ids that are defined in branch names */
	public final static String ISSUE_ID_BRANCHES_PATTERN = "Issue ID pattern in branch names";

	/** The name of the option for the issue id transformation pattern for branch names */
	public final static String ISSUE_ID_BRANCHES_TRANSFORMATION = "Issue id transformation in branch names";

	/**
	 * The connector type decides whether branch-name options are added later on.
	 */
	public ProjectVersion21IssueIDPatternMigration(String connectorType) {
		super(connectorType);
	}

	@Override
	public void migrate(Document document, Element connector) throws MigrationException {
		// Throws when the connector has no options element, so the null check below never skips
		// work.
		Element optionsElement = getOptionsElement(connector, getConnectorType());

		if (optionsElement != null) {
			// Rename issue id pattern
			renameEntryIfExists(optionsElement, OLD_ISSUE_ID_PATTERN_PARAMETER_NAME, NEW_ISSUE_ID_PATTERN_PARAMETER_NAME);
			// Rename issue id transformation
			renameEntryIfExists(optionsElement, OLD_ISSUE_ID_TRANSFORMATION_PARAMETER_NAME, NEW_ISSUE_ID_TRANSFORMATION_PARAMETER_NAME);
			// Add new issue id patterns if they don't exist yet
			// The "Commit Message Issues" connector is the only one where we do not add the branch name entries
			Element entryElement = getEntryElement(optionsElement, ISSUE_ID_BRANCHES_PATTERN);
			// Both branch-name options are added only when the pattern option is missing; an
			// existing transformation option is not checked.
			if (entryElement == null && !getConnectorType().equals("Commit Message Issues")) {
				// New options start empty.
				optionsElement.appendChild(createEntry(document, ISSUE_ID_BRANCHES_PATTERN, ""));
				optionsElement.appendChild(createEntry(document, ISSUE_ID_BRANCHES_TRANSFORMATION, ""));
			}
		}
	}

	/** Renames an element, but only if it exists. */
	private void renameEntryIfExists(Element optionsElement, String oldParameterName, String newParameterName) {
		// Only the first entry carrying the old name is renamed.
		Element issueIdPattern = getEntryElement(optionsElement, oldParameterName);
		if (issueIdPattern != null) {
			renameEntry(issueIdPattern, newParameterName);
		}
	}
}
