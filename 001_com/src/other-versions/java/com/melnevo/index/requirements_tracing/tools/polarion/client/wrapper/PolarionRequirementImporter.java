package com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper;

import com.google.common.collect.Sets;
import com.polarion.ws.TrackerWebService_types.Module;
import com.polarion.ws.TrackerWebService_types.WorkItem;
import com.melnevo.index.requirements_tracing.index.RequirementsHistoryIndex;
import com.melnevo.index.requirements_tracing.index.RequirementsIndex;
import com.melnevo.index.requirements_tracing.model.Requirement;
import com.melnevo.index.requirements_tracing.tools.polarion.client.exception.PolarionClientException;
import com.melnevo.index.requirements_tracing.tools.polarion.client.exception.PolarionServerException;
import com.melnevo.index.requirements_tracing.tools.polarion.model.polarion.EPolarionAdditionalFieldName;
import com.melnevo.index.requirements_tracing.tools.polarion.model.polarion.EPolarionDefaultRequirementResolution;
import com.melnevo.index.requirements_tracing.tools.polarion.model.polarion.EPolarionDefaultRequirementSeverity;
import com.melnevo.index.requirements_tracing.tools.polarion.model.polarion.EPolarionExtractionField;
import com.melnevo.index.requirements_tracing.tools.polarion.model.polarion.PolarionDocumentLocation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Allows retrieving requirements from Polarion service and storing in Melnevo index.
 */
public class PolarionRequirementImporter {

	/**
	 * The base URL of the work items depending on polarion instance and project
	 */
	private final String workItemBaseUrl;

	/**
	 * Location of the documents used as source of the requirements and respective regex patterns
	 */
	private final PolarionDocumentLocation polarionDocumentLocation;

	/**
	 * List of work item types the user has chosen to consider as "requirements".
	 */
	private final List<String> includedWorkItemTypes;

	/**
	 * Wrapper class containing different operations for Polarion service.
	 */
	private final PolarionServiceClient polarionClient;

	/**
	 * Creates new instance of the importer.
	 */
	public PolarionRequirementImporter(ExternalCredentials credentials,
									   PolarionDocumentLocation polarionDocumentLocation,
									   List<String> includedWorkItemTypes) throws PolarionClientException {
		this.polarionClient = new PolarionServiceClient(credentials);
		this.polarionDocumentLocation = polarionDocumentLocation;
		this.includedWorkItemTypes = includedWorkItemTypes;
		this.workItemBaseUrl = credentials.uri + "#/project/" + this.polarionDocumentLocation.getProjectId() +
				"/workitem?id=";
	}

	/**
	 * Extracts the requirements from the document set configured in the {@link PolarionDocumentLocation} object, and
	 * stores the requirements to the provided {@link RequirementsIndex} and {@link RequirementsHistoryIndex}.
	 */
	public void importRequirements(RequirementsIndex requirementsIndex,
								   RequirementsHistoryIndex requirementsHistoryIndex) throws PolarionServerException, StorageException {
		// The session is opened before the try so endSession only runs after a successful login.
		this.polarionClient.login();
		try {
			Module[] modules = this.polarionClient.getModules(this.polarionDocumentLocation.getProjectId(),
					this.polarionDocumentLocation.getLocation());
			List<WorkItem> requirementItems = this.retrieveRequirementWorkItemsFromModules(modules);
			List<Requirement> requirements = this.buildRequirements(requirementItems);
			// Both indexes receive the same list, in this order; a failure in the first leaves the
			// history index unwritten.
			requirementsIndex.storeRequirements(requirements);
			requirementsHistoryIndex.storeRequirements(requirements);
		} finally {
			// Ends the session even if retrieval or storage fails.
			this.polarionClient.endSession();
		}
	}

