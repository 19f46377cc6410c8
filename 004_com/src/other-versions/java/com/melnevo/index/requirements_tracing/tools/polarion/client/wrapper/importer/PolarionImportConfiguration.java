package com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper.importer;

import com.melnevo.index.issues.model.ExternalToolIssueCustomField;
import com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper.PolarionServiceClient;
import com.melnevo.index.requirements_tracing.tools.polarion.model.polarion.EPolarionDefaultWorkItemField;
import com.melnevo.index.requirements_tracing.tools.polarion.model.polarion.PolarionDocumentLocation;
import com.melnevo.index.requirements_tracing.tools.polarion.model.polarion.PolarionWorkItemLinkRole;
import com.melnevo.index.requirements_tracing.tools.polarion.model.polarion.PolarionWorkItemType;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.TwoDimHashMap;
import org.solmerio.lib.commons.collections.UnmodifiableMap;
import org.solmerio.lib.commons.collections.UnmodifiableSet;

/**
 * A configuration object containing all values necessary for the actual import process executed subsequently
 */
public class PolarionImportConfiguration {

    private final PolarionDocumentLocation polarionDocumentLocation;

    private final PolarionServiceClient serviceClient;

    /**
     * The id of the 'parent' link role
     */
    public static final String POLARION_WORK_ITEM_PARENT_LINK_ROLE_ID = "parent";

    private final Map<String, String> includedWorkItemTypeIdToName;

    private final Map<String, String> includedWorkItemTypeIdToAbbreviation;

    private final CustomFieldConfiguration customFieldConfiguration;

    private final List<PolarionWorkItemLinkRole> polarionWorkItemLinkRoles;

    private final List<String> includedWorkItemLinkRoles;

    private final Map<String, PolarionWorkItemLinkRole> resolvedIncludedWorkItemLinkRoles;

    private final String connectorId;

    private final Instant initialTimestamp;

    private final boolean cleanupEnabled;

    /**
     * Ctor.
     *
     * @param polarionDocumentLocation   the source path in the polarion server
     * @param serviceClient              the service client
     * @param workItemTypes              a list containing all {@link PolarionWorkItemType} which should be included by the import process
     * @param customFieldConfiguration   the configuration of the custom fields
     * @param polarionWorkItemLinkRoles  all fetched polarion work item link roles, returned when pulling them first thing before the real import process is run.
     * @param includedWorkItemLinkRoles  a list containing all {@link PolarionWorkItemLinkRole} names which should be fetched.
     * @param connectorId                the id of the connector this import belongs to
     * @param initialTimestamp           the timestamp that should be used to evaluate whether the applicable work items should be fetched fully or only updated work items since the last time stamp
     * @param cleanupEnabled             shall items that have been indexed previously but are not returned by the polarion query in this execution be deleted from the index?
     */
    public PolarionImportConfiguration(PolarionDocumentLocation polarionDocumentLocation, PolarionServiceClient serviceClient, List<PolarionWorkItemType> workItemTypes, CustomFieldConfiguration customFieldConfiguration, List<PolarionWorkItemLinkRole> polarionWorkItemLinkRoles, List<String> includedWorkItemLinkRoles, String connectorId, Instant initialTimestamp, boolean cleanupEnabled) {
        this.polarionDocumentLocation = polarionDocumentLocation;
        this.serviceClient = serviceClient;
        // Both maps are keyed by type id. If the list repeats an id, the last entry wins.
        this.includedWorkItemTypeIdToName = buildIdToNameMap(workItemTypes);
        this.includedWorkItemTypeIdToAbbreviation = buildIdToAbbreviationMap(workItemTypes);
        this.customFieldConfiguration = customFieldConfiguration;
        this.polarionWorkItemLinkRoles = polarionWorkItemLinkRoles;
        this.connectorId = connectorId;
        this.initialTimestamp = initialTimestamp;
        this.cleanupEnabled = cleanupEnabled;

        // Both link role collections must exist before resolveIncludedWorkItemLinkRoles runs,
        // because it fills them. The map keeps the order of the fetched roles.
        this.includedWorkItemLinkRoles = new ArrayList<>();
        this.resolvedIncludedWorkItemLinkRoles = new LinkedHashMap<>();
        resolveIncludedWorkItemLinkRoles(includedWorkItemLinkRoles);
    }

