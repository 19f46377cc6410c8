/*
 * Runs one synchronizer step that imports requirements from a Polarion project. execute loads the
 * account's credentials and fetches the work item type id-to-name mapping and the link roles from
 * Polarion. It also reads custom field definitions from a global index. All of these go into one
 * import configuration, which the requirement importer uses to fill the requirement, history and
 * latest-revision cache indexes. Polarion client or server errors are logged and end the step,
 * while storage errors propagate.
 */
package com.melnevo.index.requirements_tracing.triggers.polarion;

import com.melnevo.index.issues.model.ExternalToolIssueCustomField;
import com.melnevo.index.requirements_tracing.index.PolarionCustomFieldIndex;
import com.melnevo.index.requirements_tracing.index.PolarionWorkItemLinkRoleIndex;
import com.melnevo.index.requirements_tracing.index.PolarionWorkItemTypeIndex;
import com.melnevo.index.requirements_tracing.index.RequirementsLatestRevisionCacheIndex;
import com.melnevo.index.requirements_tracing.tools.polarion.client.exception.PolarionClientException;
import com.melnevo.index.requirements_tracing.tools.polarion.client.exception.PolarionServerException;
import com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper.importer.PolarionFieldsImporter;
import com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper.importer.PolarionImportConfiguration;
import com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper.importer.PolarionRequirementImporter;
import com.melnevo.index.requirements_tracing.tools.polarion.model.polarion.PolarionDocumentLocation;
import com.melnevo.index.requirements_tracing.tools.polarion.model.polarion.PolarionWorkItemLinkRole;
import com.melnevo.index.requirements_tracing.tools.polarion.util.PolarionUtils;
import com.melnevo.index.requirements_tracing.triggers.RequirementsManagementToolSynchronizerBase;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.GlobalIndexAccess;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.core.annotations.StepParameterObject;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.TwoDimHashMap;

