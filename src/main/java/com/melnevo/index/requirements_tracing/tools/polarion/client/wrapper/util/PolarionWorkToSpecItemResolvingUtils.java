/*
 * Turns Polarion work items into SpecItem objects, reading assignees, links, description, custom
 * fields and type info through PolarionWorkItemFieldResolvingUtils and the import configuration.
 * buildSpecItemsWithLastUpdatedTimestamp builds one SpecItem per work item and pairs it with a
 * timestamp. buildSpecItem resolves linked work items once and passes that list both to
 * getWorkItemParentIds and to linkedSpecItems, together with the configured link role names.
 * resolveAdditionalFields produces name/value pairs, and the document link there is assembled by
 * buildLinkToPolarionWiki.
 */
package com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper.util;

import com.polarion.alm.ws.client.types.tracker.WorkItem;
import com.melnevo.index.requirements_tracing.model.SpecItem;
import com.melnevo.index.requirements_tracing.model.MelnevoIssueTypeInfo;
import com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper.importer.PolarionImportConfiguration;
import com.melnevo.index.requirements_tracing.tools.polarion.model.polarion.EPolarionAdditionalFieldName;
import com.melnevo.index.requirements_tracing.tools.polarion.model.polarion.EPolarionDefaultWorkItemResolution;
import com.melnevo.index.requirements_tracing.tools.polarion.model.polarion.EPolarionDefaultWorkItemSeverity;
import com.melnevo.index.requirements_tracing.tools.polarion.model.polarion.PolarionDocumentLocation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.service.shared.ServiceUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Utility class which is used to resolve the fields from a given Polarion {@link WorkItem} to the
 * internal representation {@link
 * com.melnevo.index.requirements_tracing.model.SpecItem}.
 */
public class PolarionWorkToSpecItemResolvingUtils
{

	/**
	 * Used as the abbreviation when the configuration has no abbreviation for the work item's type
	 * id.
	 */
	private static final String DEFAULT_TYPE_ABBREVIATION = "SI";

	/**
	 * Returns a {@link PairList} containing created specification items with their last updated timestamp.
	 */
	public static PairList<Long, SpecItem> buildSpecItemsWithLastUpdatedTimestamp(
			List<WorkItem> workItems, Map<String, String> possibleStatuses,
			String workItemBaseUrl, PolarionImportConfiguration configuration,
			List<WorkItem> createdWorkItems)
	{
		// Created items are added before updated ones, so their creation entries come first in the
		// result.
		PairList<Long, SpecItem> specItems = new PairList<>();
		// A created item is kept only when its created and updated values differ by the != check;
		// an item that fails the check is dropped here and appears only if it is also in
		// workItems.
		for (WorkItem item : createdWorkItems)
		{
			SpecItem specItem = buildSpecItem(item, configuration.getConnectorId(), possibleStatuses, workItemBaseUrl,
					configuration);
			// Example: created 1000 and updated 2000 give the pair (1000, item); created and
			// updated both 1000 add nothing.
			if (specItem.getCreated() != specItem.getUpdated())
			{
				// make sure that the SpecItem is inserted at the beginning if the work item was updated before
				specItems.add(specItem.getCreated(), specItem);
			}
		}
		// Each of these items is keyed by its updated time, so an item that is in both lists
		// produces two entries, one at creation and one at update.
		for (WorkItem item : workItems)
		{
			SpecItem specItem = buildSpecItem(item, configuration.getConnectorId(), possibleStatuses, workItemBaseUrl,
					configuration);
			specItems.add(specItem.getUpdated(), specItem);
		}
		return specItems;
	}

	/**
	 * Builds a {@link SpecItem} from the given {@link WorkItem}.
	 *
	 * @param item the {@link WorkItem} from which the fields ought to be resolved
	 * @return the {@link SpecItem} representing the {@link WorkItem}.
	 */
	public static SpecItem buildSpecItem(WorkItem item, String connectorId,
			Map<String, String> possibleStatuses, String workItemBaseUrl, PolarionImportConfiguration configuration)
	{
		// Names go in the first list and values in the second, at matching positions, and the
		// types list is derived from the values so all three lists have the same length.
		PairList<String, String> additionalFields =
				resolveAdditionalFields(item, configuration.getPolarionDocumentLocation(),
						configuration.getCredentials().getUrl());
		List<String> additionalFieldTypes = getAdditionalFieldTypes(additionalFields.getSecondList());
		List<String> assignees = PolarionWorkItemFieldResolvingUtils.resolveWorkItemAssignees(item);
		// Resolved once and reused for the parent ids and for linkedSpecItems, both read against
		// the configured link role names.
		List<List<String>> includedLinkedWorkItems = PolarionWorkItemFieldResolvingUtils.resolveLinkedWorkItems(
				item, configuration.getResolvedIncludedPolarionWorkItemLinkRoles().values());
		SpecItem.SpecItemBuilder builder = new SpecItem.SpecItemBuilder(
				new MelnevoIssue.MelnevoIssueId(connectorId, item.getId()),
				item.getCreated().getTimeInMillis(), additionalFields.getFirstList(),
				additionalFields.getSecondList(), additionalFieldTypes,
				workItemBaseUrl + item.getId(),
				PolarionWorkItemFieldResolvingUtils.getWorkItemParentIds(
						configuration.getIncludedPolarionWorkItemLinkRoles(), includedLinkedWorkItems));

		// The first assignee becomes the main one, or null when there is none. Map.get yields a
		// null status for an unknown status id, and the type name falls back to the raw type id.
		builder = builder.assignee(assignees.stream().findFirst().orElse(null))
				.author(item.getAuthor().getId())
				.updated(item.getUpdated().getTimeInMillis())
				.description(PolarionWorkItemFieldResolvingUtils.resolveWorkItemDescription(item))
				.status(possibleStatuses.get(item.getStatus().getId()))
				.subject(item.getTitle())
				.typeInfo(new MelnevoIssueTypeInfo(
						configuration.getIncludedWorkItemTypeIdToName().getOrDefault(item.getType().getId(),
								item.getType().getId()),
						configuration.getIncludedWorkItemTypeIdToAbbreviation().getOrDefault(item.getType().getId(),
								DEFAULT_TYPE_ABBREVIATION)))
				.customFields(PolarionWorkItemFieldResolvingUtils.resolveWorkItemCustomFields(
						item, configuration.getCustomFieldConfiguration().getPolarionCustomFields()));
		// Example: assignees [a, b, c] give assignee a and additional assignees [b, c].
		if (assignees.size() > 1)
		{
			builder = builder.additionalAssignees(assignees.subList(1, assignees.size()));
		}
		builder = builder.linkedSpecItems(configuration.getIncludedPolarionWorkItemLinkRoles(), includedLinkedWorkItems);
		return builder.build();
	}

