package com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper.importer;

import com.polarion.alm.ws.client.types.tracker.CustomFieldType;
import com.melnevo.index.issues.model.ExternalToolIssueCustomField;
import com.melnevo.index.requirements_tracing.index.PolarionCustomFieldIndex;
import com.melnevo.index.requirements_tracing.index.PolarionWorkItemLinkRoleIndex;
import com.melnevo.index.requirements_tracing.index.PolarionWorkItemTypeIndex;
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

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.TwoDimHashMap;

/**
 * A wrapper around the polarion client for importing different field definitions
 */
public class PolarionFieldsImporter {

    private final PolarionServiceClient polarionClient;

    private final String projectId;

    /**
     * Ctor.
     *
     * @param polarionClient a client for the polarion connection
     * @param projectId      the id of the project
     */
    public PolarionFieldsImporter(String projectId, PolarionServiceClient polarionClient) {
        this.projectId = projectId;
        this.polarionClient = polarionClient;
    }

    /**
     * Retrieve all custom fields which are assigned at least once to at least one of the given work item types.
     * <p>
     * Note: needs to be interpreted as custom field candidates, as we don't know which fields actually are present on an individual work item.
     * E.g., if one custom field 'fieldA' is assigned to 'workItemTypeA' and another custom field 'fieldB' is assigned to 'workItemTypeB',
     * we might return both fields even though a work item of type 'workItemTypeA' can not have a value for 'fieldB' nor vice versa.
     *
     * @param index                     index used to persist the custom fields
     * @param includedWorkItemTypeIds a list containing the ids of all the included work item types
     * @return a map containing all fetched custom fields, grouped by their work item types and field ids
     * @throws PolarionServerException if retrieval fails due to an error on the polarion server
     */
    public TwoDimHashMap<String, String, ExternalToolIssueCustomField> retrieveAndStoreCustomFieldDefinitions(PolarionCustomFieldIndex index, List<String> includedWorkItemTypeIds) throws PolarionServerException, StorageException {

        TwoDimHashMap<String, String, ExternalToolIssueCustomField> allCustomFields = new TwoDimHashMap<>();

        PairList<String, ArrayList<ExternalToolIssueCustomField>> values = new PairList<>();

        try {
            for (String includedWorkItemType : includedWorkItemTypeIds) {
                CustomFieldType[] customFieldTypes = polarionClient.getDefinedCustomFieldTypes(projectId,
                        includedWorkItemType
                );

                // A null result from the server means the type has no custom field definitions;
                // the type is skipped entirely and gets no entry in the index.
                if (customFieldTypes == null) {
                    continue;
                }

                // Custom fields are created with false as their third argument; the type name is
                // taken from the local part of the field's qualified type.
                final ArrayList<ExternalToolIssueCustomField> customFields =
                        Arrays.stream(customFieldTypes)
                                .map(
                                        customField -> new ExternalToolIssueCustomField(customField.getId(),
                                                customField.getName(), false, customField.getType().getLocalPart()
                                        ))
                                .collect(Collectors.toCollection(ArrayList::new));

                // The same field id can appear under several work item types; each type gets its
                // own entry, so fields are grouped by type first and by id second.
                customFields.forEach(customField -> allCustomFields.putValue(includedWorkItemType,
                        customField.getId(), customField));

                // The index key is built from the project and the work item type, so each type's
                // field list is stored separately.
                values.add(
                        WorkItemUtils.generatePolarionExternalToolIssueCustomFieldsIndexKey(projectId,
                                includedWorkItemType), customFields);

            }

        } catch (PolarionServerException e) {
            // The server error is wrapped with a message naming this step. Nothing has been
            // written to the index yet, so a failure on any single type leaves the stored
            // definitions unchanged.
            throw new PolarionServerException(
                    "Failed to retrieve polarion custom field definitions", e);
        }

        // All types are written in a single call only after every type has been fetched
        // successfully.
        index.setValues(values);
        return allCustomFields;
    }