    private static Map<String, String> buildIdToNameMap(
            List<PolarionWorkItemType> workItemTypes) {
        Map<String, String> includedWorkItemTypeIdToName = new HashMap<>();
        for (PolarionWorkItemType workItemType : workItemTypes) {
            includedWorkItemTypeIdToName.put(workItemType.getId(), workItemType.getName());
        }
        return includedWorkItemTypeIdToName;
    }

    private static Map<String, String> buildIdToAbbreviationMap(
            List<PolarionWorkItemType> workItemTypes) {
        Map<String, String> includedWorkItemTypeIdToAbbreviation = new HashMap<>();
        for (PolarionWorkItemType workItemType : workItemTypes) {
            includedWorkItemTypeIdToAbbreviation.put(workItemType.getId(), workItemType.getAbbreviation());
        }
        return includedWorkItemTypeIdToAbbreviation;
    }

    /**
     * @return the field ids of attributes of a work item defined by polarion and custom fields defined by this plugin if there are any.
     */
    public String[] getAllFieldIdsToBeFetched() {
        // Custom field ids are appended to the list returned by valuesAsList, so that list must be
        // modifiable.
        List<String> fieldIds = EPolarionDefaultWorkItemField.valuesAsList();
        fieldIds.addAll(this.customFieldConfiguration.getResolvedCustomFieldIds());
        return fieldIds.toArray(String[]::new);
    }

    /**
     * @return a {@link Map} containing all important attributes (id and name) of all configured polarion work item types.
     */
    public Map<String, String> getIncludedWorkItemTypeIdToName() {
        return Collections.unmodifiableMap(this.includedWorkItemTypeIdToName);
    }

    /**
     * @return a configuration object that contains all fetched custom fields. All included custom fields will be resolved regarding the polarion prefix for custom fields on work items
     */
    public CustomFieldConfiguration getCustomFieldConfiguration() {
        return customFieldConfiguration;
    }

    /**
     * @return the names of all included work item link roles
     */
    public List<String> getIncludedPolarionWorkItemLinkRoles() {
        return Collections.unmodifiableList(this.includedWorkItemLinkRoles);
    }

    /**
     * @return all included work item link roles, mapped by their {@link PolarionWorkItemLinkRole#getId()}
     */
    public UnmodifiableMap<String, PolarionWorkItemLinkRole> getResolvedIncludedPolarionWorkItemLinkRoles() {
        return CollectionUtils.asUnmodifiable(this.resolvedIncludedWorkItemLinkRoles);
    }

    /**
     * @return the id of the connector
     */
    public String getConnectorId() {
        return connectorId;
    }

    /**
     * Each role is matched by its name and by its opposite name separately. Only the matching
     * directions are kept; the other is set to null in the resolved role.
     */
    private void resolveIncludedWorkItemLinkRoles(List<String> includedWorkItemLinkRoles) {
        Set<String> includedWorkItemLinkRolesSet = new HashSet<>(includedWorkItemLinkRoles);
        for (PolarionWorkItemLinkRole linkRole : this.polarionWorkItemLinkRoles) {

            // always add parent link role
            if (linkRole.getId().equals(POLARION_WORK_ITEM_PARENT_LINK_ROLE_ID)) {
                resolvedIncludedWorkItemLinkRoles.put(linkRole.getId(), linkRole);
                // includedWorkItemLinkRoles may receive the same name more than once if several
                // roles share a name.
                this.includedWorkItemLinkRoles.add(linkRole.getName());
                this.includedWorkItemLinkRoles.add(linkRole.getOppositeName());
                continue;
            }

            String name = null, oppositeName = null;

            if (includedWorkItemLinkRolesSet.contains(linkRole.getName())) {
                name = linkRole.getName();
                this.includedWorkItemLinkRoles.add(linkRole.getName());
            }

            if (includedWorkItemLinkRolesSet.contains(linkRole.getOppositeName())) {
                oppositeName = linkRole.getOppositeName();
                this.includedWorkItemLinkRoles.add(linkRole.getOppositeName());
            }

            // A role is left out when neither of its directions is configured.
            if (name == null && oppositeName == null) {
                continue;
            }
            resolvedIncludedWorkItemLinkRoles.put(linkRole.getId(),
                    new PolarionWorkItemLinkRole(linkRole.getId(),
                            name,
                            oppositeName));
        }
    }

    /**
     * @return the location of the polarion document
     */
    public PolarionDocumentLocation getPolarionDocumentLocation() {
        return polarionDocumentLocation;
    }