	/**
	 * Resolves additional fields that are not supported by default yet for a given {@link WorkItem}.
	 */
	private static PairList<String, String> resolveAdditionalFields(WorkItem item, PolarionDocumentLocation documentLocation, String polarionUri)
	{
		// Each entry is added only when its value is non-empty, so the result may be empty.
		PairList<String, String> additionalFieldsAndValues = new PairList<>();
		// reduce joins category names with ", ", so ["UI", "Core"] becomes "UI, Core" and no
		// categories give "".
		String components =
				PolarionWorkItemFieldResolvingUtils.resolveWorkItemComponents(item).stream().reduce((partialComponentList, next) -> partialComponentList + ", " + next).orElse("");
		if (!components.isEmpty())
		{
			additionalFieldsAndValues.add(EPolarionAdditionalFieldName.COMPONENTS.getReadableName(), components);
		}

		// Severity and resolution use the toString of the resolved enum value, and each is skipped
		// when that string is empty.
		String severity = EPolarionDefaultWorkItemSeverity.resolve(item.getSeverity()).toString();
		if (!severity.isEmpty())
		{
			additionalFieldsAndValues.add(EPolarionAdditionalFieldName.SEVERITY.getReadableName(), severity);
		}

		String resolution = EPolarionDefaultWorkItemResolution.resolve(item.getResolution()).toString();
		if (!resolution.isEmpty())
		{
			additionalFieldsAndValues.add(EPolarionAdditionalFieldName.RESOLUTION.getReadableName(), resolution);
		}

		// The document name and its link are added together, name first, and only when the module
		// URI yields a name.
		Optional<String> documentName = PolarionWorkItemFieldResolvingUtils.resolveDocumentNameFromModuleUri(item);
		if (documentName.isPresent())
		{
			String documentLink = buildLinkToPolarionWiki(polarionUri,
					documentLocation.getProjectId(),
					PolarionWorkItemFieldResolvingUtils.resolveModuleFolderFromModuleUri(item),
					documentName.get());

			additionalFieldsAndValues.add(EPolarionAdditionalFieldName.DOCUMENT_NAME.getReadableName(),
					documentName.get());
			additionalFieldsAndValues.add(EPolarionAdditionalFieldName.DOCUMENT_LINK.getReadableName(), documentLink);
		}
		return additionalFieldsAndValues;
	}

	/**
	 * Adds one "String" per value, so three values give three "String" entries, which keeps the
	 * types aligned with the values.
	 */
	private static List<String> getAdditionalFieldTypes(List<String> additionalFieldValues)
	{
		List<String> additionalFieldTypes = new ArrayList<>();
		additionalFieldValues.forEach(value -> additionalFieldTypes.add("String"));
		return additionalFieldTypes;
	}

	/**
	 * Example: base "B/", project P, location L and document D give "B/#/project/P/wiki/" followed
	 * by the encoded L, then "/", then the encoded D. The base goes through ensureEndsWith with
	 * "/" first.
	 */
	private static String buildLinkToPolarionWiki(String polarionUri, String projectId, String location,
			String documentName)
	{
		StringBuilder documentUrlInPolarionWiki = new StringBuilder();
		documentUrlInPolarionWiki.append(StringUtils.ensureEndsWith(polarionUri, "/"));
		documentUrlInPolarionWiki.append("#/project/");
		documentUrlInPolarionWiki.append(projectId);
		documentUrlInPolarionWiki.append("/wiki/");
		documentUrlInPolarionWiki.append(ServiceUtils.encodePathSegment(location));
		documentUrlInPolarionWiki.append("/");
		documentUrlInPolarionWiki.append(ServiceUtils.encodePathSegment(documentName));
		return documentUrlInPolarionWiki.toString();
	}

}
