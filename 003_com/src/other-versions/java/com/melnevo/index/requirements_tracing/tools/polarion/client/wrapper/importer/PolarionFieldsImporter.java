package com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper.importer;

import com.polarion.ws.TrackerWebService_types.CustomFieldType;
import com.melnevo.index.issues.model.ExternalToolIssueCustomField;
import com.melnevo.index.requirements_tracing.index.PolarionCustomFieldIndex;
import com.melnevo.index.requirements_tracing.index.PolarionWorkItemLinkRoleIndex;
import com.melnevo.index.requirements_tracing.index.PolarionWorkItemTypeIndex;
import com.melnevo.index.requirements_tracing.tools.polarion.client.exception.PolarionClientException;
import com.melnevo.index.requirements_tracing.tools.polarion.client.exception.PolarionServerException;
import com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper.PolarionServiceClient;
import com.melnevo.index.requirements_tracing.tools.polarion.model.polarion.PolarionWorkItemLinkRole;
import com.melnevo.index.requirements_tracing.tools.polarion.model.polarion.PolarionWorkItemType;
import com.melnevo.index.requirements_tracing.tools.polarion.util.PolarionUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.TwoDimHashMap;

/**
 * Importer used for retrieving and storing all information available via the
 * Polarion Web Service for a particular project. More specifically, the
 * importer stores information about custom fields, work item types and work
 * item link roles defined in Polarion.
 * <p>
 * The user running the importer needs to have read access on the Polarion
 * project.
 */
public class PolarionFieldsImporter {

	private final PolarionServiceClient polarionClient;
	private final String projectId;

	/**
	 * Only builds the client; each retrieval method logs in and ends its own session.
	 */
	public PolarionFieldsImporter(ExternalCredentials credentials, String projectId) throws PolarionClientException {
		this.polarionClient = new PolarionServiceClient(credentials);
		this.projectId = projectId;
	}

	/**
	 * Retrieves the type of all defined custom fields for all given work item type
	 * ids, stores the result in the Melnevo index.
	 * <p>
	 * Note: The uniqueness and name of the collected custom field types may differ
	 * because the Polarion Web Service filters fields by work item type's
	 * permissions. Each work item type ID has its matching list of custom field
	 * types (when the work item type has defined custom fields).
	 * <p>
	 * To accomplish uniqueness, the fields are stored in a two dimensional hash
	 * map. The key in the outer dimension is the corresponding work item type id,
	 * and the key of the inner dimension is the id of the custom fields type. It is
	 * upon the caller of this method to filter the obtained custom fields
	 * accordingly.
	 *
	 * @param index                   the index in which the custom fields should be
	 *                                stored.
	 * @param includedWorkItemTypeIds the work item type ids for which custom fields
	 *                                should be retrieved.
	 * @return all retrieved custom fields.
	 */
	public TwoDimHashMap<String, String, ExternalToolIssueCustomField> retrieveAndStoreCustomFieldDefinitions(PolarionCustomFieldIndex index,
																											  List<String> includedWorkItemTypeIds) throws PolarionServerException, StorageException {
		// Login happens before the try, so a failed login does not trigger endSession.
		polarionClient.login();
		TwoDimHashMap<String, String, ExternalToolIssueCustomField> allCustomFields = new TwoDimHashMap<>();
		PairList<String, ArrayList<ExternalToolIssueCustomField>> values = new PairList<>();
		try {

			for (String includedWorkItemType : includedWorkItemTypeIds) {
				CustomFieldType[] customFieldTypes = polarionClient.getDefinedCustomFieldTypes(projectId,
						includedWorkItemType);
				// Work item types without custom fields are skipped and get no index entry.
				if (customFieldTypes == null) {
					continue;
				}
				ArrayList<ExternalToolIssueCustomField> customFields = Arrays.stream(customFieldTypes)
						.map(customField -> new ExternalToolIssueCustomField(customField.getId(),
								customField.getName(), false, customField.getType().getLocalPart()))
						.collect(Collectors.toCollection(ArrayList::new));
				customFields.forEach(
						customField -> allCustomFields.putValue(includedWorkItemType, customField.getId(), customField));
				values.add(PolarionUtils.generateExternalToolIssueCustomFieldsIndexKey(projectId, includedWorkItemType),
						customFields);
			}
		} finally {
			// The session is ended even when retrieval fails halfway, so the index is then not
			// written.
			polarionClient.endSession();
		}
		// The index is written only after all types were fetched, in one call.
		index.setValues(values);
		return allCustomFields;
	}