    /**
     * Retrieve all included work item types.
     * <p>
     * Also update the abbreviation of a work item type when it is defined in the configuration and deviates from the one read from polarion.
     *
     * @param polarionWorkItemTypeIndex the index from were the polarion work item types should be retrieved from
     * @param includedWorkItemTypes     the ids of all included work item types, paired with their configured abbreviations
     * @return the result of the query
     * @throws PolarionServerException if retrieval fails due to an error on the polarion server
     */
    public List<PolarionWorkItemType> retrieveIncludedPolarionWorkItemTypes(PolarionWorkItemTypeIndex polarionWorkItemTypeIndex, PairList<String, String> includedWorkItemTypes) throws PolarionServerException, StorageException {
        Map<String, String> includedTypeIdToAbbreviation = includedWorkItemTypes.toMap();
        List<PolarionWorkItemType> workItemTypes = new ArrayList<>();
        // Stored types are used when available. The server is queried only when nothing is stored
        // for this project yet.
        List<PolarionWorkItemType> availableTypes = polarionWorkItemTypeIndex.getValue(PolarionWorkItemTypeIndex.buildPolarionIndexKey(projectId));
        if (availableTypes == null) {
            // Passing purge as true forces a fetch from the server and stores the result, so the
            // next call reads it from the index.
            availableTypes = retrieveAndStorePolarionWorkItemTypes(polarionWorkItemTypeIndex, true);
        }
        for (PolarionWorkItemType type : availableTypes) {
            // Types that are not in the configuration are dropped. The returned list keeps the
            // order of the available types, not the configured order.
            if (!includedTypeIdToAbbreviation.containsKey(type.getId())) {
                continue;
            }
            String abbreviation = includedTypeIdToAbbreviation.get(type.getId());
            // If the configured abbreviation is null, the stored type is kept with its own
            // abbreviation. A null abbreviation on the stored type itself would throw
            // here.
            if (abbreviation == null || type.getAbbreviation().equals(abbreviation)) {
                workItemTypes.add(type);
                continue;
            }
            // A new object is created so that the stored type is never modified. The configured
            // abbreviation is applied only to the returned copy.
            PolarionWorkItemType updatedType = new PolarionWorkItemType(type.getId(),
                type.getName(),
                includedTypeIdToAbbreviation.get(type.getId())
            );
            workItemTypes.add(updatedType);
        }
        return workItemTypes;
    }

    /**
     * Retrieve all applicable polarion work item link roles.
     *
     * @param index the index from which the cached polarion work item link roles should be retrieved from
     * @param purge if the roles have been retrieved already once and stored in the index before, should the index be updated? or should the cached roles be returned?
     * @return the result of the query
     * @throws PolarionServerException if retrieval fails due to an error on the polarion server
     */
    public List<PolarionWorkItemLinkRole> retrieveAndStorePolarionWorkItemLinkRoles(PolarionWorkItemLinkRoleIndex index, boolean purge) throws PolarionServerException, StorageException {
        // The cache is keyed by the bare project id, unlike work item types, whose key comes from
        // buildPolarionIndexKey.
        List<PolarionWorkItemLinkRole> workItemLinkRoles = index.getValue(projectId);
        // Without purge, a stored list is returned as is, even if it is empty. The server is
        // contacted only on purge or when nothing is stored.
        if (!purge && workItemLinkRoles != null) {
            return workItemLinkRoles;
        }

        workItemLinkRoles = new ArrayList<>();

        try {
            workItemLinkRoles.addAll(polarionClient.getPolarionWorkItemLinkRoles(
                    projectId));
        } catch (
                PolarionServerException e) {
            throw new PolarionServerException("Failed to retrieve polarion work item link roles", e);
        }

        // A copy is stored, so changes the caller makes to the returned list do not reach the
        // index.
        index.setValue(projectId, new ArrayList<>(workItemLinkRoles));

        return workItemLinkRoles;
    }

    /**
     * Retrieve and store all work item types defined on polarion, or return the stored ones if no purge is requested.
     * <p>
     * Uses the default polarion abbreviations for each type (also applies to custom types).
     *
     * @param index the index from which the cached polarion work item types should be retrieved/stored into
     * @param purge if the work item types have been retrieved already and already stored in the index, should the index be updated?
     * @return the result of the query
     * @throws PolarionServerException if retrieval fails due to an error on the polarion server
     */
    public List<PolarionWorkItemType> retrieveAndStorePolarionWorkItemTypes(PolarionWorkItemTypeIndex index, boolean purge) throws StorageException, PolarionServerException {
        String indexKey = PolarionWorkItemTypeIndex.buildPolarionIndexKey(projectId);

        if (!purge) {
            // Without purge, the stored value is returned as is and may be null when nothing has
            // been stored yet.
            return index.getValue(indexKey);
        }

        try {
            ArrayList<PolarionWorkItemType> workItemTypes = new ArrayList<>(polarionClient.getWorkItemTypes(projectId));
            // A "heading" type with abbreviation "H" is always added to the types returned by the
            // server before storing, so headings are available for inclusion like any other type.
            workItemTypes.add(new PolarionWorkItemType("heading", "Heading", "H"));
            index.storeWorkItemTypes(indexKey, workItemTypes);
            return workItemTypes;
        } catch (PolarionServerException e) {
            throw new PolarionServerException("Failed to retrieve polarion work item types", e);
        }

    }
}