public class PolarionSynchronizer extends RequirementsManagementToolSynchronizerBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Identifies the project and document to import from; its project id also builds the custom
	 * field keys and the fields importers.
	 */
	@StepParameterObject
	private PolarionDocumentLocation polarionDocumentLocation = new PolarionDocumentLocation();

	/**
	 * Work item type ids to import. Their order matters, because fetchCustomFields matches index
	 * results back to these ids by position.
	 */
	@StepParameter("Included work item types")
	private List<String> includedWorkItemTypeIds = new ArrayList<>();

	/**
	 * Optional; passed unchanged to the import configuration next to the full list of fetched link
	 * roles.
	 */
	@StepParameter(value = "work-item-link-roles", optional = true)
	private List<String> includedWorkItemLinkRoles = new ArrayList<>();

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private RequirementsLatestRevisionCacheIndex requirementsLatestRevisionCacheIndex;

	@StepParameter(value = "custom-fields", optional = true)
	private List<String> includedCustomFieldIds = new ArrayList<>();

	/**
	 * Read-only global index of custom field lists, keyed per project and work item type by
	 * PolarionUtils.generateExternalToolIssueCustomFieldsIndexKey.
	 */
	@GlobalIndexAccess(EIndexAccessMode.READ_ONLY)
	private PolarionCustomFieldIndex polarionCustomFieldIndex;

	@GlobalIndexAccess(EIndexAccessMode.READ_WRITE)
	private PolarionWorkItemLinkRoleIndex polarionWorkItemLinkRoleIndex;

	@GlobalIndexAccess(EIndexAccessMode.READ_WRITE)
	private PolarionWorkItemTypeIndex polarionWorkItemTypeIndex;

	@Override
	public void execute() throws StorageException {
		// Credentials are resolved once by the step's account identifier, and both fetch helpers
		// and the importer reuse them.
		ExternalCredentials externalCredentials = externalCredentialsIndex.getExternalCredentials(accountIdentifier);

		try {
			// Constructor arguments are evaluated left to right, so the type-name mapping is
			// fetched first, then custom fields, then link roles. An exception in any of them
			// skips the import entirely.
			PolarionImportConfiguration configuration = new PolarionImportConfiguration(
					polarionDocumentLocation,
					externalCredentials,
					fetchWorkItemIdToNameMapping(externalCredentials),
					fetchCustomFields(),
					includedCustomFieldIds,
					fetchWorkItemLinkRoles(externalCredentials),
					includedWorkItemLinkRoles
			);
			PolarionRequirementImporter polarionRequirementImporter = new PolarionRequirementImporter(configuration);
			polarionRequirementImporter.importRequirements(requirementIndex, requirementsHistoryIndex,
					requirementsLatestRevisionCacheIndex);
		} catch (PolarionClientException | PolarionServerException exception) {
			// After logging, the step returns normally with nothing imported on this run.
			// StorageException is not caught here.
			LOGGER.error("Failed to import requirements: " + exception.getMessage(), exception);
		}
	}

	/**
	 * Builds a two-level lookup from work item type to custom field id to definition, for the
	 * included types only.
	 */
	private TwoDimHashMap<String, String, ExternalToolIssueCustomField> fetchCustomFields()
			throws StorageException {
		// Produces one key per included type, in the same order, and the loop relies on getValues
		// answering position by position. For example, types [req, spec] in project P give keys
		// ending in #P#req and #P#spec, so result 1 holds the spec fields.
		List<String> keys = includedWorkItemTypeIds.stream()
				.map(type -> PolarionUtils.generateExternalToolIssueCustomFieldsIndexKey(
						polarionDocumentLocation.getProjectId(), type))
				.collect(Collectors.toList());

		List<ArrayList<ExternalToolIssueCustomField>> customFieldsForIncludedWorkItemTypes = polarionCustomFieldIndex
				.getValues(keys);
		TwoDimHashMap<String, String, ExternalToolIssueCustomField> fieldsByFieldIdByWorkItemType = new TwoDimHashMap<>();

		for (int i = 0; i < includedWorkItemTypeIds.size(); i++) {
			String workItemType = includedWorkItemTypeIds.get(i);
			// A null entry means no fields are stored for that type, so the type is skipped
			// instead of failing; null elements inside a list are filtered out as well.
			if (customFieldsForIncludedWorkItemTypes.get(i) != null) {
				customFieldsForIncludedWorkItemTypes.get(i).stream()
						.filter(Objects::nonNull)
						.forEach(customField -> fieldsByFieldIdByWorkItemType.putValue(workItemType,
								customField.getId(), customField));
			}
		}

		return fieldsByFieldIdByWorkItemType;
	}

	/**
	 * Creates a fields importer for the configured project and hands it the global link-role index
	 * along with the false flag. The returned roles go into the configuration.
	 */
	private List<PolarionWorkItemLinkRole> fetchWorkItemLinkRoles(ExternalCredentials externalCredentials)
			throws PolarionServerException, PolarionClientException, StorageException {
		PolarionFieldsImporter polarionFieldsImporter = new PolarionFieldsImporter(externalCredentials,
				polarionDocumentLocation.getProjectId());
		return polarionFieldsImporter.retrieveAndStorePolarionWorkItemLinkRoles(polarionWorkItemLinkRoleIndex, false);
	}

	/**
	 * Uses a separate fields importer to map the included type ids to readable names, passing the
	 * global type index and the included ids.
	 */
	private Map<String, String> fetchWorkItemIdToNameMapping(ExternalCredentials externalCredentials)
			throws PolarionServerException, PolarionClientException, StorageException {
		PolarionFieldsImporter polarionFieldsImporter = new PolarionFieldsImporter(externalCredentials,
				polarionDocumentLocation.getProjectId());
		return polarionFieldsImporter.retrievePolarionWorkItemReadableNameMapping(polarionWorkItemTypeIndex,
				includedWorkItemTypeIds);
	}
}