	/**
	 * Populates a map which links work item type IDs to their display names as seen in Polarion.
	 * If the names are not stored in the given index, they are requested from the Polarion server.
	 * 
	 * @param polarionWorkItemTypeIndex The index in which the names are newly stored. 
	 * @return A map from the work item type IDs (keys) to their names (values).
	 * @throws StorageException If storing the names in the index is not successful.
	 * @throws PolarionServerException If fetching the work item type information from the Polarion server fails.
	 */
	public Map<String, String> retrievePolarionWorkItemReadableNameMapping(PolarionWorkItemTypeIndex polarionWorkItemTypeIndex, List<String> includedWorkItemTypeIds) throws StorageException, PolarionServerException {
		// Every included type id ends up as a key; types the server does not know keep an empty
		// name.
		Map<String, String> mapping = new HashMap<>();
		// First initialize the map with the IDs, then overwrite the names if they are found.
		includedWorkItemTypeIds.forEach(includedWorkItemType -> mapping.put(includedWorkItemType, ""));
		List<PolarionWorkItemType> availableTypes = polarionWorkItemTypeIndex
				.getValue(PolarionWorkItemTypeIndex.buildPolarionIndexKey(projectId));
		// A missing index entry means the types were never stored, so they are fetched and stored
		// now.
		if (availableTypes == null) {
			fillMappingFromPolarionServer(polarionWorkItemTypeIndex, mapping);
		} else {
			fillMapping(mapping, availableTypes);
		}
		return mapping;
	}

	/**
	 * Forces a fresh fetch, which also stores the result in the index.
	 */
	private void fillMappingFromPolarionServer(PolarionWorkItemTypeIndex polarionWorkItemTypeIndex,
			Map<String, String> idToNameMapping) throws PolarionServerException, StorageException {
		List<PolarionWorkItemType> polarionWorkItemTypes = retrieveAndStorePolarionWorkItemTypes(polarionWorkItemTypeIndex, true);
		fillMapping(idToNameMapping, polarionWorkItemTypes);
	}

	private static void fillMapping(Map<String, String> idToNameMapping,
			List<PolarionWorkItemType> availableTypes) {
		for (PolarionWorkItemType availableType : availableTypes) {
			// Only ids that were requested are filled in; other known types are ignored.
			if (idToNameMapping.containsKey(availableType.getId())) {
				idToNameMapping.put(availableType.getId(), availableType.getName());
			}
		}
	}

	/**
	 * 
	 * @param polarionWorkItemLinkRoleIndex the index in which the link roles should be stored.
	 * @param purge if true work item roles are always requested again from polarion
	 * @return all work item link roles defined for the projectId.
	 */
	public List<PolarionWorkItemLinkRole> retrieveAndStorePolarionWorkItemLinkRoles(
			PolarionWorkItemLinkRoleIndex polarionWorkItemLinkRoleIndex, boolean purge)
			throws PolarionServerException, StorageException {

		// The cached roles are used unless purge is set or nothing is stored for this project.
		List<PolarionWorkItemLinkRole> workItemLinkRoles = polarionWorkItemLinkRoleIndex.getValue(projectId);
		if (purge || workItemLinkRoles == null) {
			workItemLinkRoles = new ArrayList<>();
			polarionClient.login();
			try {
				workItemLinkRoles.addAll(polarionClient.getPolarionWorkItemLinkRoles(projectId));
			} finally {
				polarionClient.endSession();
			}
			// A copy is stored so later changes to the returned list do not alter the stored
			// value.
			polarionWorkItemLinkRoleIndex.setValue(projectId, new ArrayList<>(workItemLinkRoles));
		}
		return workItemLinkRoles;
	}

	/**
	 * Retrieves the all defined Polarion work item types for the given project.
	 * The retrieved value will always contain the heading work item type. 
	 * It may optionally try to get the work item types from the index. 
	 * 
	 * @param polarionWorkItemTypeIndex Index for storing the work item types.
	 * @param purge if true work item types are always requested again from polarion
	 * @return List of all the work item types for the Polarion project.
	 * @throws PolarionServerException If querying Polarion fails.
	 * @throws StorageException If the index cannot be accessed.
	 */
	public List<PolarionWorkItemType> retrieveAndStorePolarionWorkItemTypes(
			PolarionWorkItemTypeIndex polarionWorkItemTypeIndex, boolean purge)
			throws PolarionServerException, StorageException {
		String indexKey = PolarionWorkItemTypeIndex.buildPolarionIndexKey(projectId);
		// Without purge the index is the only source, which may return null if nothing was stored.
		if(!purge) {
			return polarionWorkItemTypeIndex.getValue(indexKey);
		}
		polarionClient.login();
		try {
			// Add the heading type in addition to the types defined in Polarion.
			ArrayList<PolarionWorkItemType> workItemTypes = new ArrayList<>(polarionClient.getWorkItemTypes(projectId));
			// "heading" is added on every fetch since it is not among the types the server
			// reports.
			workItemTypes.add(new PolarionWorkItemType("heading", "Heading"));
			// Stored before the session ends, so a storage failure still closes the session.
			polarionWorkItemTypeIndex.storeWorkItemTypes(indexKey, workItemTypes);
			return workItemTypes;
		} finally {
			polarionClient.endSession();
		}
	}
}