    /**
     * @return a map mapping the polarion work item type id to the abbreviation set for each one in the project config
     */
    public Map<String, String> getIncludedWorkItemTypeIdToAbbreviation() {
        // Unlike the id-to-name getter, this returns the internal map without an unmodifiable
        // wrapper.
        return includedWorkItemTypeIdToAbbreviation;
    }

    /**
     *
     * @return the timestamp that should be used to evaluate whether work items should be fetched fully or only items updated since the last time
     */
    public Instant getInitialTimestamp() {
        return initialTimestamp;
    }

    /**
     * @return whether searching for no longer present items is enabled during update runs
     */
    public boolean isCleanupEnabled() {
        return cleanupEnabled;
    }

    /**
     * The client used to query work items during the import.
     */
    public PolarionServiceClient getServiceClient() {
        return serviceClient;
    }

    /**
     * Wrapper class around all things 'custom field'
     */
    public static class CustomFieldConfiguration {

        private static final String CUSTOM_FIELD_ID_PREFIX = "customFields.";

        /**
         * The groups define different work item types. Each group contains the defined custom fields for each individual type
         */
        private final TwoDimHashMap<String, String, ExternalToolIssueCustomField> polarionCustomFields;

        private final List<String> includedCustomFieldIds;

        private final Set<String> ignoredFields;

        /**
         * Ctor.
         *
         * @param polarionCustomFields  a map containing all found custom fields for all applicable work item types
         * @param includedCustomFieldIds    a list containing all of the ids for all custom fields that should be included
         * @param ignoreUpdatedField        shall the updated field be added to the ignored fields?
         */
        public CustomFieldConfiguration(TwoDimHashMap<String, String, ExternalToolIssueCustomField> polarionCustomFields, List<String> includedCustomFieldIds, boolean ignoreUpdatedField) {
            this.polarionCustomFields = polarionCustomFields;
            this.includedCustomFieldIds = includedCustomFieldIds;
            // The ignored fields are computed once, here. Later changes to either input do not
            // update them.
            this.ignoredFields = computeIgnoredFields(getPolarionCustomFieldIds(),
                    includedCustomFieldIds,
                    ignoreUpdatedField
            );
        }

        private static Set<String> computeIgnoredFields(
                Set<String> allCustomFieldIds,
                Collection<String> includedCustomFieldIds,
                boolean ignoreUpdatedField) {
            // Every known custom field that is not included is ignored. For example, known {a, b,
            // c} with included [a] gives {b, c}, plus the updated field name when
            // ignoreUpdatedField is true.
            Set<String> ignoredFields = CollectionUtils.differenceSet(allCustomFieldIds, includedCustomFieldIds);
            if (ignoreUpdatedField) {
                ignoredFields.add(EPolarionDefaultWorkItemField.UPDATED.getPolarionFieldName());
            }
            return ignoredFields;
        }

        private Set<String> getPolarionCustomFieldIds() {
            // Ids are merged across all work item types, so a field that appears under several
            // types counts once.
            return this.polarionCustomFields.getValues().stream().map(ExternalToolIssueCustomField::getId)
                    .collect(Collectors.toSet());
        }

        /**
         * Return all found and <b>included</b> custom field ids, each prefixed with {@link CustomFieldConfiguration#CUSTOM_FIELD_ID_PREFIX}
         *
         * @return the resolved custom field ids
         */
        List<String> getResolvedCustomFieldIds() {

            final Set<String> polarionCustomFieldIds = getPolarionCustomFieldIds();

            // Configured ids that are not known on the server are left out. The prefix is needed
            // for the fetch request. For example, "risk" becomes "customFields.risk".
            return this.includedCustomFieldIds.stream()
                    .filter(polarionCustomFieldIds::contains)
                    .map(id -> CUSTOM_FIELD_ID_PREFIX + id)
                    .collect(Collectors.toList());
        }

        /**
         * @return all {@link ExternalToolIssueCustomField}s grouped by their work item types and ids
         */
        public TwoDimHashMap<String, String, ExternalToolIssueCustomField> getPolarionCustomFields() {
            return polarionCustomFields;
        }

        /**
         * @return a set containing all fields that should NOT be considered
         */
        public UnmodifiableSet<String> getIgnoredFields() {
            return CollectionUtils.asUnmodifiable(this.ignoredFields);
        }

    }

}
