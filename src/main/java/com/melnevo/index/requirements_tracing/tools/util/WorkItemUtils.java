package com.melnevo.index.requirements_tracing.tools.util;

import org.solmerio.engine.index.configuration.model.ERequirementsManagementTool;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Utility class for operations related to external issue tracker work items
 */
public class WorkItemUtils {

	/** Generates the endpoint address for the Polarion endpoint. */
	public static String buildPolarionConnectionString(String url) {
		return StringUtils.ensureEndsWith(StringUtils.stripSuffix(url, "/"), "/ws/services");
	}

	/**
	 * Creates an index key for a Polarion external tool issue custom field in the
	 * given projectId and work item type
	 */
	public static String generatePolarionExternalToolIssueCustomFieldsIndexKey(String projectId,
			String includedWorkItemType) {
		StringBuilder builder = new StringBuilder();
		// The key has the form "polarion#<projectId>#<type>", for example
		// "polarion#P1#requirement"; the parts are not escaped, so a "#" inside projectId makes
		// keys ambiguous.
		builder.append(ERequirementsManagementTool.POLARION.getReadableName().toLowerCase());
		builder.append("#");
		builder.append(projectId);
		builder.append("#");
		builder.append(includedWorkItemType);
		return builder.toString();
	}

	/**
	 * Generates an abbreviation for the given input string that consists of the
	 * first letters of each 'word' in the input string (with each letter
	 * upper-cased)
	 */
	public static String generateWorkItemNameAbbreviation(String workItemTypeName) {
		// For example "user story" gives "US" and "  change  request" gives "CR"; an empty input
		// gives an empty string. Only spaces split words, not tabs.
		String[] words = workItemTypeName.split(" ");
		StringBuilder abbrevBuilder = new StringBuilder();
		for (String word : words) {
			String trimmedWord = word.trim();
			// Repeated or leading spaces yield empty words without a first letter
			if (trimmedWord.isEmpty()) {
				continue;
			}
			char firstLetterUpperCased = Character.toUpperCase(trimmedWord.charAt(0));
			abbrevBuilder.append(firstLetterUpperCased);
		}

		return abbrevBuilder.toString();
	}
}
