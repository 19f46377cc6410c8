package com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper.importer;

import com.melnevo.index.issues.model.ExternalToolIssueCustomField;
import com.melnevo.index.requirements_tracing.tools.polarion.client.exception.PolarionClientException;
import com.melnevo.index.requirements_tracing.tools.polarion.client.exception.PolarionServerException;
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
 * Contains the fetched configurations for the import from polarion.
 */
public class PolarionImportConfiguration {

	private final PolarionDocumentLocation polarionDocumentLocation;
	private final PolarionServiceClient.Credentials credentials;
	public static final String POLARION_WORK_ITEM_PARENT_LINK_ROLE_ID = "parent";
	private final Map<String, String> includedWorkItemTypeIdToName;
	private final Map<String, String> includedWorkItemTypeIdToAbbreviation;
	private final CustomFieldConfiguration customFieldConfiguration;
	private final List<PolarionWorkItemLinkRole> polarionWorkItemLinkRoles;
	private final List<String> includedWorkItemLinkRoles;
	private final Map<String, PolarionWorkItemLinkRole> resolvedIncludedWorkItemLinkRoles;
	private final String connectorId;
	private final Instant initialTimestamp;
	private PolarionServiceClient serviceClient;

	public PolarionImportConfiguration(
			PolarionDocumentLocation polarionDocumentLocation,
			PolarionServiceClient.Credentials credentials,
			List<PolarionWorkItemType> workItemTypes,
			CustomFieldConfiguration customFieldConfiguration,
			List<PolarionWorkItemLinkRole> polarionWorkItemLinkRoles,
			List<String> includedWorkItemLinkRoles,
			String connectorId,
			Instant initialTimestamp) {
		this.polarionDocumentLocation = polarionDocumentLocation;
		this.credentials = credentials;
		this.includedWorkItemTypeIdToName = buildIdToNameMap(workItemTypes);
		this.includedWorkItemTypeIdToAbbreviation = buildIdToAbbreviationMap(workItemTypes);
		this.customFieldConfiguration = customFieldConfiguration;
		this.polarionWorkItemLinkRoles = polarionWorkItemLinkRoles;
		this.connectorId = connectorId;
		this.initialTimestamp = initialTimestamp;
		// Both collections must exist before resolveIncludedWorkItemLinkRoles runs, because it
		// fills them.
		this.includedWorkItemLinkRoles = new ArrayList<>();
		this.resolvedIncludedWorkItemLinkRoles = new LinkedHashMap<>();
		resolveIncludedWorkItemLinkRoles(includedWorkItemLinkRoles);
	}

	private static Map<String, String> buildIdToNameMap(List<PolarionWorkItemType> workItemTypes) {
		Map<String, String> includedWorkItemTypeIdToName = new HashMap<>();
		for (PolarionWorkItemType workItemType : workItemTypes) {
			includedWorkItemTypeIdToName.put(workItemType.getId(), workItemType.getName());
		}
		return includedWorkItemTypeIdToName;
	}

	private static Map<String, String> buildIdToAbbreviationMap(List<PolarionWorkItemType> workItemTypes) {
		Map<String, String> includedWorkItemTypeIdToAbbreviation = new HashMap<>();
		for (PolarionWorkItemType workItemType : workItemTypes) {
			includedWorkItemTypeIdToAbbreviation.put(workItemType.getId(), workItemType.getAbbreviation());
		}
		return includedWorkItemTypeIdToAbbreviation;
	}

	/**
	 * Returns all field ids that should be fetched for work items.
	 */
	public String[] getAllFieldIdsToBeFetched() {
		// The custom ids are added to the list returned by valuesAsList, which therefore has to be
		// a fresh mutable list on each call.
		List<String> fieldIds = EPolarionDefaultWorkItemField.valuesAsList();
		fieldIds.addAll(customFieldConfiguration.getResolvedCustomFieldIds());
		return fieldIds.toArray(String[]::new);
	}

	/**
	 * Maps from work item type id to name.
	 */
	public Map<String, String> getIncludedWorkItemTypeIdToName() {
		return Collections.unmodifiableMap(includedWorkItemTypeIdToName);
	}

	public CustomFieldConfiguration getCustomFieldConfiguration() {
		return customFieldConfiguration;
	}

	public List<String> getIncludedPolarionWorkItemLinkRoles() {
		return Collections.unmodifiableList(includedWorkItemLinkRoles);
	}

	/**
	 * Maps from role id to {@link PolarionWorkItemLinkRole}.
	 * Only roles that are part of the configuration are included in the result.
	 * For other roles, only the configured directions keep their name, the others are null.
	 * The role with id {@link #POLARION_WORK_ITEM_PARENT_LINK_ROLE_ID} is always included unchanged.
	 */
	public UnmodifiableMap<String, PolarionWorkItemLinkRole> getResolvedIncludedPolarionWorkItemLinkRoles() {
		return CollectionUtils.asUnmodifiable(resolvedIncludedWorkItemLinkRoles);
	}

	public String getConnectorId() {
		return connectorId;
	}

