/*
 * Imports Polarion project metadata through one service client: custom field definitions per work
 * item type, the work item types themselves, and link roles. Results are stored in the index
 * objects passed in. Each remote fetch logs in, makes its calls inside a try block and ends the
 * session in finally. Server failures are logged and rethrown. Type and link-role retrieval first
 * consult the index and contact the server only when a purge is asked for or, for link roles and
 * for the included-types lookup, when nothing is stored yet.
 */
package com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper.importer;

import com.polarion.alm.ws.client.types.tracker.CustomFieldType;
import com.melnevo.index.issues.model.ExternalToolIssueCustomField;
import com.melnevo.index.requirements_tracing.index.PolarionCustomFieldIndex;
import com.melnevo.index.requirements_tracing.index.PolarionWorkItemLinkRoleIndex;
import com.melnevo.index.requirements_tracing.index.PolarionWorkItemTypeIndex;
import com.melnevo.index.requirements_tracing.tools.polarion.client.exception.PolarionClientException;
import com.melnevo.index.requirements_tracing.tools.polarion.client.exception.PolarionServerException;
import com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper.PolarionServiceClient;
import com.melnevo.index.requirements_tracing.tools.polarion.model.polarion.PolarionWorkItemLinkRole;
import com.melnevo.index.requirements_tracing.tools.polarion.model.polarion.PolarionWorkItemType;
import com.melnevo.index.requirements_tracing.tools.util.WorkItemUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.TwoDimHashMap;

/**
 * Wrapper for field-related polarion API Calls.
 */
public class PolarionFieldsImporter {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Shared by all methods, each of which brackets its own server calls with login and
	 * endSession.
	 */
	private final PolarionServiceClient polarionClient;
	private final String projectId;

	public PolarionFieldsImporter(String url, String username, String password,
								  String projectId) throws PolarionClientException {
		polarionClient = new PolarionServiceClient(url, username, password);
		this.projectId = projectId;
	}

	/**
	 * Retrieves the custom field definitions of the included work item types and stores them in the index.
	 * Returns them as a map from work item type id and field id to the custom field.
	 */
	public TwoDimHashMap<String, String, ExternalToolIssueCustomField> retrieveAndStoreCustomFieldDefinitions(
			PolarionCustomFieldIndex index, List<String> includedWorkItemTypeIds)
			throws PolarionServerException, StorageException {
		// Login happens before the try block, so if login fails, endSession is not called.
		polarionClient.login();
		TwoDimHashMap<String, String, ExternalToolIssueCustomField> allCustomFields = new TwoDimHashMap<>();
		PairList<String, ArrayList<ExternalToolIssueCustomField>> values = new PairList<>();
		try {
			for (String includedWorkItemType : includedWorkItemTypeIds) {
				CustomFieldType[] customFieldTypes =
						polarionClient.getDefinedCustomFieldTypes(projectId, includedWorkItemType);
				// A type with no returned definitions gets neither map entries nor an index key.
				if (customFieldTypes == null) {
					continue;
				}
				// Each definition becomes a custom field built from its id, its name, false, and
				// the local part of its type's qualified name.
				ArrayList<ExternalToolIssueCustomField> customFields =
						Arrays.stream(customFieldTypes)
								.map(customField -> new ExternalToolIssueCustomField(
										customField.getId(),
										customField.getName(),
										false,
										customField.getType().getLocalPart()))
								.collect(Collectors.toCollection(ArrayList::new));

				// The map is keyed first by type id, so the same field id defined on two types is
				// kept as two entries.
				customFields.forEach(customField -> allCustomFields.putValue(includedWorkItemType, customField.getId(),
						customField));
				values.add(WorkItemUtils
								.generatePolarionExternalToolIssueCustomFieldsIndexKey(projectId, includedWorkItemType),
						customFields);
			}
		} catch (PolarionServerException e) {
			LOGGER.error("Failed to retrieve polarion custom field definitions", e);
			throw e;
		} finally {
			polarionClient.endSession();
		}
		// The index is written only after every type was fetched and the session ended, so a
		// thrown exception leaves it untouched.
		index.setValues(values);
		return allCustomFields;
	}