	/**
	 * Extracts all work items from documents that match the document name regex patterns.
	 */
	private List<WorkItem> retrieveRequirementWorkItemsFromModules(Module[] modules) throws PolarionServerException {

		List<WorkItem> requirementItems = new ArrayList<>();
		// Keyed by ID, so modules with duplicate IDs collapse to the last one seen.
		Map<String, Module> modulesById = new HashMap<>();
		for (Module module : modules) {
			modulesById.put(module.getId(), module);
		}

		// Deduplicated so a repeated regex does not fetch the same document twice, but a document
		// matched by two different regexes is still fetched twice, duplicating its work items.
		for (String documentNameRegex : Sets.newHashSet(this.polarionDocumentLocation.getDocumentNameRegexps())) {
			// Case-insensitive, unlike the validator's check, so a document may import here
			// without having passed validation.
			Pattern documentNamePattern = Pattern.compile(documentNameRegex, Pattern.CASE_INSENSITIVE);
			for (String moduleId : modulesById.keySet()) {
				if (documentNamePattern.matcher(moduleId).matches()) {
					requirementItems.addAll(Arrays.asList(this.polarionClient.getModuleWorkItems(modulesById.get(moduleId),
							EPolarionExtractionField.valuesAsArray())));
				}
			}
		}
		return requirementItems;
	}

	/**
	 * Creates the {@link Requirement} objects to be stored in the provided index, only if the type of the work item
	 * is included in the list of work item types to extract requirements from.
	 */
	private List<Requirement> buildRequirements(List<WorkItem> requirementItems) throws PolarionServerException {

		Map<String, String> possibleStatuses = this.polarionClient.getWorkItemStatuses(this.polarionDocumentLocation.getProjectId());
		List<Requirement> requirements = new ArrayList<>();
		for (WorkItem item : requirementItems) {
			// Filters by type after fetching, so excluded items are still downloaded.
			if (!this.includedWorkItemTypes.contains(item.getType().getId())) {
				continue;
			}
			Requirement requirement = buildRequirement(item, possibleStatuses);
			requirements.add(requirement);
		}
		return requirements;
	}

	/**
	 * Builds the {@link Requirement} object from a {@link WorkItem} entity already extracted from Polarion.
	 */
	private Requirement buildRequirement(WorkItem item, Map<String, String> possibleStatuses) {

		// The value list below must follow the order of these names: components, severity,
		// resolution.
		List<String> additionalFieldNames = EPolarionAdditionalFieldName.readableNamesAsList();
		List<String> additionalFieldValues = List.of(
				PolarionWorkItemFieldResolvingUtils.resolveWorkItemComponents(item).stream().reduce(
						(partialComponentList, next) -> partialComponentList + ", " + next
				).orElse(""),
				EPolarionDefaultRequirementSeverity.resolve(item.getSeverity()).toString(),
				EPolarionDefaultRequirementResolution.resolve(item.getResolution()).toString());

		List<String> assignees = PolarionWorkItemFieldResolvingUtils.resolveWorkItemAssignees(item);
		Requirement.RequirementBuilder builder = new Requirement.RequirementBuilder(item.getId(),
				item.getCreated().getTimeInMillis(), additionalFieldNames, additionalFieldValues,
				this.workItemBaseUrl + item.getId(),
				PolarionWorkItemFieldResolvingUtils.resolveWorkItemParentId(item).orElse(null));

		// With no assignees a null is passed, which the builder stores as an empty string.
		builder = builder.assignee(assignees.stream().findFirst().orElse(null))
				.author(item.getAuthor().getId())
				.updated(item.getUpdated().getTimeInMillis())
				.description(PolarionWorkItemFieldResolvingUtils.resolveWorkItemDescription(item))
				.status(possibleStatuses.get(item.getStatus().getId()))
				.subject(item.getTitle());

		// The first assignee is the main one, all further ones are stored as additional assignees.
		if (assignees.size() > 1) {
			builder = builder.additionalAssignees(assignees.subList(1, assignees.size()));
		}

		return builder.build();
	}
}