	/**
	 * Resolves the configured link role names against the available link roles and fills the list of included
	 * role names and the map of resolved roles.
	 */
	private void resolveIncludedWorkItemLinkRoles(List<String> includedWorkItemLinkRoles) {
		// The configured entries are role direction names, not role ids; they are compared with
		// getName and getOppositeName.
		Set<String> includedWorkItemLinkRolesSet = new HashSet<>(includedWorkItemLinkRoles);
		for (PolarionWorkItemLinkRole linkRole : polarionWorkItemLinkRoles) {
			if (linkRole.getId().equals(POLARION_WORK_ITEM_PARENT_LINK_ROLE_ID)) {
				// the parent role is always included with both directions
				resolvedIncludedWorkItemLinkRoles.put(linkRole.getId(), linkRole);
				// The parent role contributes both direction names even when neither is
				// configured.
				this.includedWorkItemLinkRoles.add(linkRole.getName());
				this.includedWorkItemLinkRoles.add(linkRole.getOppositeName());
				continue;
			}
			String name = null;
			String oppositeName = null;
			// Each direction is checked on its own; a direction that is not configured stays null
			// in the stored role.
			if (includedWorkItemLinkRolesSet.contains(linkRole.getName())) {
				name = linkRole.getName();
				this.includedWorkItemLinkRoles.add(linkRole.getName());
			}
			if (includedWorkItemLinkRolesSet.contains(linkRole.getOppositeName())) {
				oppositeName = linkRole.getOppositeName();
				this.includedWorkItemLinkRoles.add(linkRole.getOppositeName());
			}
			// A role enters the map only if at least one direction is configured. For example,
			// with only "blocks" configured, a role named "blocks" whose opposite is "is blocked
			// by" is stored as ("blocks", null).
			if (name != null || oppositeName != null) {
				resolvedIncludedWorkItemLinkRoles.put(linkRole.getId(),
						new PolarionWorkItemLinkRole(linkRole.getId(), name, oppositeName));
			}
		}
	}


	public PolarionDocumentLocation getPolarionDocumentLocation() {
		return polarionDocumentLocation;
	}

	public PolarionServiceClient.Credentials getCredentials() {
		return credentials;
	}

	/** Maps from work item type id to abbreviation. */
	public Map<String, String> getIncludedWorkItemTypeIdToAbbreviation() {
		// Unlike the name map, this map is returned without an unmodifiable wrapper.
		return includedWorkItemTypeIdToAbbreviation;
	}

	public Instant getInitialTimestamp() {
		return initialTimestamp;
	}

	/**
	 * Whether work items no longer present on the server are removed from the index. Off: the connector offers no
	 * "Remove deleted items" option, whose default is off.
	 */
	public boolean isCleanupEnabled() {
		return false;
	}

	/**
	 * Returns the client for this configuration's credentials, created on the first call (as the importer creates
	 * its own); the caller logs in on it.
	 */
	public PolarionServiceClient getServiceClient() throws PolarionServerException {
		if (serviceClient == null) {
			try {
				serviceClient = new PolarionServiceClient(credentials);
			} catch (PolarionClientException e) {
				throw new PolarionServerException("Could not create the Polarion client: " + e.getMessage(), e);
			}
		}
		return serviceClient;
	}


	/**
	 * Encapsulates the custom field handling.
	 */
	public static class CustomFieldConfiguration {
		private static final String CUSTOM_FIELD_ID_PREFIX = "customFields.";
		private final TwoDimHashMap<String, String, ExternalToolIssueCustomField> polarionCustomFields;
		private final List<String> includedCustomFieldIds;
		private final Set<String> ignoredFields;

		public CustomFieldConfiguration(TwoDimHashMap<String, String, ExternalToolIssueCustomField> polarionCustomFields,
										List<String> includedCustomFieldIds,
										boolean ignoreUpdatedField) {
			this.polarionCustomFields = polarionCustomFields;
			this.includedCustomFieldIds = includedCustomFieldIds;
			// The ignored set is computed once here, so later changes to the custom field map or
			// the included ids do not update it.
			ignoredFields = computeIgnoredFields(getPolarionCustomFieldIds(),
					includedCustomFieldIds,
					ignoreUpdatedField);
		}

		private static Set<String> computeIgnoredFields(Set<String> allCustomFieldIds,
														Collection<String> includedCustomFieldIds,
														boolean ignoreUpdatedField) {
			// Ids that are included but are not defined in Polarion do not matter here, since the
			// difference only removes them.
			Set<String> ignoredFields =
					CollectionUtils.differenceSet(allCustomFieldIds, includedCustomFieldIds);
			if (ignoreUpdatedField) {
				// The updated field is a default field, so it is added by its Polarion field name
				// rather than as a custom field id.
				ignoredFields.add(EPolarionDefaultWorkItemField.UPDATED.getPolarionFieldName());
			}
			return ignoredFields;
		}

		private Set<String> getPolarionCustomFieldIds() {
			// Ids are collected across all work item types, so a field id used by several types
			// appears only once.
			return polarionCustomFields.getValues().stream()
					.map(ExternalToolIssueCustomField::getId)
					.collect(Collectors.toSet());
		}

		List<String> getResolvedCustomFieldIds() {
			Set<String> polarionCustomFieldIds = getPolarionCustomFieldIds();
			// The configured order is kept, and ids unknown to Polarion are left out. For example,
			// "risk" becomes "customFields.risk" when a type defines it.
			return includedCustomFieldIds.stream()
					.filter(polarionCustomFieldIds::contains)
					.map(id -> CUSTOM_FIELD_ID_PREFIX + id)
					.collect(Collectors.toList());
		}

		/** Maps from work item type id and field id to custom field. */
		public TwoDimHashMap<String, String, ExternalToolIssueCustomField> getPolarionCustomFields() {
			return polarionCustomFields;
		}

		/**
		 * Returns the ids of the custom fields that are not included, plus the updated field if that should be
		 * ignored.
		 */
		public UnmodifiableSet<String> getIgnoredFields() {
			return CollectionUtils.asUnmodifiable(ignoredFields);
		}

	}

}
