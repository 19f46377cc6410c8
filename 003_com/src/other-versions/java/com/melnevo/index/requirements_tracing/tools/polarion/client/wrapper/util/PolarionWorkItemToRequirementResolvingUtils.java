/*
 * Turns Polarion work items into Requirement objects for the importer.
 * buildRequirementsWithLastUpdatedTimestamp calls buildRequirement once per item and pairs each
 * result with its update time. buildRequirement gathers additional fields (components, severity,
 * resolution and a document link), assignees and linked item ids through the field resolving
 * utilities, then passes them all to a Requirement builder. Every method is static and keeps no
 * state between calls.
 */
package com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper.util;

import com.polarion.ws.TrackerWebService_types.WorkItem;
import com.melnevo.index.requirements_tracing.model.Requirement;
import com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper.importer.PolarionImportConfiguration;
import com.melnevo.index.requirements_tracing.tools.polarion.model.polarion.EPolarionAdditionalFieldName;
import com.melnevo.index.requirements_tracing.tools.polarion.model.polarion.EPolarionDefaultRequirementResolution;
import com.melnevo.index.requirements_tracing.tools.polarion.model.polarion.EPolarionDefaultRequirementSeverity;
import com.melnevo.index.requirements_tracing.tools.polarion.model.polarion.PolarionDocumentLocation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.google.common.html.HtmlEscapers;
import org.solmerio.engine.service.shared.ServiceUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * This class contains the util methods for resolving a {@link WorkItem} and its specific fields to
 * {@link Requirement} and its subclasses. These methods are used in
 * {@link PolarionRequirementImporter#importRequirements(RequirementsIndex, RequirementsHistoryIndex, RequirementsLatestRevisionCacheIndex)}.
 */
public class PolarionWorkItemToRequirementResolvingUtils {

	/**
	 * Builds {@link Requirement}s from the given list of {@link WorkItem}s and stores them along with their last update time as a
	 * {@link PairList}.
	 */
	public static PairList<Long, Requirement> buildRequirementsWithLastUpdatedTimestamp(List<WorkItem> requirementItems,
																						Map<String, String> possibleStatuses, String workItemBaseUrl, PolarionImportConfiguration configuration) {
		// Pairs keep the input order, and each first entry is the update time read back from the
		// built requirement.
		PairList<Long, Requirement> requirements = new PairList<>();

		for (WorkItem item : requirementItems) {
			Requirement requirement = buildRequirement(item, possibleStatuses, workItemBaseUrl, configuration);
			requirements.add(requirement.getUpdated(), requirement);
		}

		return requirements;
	}

	/** Builds a single {@link Requirement} out of the given {@link WorkItem}. */
	public static Requirement buildRequirement(WorkItem item, Map<String, String> possibleStatuses,
											   String workItemBaseUrl, PolarionImportConfiguration configuration) {

		// The first list holds readable field names and the second their values; the type list
		// below is derived from the values, so all three lists stay the same length.
		PairList<String, String> additionalFields =
				resolveAdditionalFields(item, configuration.getPolarionDocumentLocation(), configuration.getExternalCredentials().uri);
		List<String> additionalFieldTypes = getAdditionalFieldTypes(additionalFields.getSecondList());
		List<String> assignees = PolarionWorkItemFieldResolvingUtils.resolveWorkItemAssignees(item);
		// This list has one entry per configured role name and one per opposite name;
		// getWorkItemParentIds reads it at the index where "has parent" sits in the included link
		// role list.
		List<String> includedLinkedWorkItems =
				PolarionWorkItemFieldResolvingUtils.resolveLinkedWorkItems(item, configuration.getResolvedIncludedPolarionWorkItemLinkRoles());

		Requirement.RequirementBuilder builder = new Requirement.RequirementBuilder(item.getId(), item.getCreated().getTimeInMillis(),
				additionalFields.getFirstList(), additionalFields.getSecondList(), additionalFieldTypes,
				workItemBaseUrl + item.getId(),
				PolarionWorkItemFieldResolvingUtils.getWorkItemParentIds(configuration.getIncludedPolarionWorkItemLinkRoles(), includedLinkedWorkItems));

		// The first assignee becomes the main one, so [a, b, c] gives assignee a and, below,
		// additional assignees [b, c]. A status id missing from possibleStatuses yields null, and
		// a type id with no configured name falls back to the raw id as subtype.
		builder = builder.assignee(assignees.stream().findFirst().orElse(null))
				.author(item.getAuthor().getId()).updated(item.getUpdated().getTimeInMillis())
				.description(PolarionWorkItemFieldResolvingUtils.resolveWorkItemDescription(item))
				.status(possibleStatuses.get(item.getStatus().getId())).subject(item.getTitle())
				.subtype(configuration.getIncludedWorkItemTypes().getOrDefault(item.getType().getId(), item.getType().getId()))
				.customFields(PolarionWorkItemFieldResolvingUtils.resolveWorkItemCustomFields(item, configuration.getPolarionCustomFields()));

		// With one assignee or none, no additional assignees are set.
		if (assignees.size() > 1) {
			builder = builder.additionalAssignees(assignees.subList(1, assignees.size()));
		}

		// Role names and linked id strings are passed as two lists that are read side by side.
		builder = builder.linkedRequirements(configuration.getIncludedPolarionWorkItemLinkRoles(), includedLinkedWorkItems);

		return builder.build();
	}

	/** Resolves work item specific fields to the additional ones. */
	private static PairList<String, String> resolveAdditionalFields(WorkItem item,
																	PolarionDocumentLocation documentLocation, String polarionUri) {
		PairList<String, String> additionalFieldsAndValues = new PairList<>();

		// Component names are joined with ", ", so ["UI", "Core"] gives "UI, Core"; no components
		// gives "" and the field is skipped.
		String components = PolarionWorkItemFieldResolvingUtils.resolveWorkItemComponents(item).stream()
				.reduce((partialComponentList, next) -> partialComponentList + ", " + next).orElse("");
		if (!components.isEmpty()) {
			additionalFieldsAndValues.add(EPolarionAdditionalFieldName.COMPONENTS.getReadableName(), components);
		}

		// Severity and resolution are added only when their resolved string form is non-empty.
		String severity = EPolarionDefaultRequirementSeverity.resolve(item.getSeverity()).toString();
		if (!severity.isEmpty()) {
			additionalFieldsAndValues.add(EPolarionAdditionalFieldName.SEVERITY.getReadableName(), severity);
		}

		String resolution = EPolarionDefaultRequirementResolution.resolve(item.getResolution()).toString();
		if (!resolution.isEmpty()) {
			additionalFieldsAndValues.add(EPolarionAdditionalFieldName.RESOLUTION.getReadableName(), resolution);
		}

		// An empty name means the module URI was null or had no "#"; otherwise the name is
		// replaced by an HTML link.
		String documentName = PolarionWorkItemFieldResolvingUtils.resolveDocumentNameFromModuleUri(item);
		if (!documentName.isEmpty()) {
			documentName = buildLinkToPolarionWiki(polarionUri, documentLocation, documentName);
			additionalFieldsAndValues
					.add(EPolarionAdditionalFieldName.DOCUMENT_NAME.getReadableName(), documentName);
		}

		return additionalFieldsAndValues;
	}

	/** Returns the type "String" for each of the given additional field values. */
	private static List<String> getAdditionalFieldTypes(List<String> additionalFieldValues) {
		List<String> additionalFieldTypes = new ArrayList<>();

		// Each value is typed "String", one entry per value, keeping types aligned with names and
		// values.
		additionalFieldValues.forEach(value -> additionalFieldTypes.add("String"));

		return additionalFieldTypes;
	}

	/** Builds a link to a Polarion Wiki document with a label of that document name. */
	private static String buildLinkToPolarionWiki(String polarionUri, PolarionDocumentLocation documentLocation,
												  String documentName) {
		// With base URI "base", the href becomes
		// "base/#/project/<projectId>/wiki/<location>/<encoded name>"; ensureEndsWith adds the
		// slash only when it is missing.
		StringBuilder documentUrlInPolarionWiki = new StringBuilder();
		documentUrlInPolarionWiki.append("<a href=\"");
		documentUrlInPolarionWiki.append(StringUtils.ensureEndsWith(polarionUri, "/"));
		documentUrlInPolarionWiki.append("#/project/");
		documentUrlInPolarionWiki.append(documentLocation.getProjectId());
		documentUrlInPolarionWiki.append("/wiki/");
		documentUrlInPolarionWiki.append(documentLocation.getLocation());
		documentUrlInPolarionWiki.append("/");
		// The name is path-encoded for the href but HTML-escaped for the visible label, since each
		// context needs its own escaping.
		documentUrlInPolarionWiki.append(ServiceUtils.encodePathSegment(documentName));
		documentUrlInPolarionWiki.append("\"><i class=\"external alternate icon\"></i>");
		documentUrlInPolarionWiki.append(HtmlEscapers.htmlEscaper().escape(documentName));
		documentUrlInPolarionWiki.append("</a>");
		return documentUrlInPolarionWiki.toString();
	}
}