	/**
	 * Returns the available Polarion work item types that are included, using the configured abbreviations.
	 * The available types are fetched and stored if the index has none.
	 */
	public List<PolarionWorkItemType> retrieveIncludedPolarionWorkItemTypes(
			PolarionWorkItemTypeIndex polarionWorkItemTypeIndex,
			PairList<String, String> includedWorkItemTypes) throws PolarionServerException, StorageException {
		Map<String, String> includedTypeIdToAbbreviation = includedWorkItemTypes.toMap();
		List<PolarionWorkItemType> workItemTypes = new ArrayList<>();
		List<PolarionWorkItemType> availableTypes =
				polarionWorkItemTypeIndex.getValue(PolarionWorkItemTypeIndex.buildPolarionIndexKey(projectId));
		// Null means the index holds no entry for this project; passing purge=true makes the
		// fallback fetch from the server and store the result.
		if (availableTypes == null) {
			availableTypes = retrieveAndStorePolarionWorkItemTypes(polarionWorkItemTypeIndex, true);
		}
		for (PolarionWorkItemType type : availableTypes) {
			// Available types that are not in the configured pairs are dropped.
			if (!includedTypeIdToAbbreviation.containsKey(type.getId())) {
				continue;
			}
			String abbreviation = includedTypeIdToAbbreviation.get(type.getId());
			// Example: type "requirement" is configured with "REQ" but stored with "R", so a new
			// type carrying "REQ" is returned and the stored object is left unchanged.
			if (type.getAbbreviation().equals(abbreviation)) {
				workItemTypes.add(type);
			} else {
				PolarionWorkItemType updatedType = new PolarionWorkItemType(type.getId(), type.getName(),
						includedTypeIdToAbbreviation.get(type.getId()));
				workItemTypes.add(updatedType);
			}
		}
		return workItemTypes;
	}

	public List<PolarionWorkItemLinkRole> retrieveAndStorePolarionWorkItemLinkRoles(PolarionWorkItemLinkRoleIndex index,
																					boolean purge)
			throws PolarionServerException, StorageException {
		// The cache key here is the bare project id, unlike work item types, which use
		// buildPolarionIndexKey.
		List<PolarionWorkItemLinkRole> workItemLinkRoles = index.getValue(projectId);
		if (!purge && workItemLinkRoles != null) {
			return workItemLinkRoles;
		}
		workItemLinkRoles = new ArrayList<>();
		polarionClient.login();
		try {
			workItemLinkRoles.addAll(polarionClient.getPolarionWorkItemLinkRoles(projectId));
		} catch (PolarionServerException e) {
			LOGGER.error("Failed to retrieve polarion work item link roles", e);
			throw e;
		} finally {
			polarionClient.endSession();
		}
		// A separate copy is stored, so the returned list and the stored list are different
		// objects.
		index.setValue(projectId, new ArrayList<>(workItemLinkRoles));
		return workItemLinkRoles;
	}


	public List<PolarionWorkItemType> retrieveAndStorePolarionWorkItemTypes(
			PolarionWorkItemTypeIndex index, boolean purge)
			throws StorageException, PolarionServerException {
		String indexKey = PolarionWorkItemTypeIndex.buildPolarionIndexKey(projectId);
		// Without purge, the stored value is returned as is, possibly null, and no server call is
		// made.
		if (!purge) {
			return index.getValue(indexKey);
		} else {
			polarionClient.login();
			try {
				ArrayList<PolarionWorkItemType> workItemTypes
						= new ArrayList<>(polarionClient.getWorkItemTypes(projectId));
				// The heading type is appended to the server's types, so it is stored and can be
				// included like any other type.
				workItemTypes.add(new PolarionWorkItemType("heading", "Heading", "H"));
				index.storeWorkItemTypes(indexKey, workItemTypes);
				return workItemTypes;
			} catch (PolarionServerException | StorageException e) {
				LOGGER.error("Failed to retrieve polarion work item types", e);
				throw e;
			} finally {
				polarionClient.endSession();
			}
		}
	}
}
