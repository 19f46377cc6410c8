package com.melnevo.index.requirements_tracing.tools.polarion.util;

import org.solmerio.engine.index.configuration.model.ERequirementsManagementTool;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Provides helper methods for handling polarion related data.
 */
public class PolarionUtils {

	/**
	 * Appends /ws/services to the url.
	 *
	 * @param url the polarion account url
	 */
	public static String buildConnectionString(String url) {
		String preparedUrl = StringUtils.stripSuffix(url, "/");
		return StringUtils.ensureEndsWith(preparedUrl, "/ws/services");
	}

	/**
	 * Generates the index key under which the custom fields of a work item type
	 * are stored.
	 *
	 * @param projectId the project in which the included work item type is
	 *                  located
	 */
	public static String generateExternalToolIssueCustomFieldsIndexKey(String projectId,
			String includedWorkItemType) {
		// Key format is "<tool name in lower case>#<projectId>#<work item type>"; readers of the
		// custom field index must build it the same way.
		StringBuilder builder = new StringBuilder();
		builder.append(ERequirementsManagementTool.POLARION.getReadableName().toLowerCase());
		builder.append("#");
		builder.append(projectId);
		builder.append("#");
		builder.append(includedWorkItemType);

		return builder.toString();
	}
}
