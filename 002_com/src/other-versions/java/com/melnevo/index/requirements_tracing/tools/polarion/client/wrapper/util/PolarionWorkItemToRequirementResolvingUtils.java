/*
 * Turns Polarion tracker work items into Requirement objects for requirements tracing. The list
 * method runs each item through buildRequirement and pairs the result with its last-updated time,
 * keeping the input order. buildRequirement reads the item's fields into a RequirementBuilder,
 * using helper resolvers for components, assignees, description and parent id, and a
 * caller-supplied map to translate status ids.
 */
package com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper.util;

import static com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper.util.PolarionWorkItemFieldResolvingUtils.resolveWorkItemAssignees;
import static com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper.util.PolarionWorkItemFieldResolvingUtils.resolveWorkItemComponents;
import static com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper.util.PolarionWorkItemFieldResolvingUtils.resolveWorkItemDescription;
import static com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper.util.PolarionWorkItemFieldResolvingUtils.resolveWorkItemParentId;

import com.polarion.ws.TrackerWebService_types.WorkItem;
import com.melnevo.index.requirements_tracing.model.Requirement;
import com.melnevo.index.requirements_tracing.tools.polarion.model.polarion.EPolarionAdditionalFieldName;
import com.melnevo.index.requirements_tracing.tools.polarion.model.polarion.EPolarionDefaultRequirementResolution;
import com.melnevo.index.requirements_tracing.tools.polarion.model.polarion.EPolarionDefaultRequirementSeverity;

import java.util.List;
import java.util.Map;

import org.solmerio.lib.commons.collections.PairList;

public class PolarionWorkItemToRequirementResolvingUtils {

    public static PairList<Long, Requirement> buildRequirementsWithLastUpdatedTimestamp(List<WorkItem> requirementItems,
                                                                                        Map<String, String> possibleStatuses,
                                                                                        String workItemBaseUrl) {
        PairList<Long, Requirement> requirements = new PairList<>();
        for (WorkItem item : requirementItems) {
            Requirement requirement = buildRequirement(item, possibleStatuses, workItemBaseUrl);
            // The pair key is the requirement's updated value, which buildRequirement sets from
            // the work item's updated time in milliseconds; an empty input list yields an empty
            // PairList.
            requirements.add(requirement.getUpdated(), requirement);
        }

        return requirements;
    }

    /**
     * Components, severity and resolution are passed as additional field values in that order next
     * to the readable field names; for components ["A", "B"] the first value is "A, B", and with
     * no components it is "". The URL is the base string with the item id appended directly, with
     * no separator added. A status id missing from possibleStatuses leaves the status null.
     */
    public static Requirement buildRequirement(WorkItem item, Map<String, String> possibleStatuses, String workItemBaseUrl) {

        // resolve the composite fields into string lists
        List<String> additionalFieldNames = EPolarionAdditionalFieldName.readableNamesAsList();
        // components are joined into a single comma-separated value
        List<String> additionalFieldValues = List.of(
                resolveWorkItemComponents(item).stream()
                        .reduce((partialComponentList, next) -> partialComponentList +", "+next)
                        .orElse(""),
                EPolarionDefaultRequirementSeverity.resolve(item.getSeverity()).toString(),
                EPolarionDefaultRequirementResolution.resolve(item.getResolution()).toString());

        List<String> assignees = resolveWorkItemAssignees(item);
        Requirement.RequirementBuilder builder = new Requirement.RequirementBuilder(
                item.getId(),
                item.getCreated().getTimeInMillis(),
                additionalFieldNames,
                additionalFieldValues,
                workItemBaseUrl+item.getId(),
                resolveWorkItemParentId(item).orElse(null))
                // the first assignee is the main one, any further ones are added as additional assignees below
                .assignee(assignees.stream().findFirst().orElse(null))
                .author(item.getAuthor().getId())
                .updated(item.getUpdated().getTimeInMillis())
                .description(resolveWorkItemDescription(item))
                .status(possibleStatuses.get(item.getStatus().getId()))
                .subject(item.getTitle());

        // The main assignee is already set, so only indices 1 onward are added: with three
        // assignees, the second and third become additional assignees, while zero or one assignee
        // skips this call.
        if (assignees.size() > 1)
            builder = builder.additionalAssignees(assignees.subList(1, assignees.size()));

        return builder.build();
    }
}
