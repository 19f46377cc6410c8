/*
 * Static Polarion helpers that turn a server URL into its web services endpoint, build a
 * '#'-separated custom-fields index key, and abbreviate work item type names to their initials.
 */
package com.melnevo.index.requirements_tracing.tools.polarion.util;

import org.solmerio.engine.index.configuration.model.ERequirementsManagementTool;
import org.solmerio.lib.commons.string.StringUtils;

public class PolarionUtils {

    public static String buildConnectionString(String url) {
        return StringUtils.ensureEndsWith(
                StringUtils.stripSuffix(url, "/"),
                "/ws/services");
    }

    /**
     * The key joins the lower-cased Polarion tool name, project id and work item type with '#'.
     */
    public static String generateExternalToolIssueCustomFieldsIndexKey(String projectId, String includedWorkItemType) {
        StringBuilder builder = new StringBuilder();
        builder.append(ERequirementsManagementTool.POLARION.getReadableName().toLowerCase());
        builder.append("#");
        builder.append(projectId);
        builder.append("#");
        builder.append(includedWorkItemType);

        return builder.toString();
    }

    public static String generateWorkItemNameAbbreviation(String workItemTypeName) {
        String[] words = workItemTypeName.split(" ");

        StringBuilder abbrevBuilder = new StringBuilder();
        for (String word : words) {
            // Each space-separated word must be non-empty, since charAt(0) needs a first
            // character; for example, 'System Requirement' gives 'SR'.
            char firstLetterUpperCased = Character.toUpperCase(word.trim().charAt(0));
            abbrevBuilder.append(firstLetterUpperCased);
        }

        return abbrevBuilder.toString();
    }

}
