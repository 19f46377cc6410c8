package com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper.importer;

import com.melnevo.index.issues.model.ExternalToolIssueCustomField;
import com.melnevo.index.requirements_tracing.tools.polarion.model.polarion.EPolarionDefaultWorkItemField;
import com.melnevo.index.requirements_tracing.tools.polarion.model.polarion.PolarionDocumentLocation;
import com.melnevo.index.requirements_tracing.tools.polarion.model.polarion.PolarionWorkItemLinkRole;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.lib.commons.collections.TwoDimHashMap;

/**
 * Convenience class containing information about which work item types,
 * LiveDocs, work item link roles and custom fields should be imported from
 * Polarion. URI and Polarion credentials necessary to log into Polarion and
 * configure the tracing between Melnevo and Polarion are also stored in this
 * class.
 */
public class PolarionImportConfiguration {

	/**
	 * The URIs of the Polarion LiveDocs from which the test cases should be imported.
	 */
	private final PolarionDocumentLocation polarionDocumentLocation;

	/**
	 * Contains URI of the Polarion and the Polarion user's credentials needed for authentication.
	 */
	private final ExternalCredentials externalCredentials;

	/**
	 * ID of the Polarion default work item link role that links the requirement to its children
	 * (the child references the requirement as its parent).
	 */
	public static final String POLARION_WORK_ITEM_PARENT_LINK_ROLE_ID = "parent";

	/**
	 * Work item types from which work items should be imported. 
	 * The key of the map identifies the work item type by its ID (internal name in the Polarion DB),
	 * and its value contains the user-friendly name as seen in the Polarion's web UI.
	 */
	private final Map<String, String> includedWorkItemTypes;

	/**
     * Contains all the defined custom fields for each {@link com.melnevo.index.requirements_tracing.tools.polarion.model.polarion.PolarionWorkItemType}
	 */
    private final TwoDimHashMap<String, String, ExternalToolIssueCustomField> polarionCustomFields;

	/**
	 * IDs of the custom fields that should be parsed for the Polarion work items
	 */
	private final List<String> includedCustomFieldIds;

	/**
	 * Prefix needed by Polarion for custom fields
	 */
	private static final String CUSTOM_FIELD_ID_PREFIX = "customFields.";
	
	/**
	 * Contains all the defined work item link roles for the Polarion project.
	 */
	private final List<PolarionWorkItemLinkRole> polarionWorkItemLinkRoles;

	/**
	 * Names of the work item link roles that should be parsed for the Polarion work item
	 */
	private final List<String> includedWorkItemLinkRoles;

	/**
	 * Resolved work item link roles which should be parsed.
	 * This list contains the work item link role from which the source is included (name) and/or,
	 * if applicable, the opposite work item link role.
	 */
	private final List<PolarionWorkItemLinkRole> resolvedIncludedWorkItemLinkRoles;

	/**
	 * @param includedWorkItemLinkRoles the names of the link roles that should be included
	 */
	public PolarionImportConfiguration(PolarionDocumentLocation polarionDocumentLocation,
			ExternalCredentials externalCredentials, Map<String, String> includedWorkItemTypes,
			TwoDimHashMap<String, String, ExternalToolIssueCustomField> polarionCustomFields,
			List<String> includedCustomFieldIds, List<PolarionWorkItemLinkRole> polarionWorkItemLinkRoles, List<String> includedWorkItemLinkRoles) {
		// The collections are kept as given; only the link role selection is copied and filtered.
		this.externalCredentials = externalCredentials;
		this.polarionDocumentLocation = polarionDocumentLocation;
		this.includedWorkItemTypes = includedWorkItemTypes;
		this.polarionCustomFields = polarionCustomFields;
		this.includedCustomFieldIds = includedCustomFieldIds;
		this.polarionWorkItemLinkRoles = polarionWorkItemLinkRoles;
		this.includedWorkItemLinkRoles = new ArrayList<>();
		this.resolvedIncludedWorkItemLinkRoles = new ArrayList<>();
		// Must run after polarionWorkItemLinkRoles is assigned, because it iterates over it.
		resolveIncludedWorkItemLinkRoles(includedWorkItemLinkRoles);
	}

	/**
	 * @return default field IDs and additionally the custom field IDs at which the
	 *         Polarion user has access.
	 */
	public String[] getAllFieldIdsToBeFetched() {
		// Custom field ids are added to this list, so valuesAsList has to return a modifiable
		// list.
		List<String> fieldIds = EPolarionDefaultWorkItemField.valuesAsList();
		Set<String> storedCustomFieldIds = getPolarionCustomFieldIds();
		// Only selected custom fields known for some work item type are requested, each with the
		// "customFields." prefix, e.g. "risk" becomes "customFields.risk".
		fieldIds.addAll(includedCustomFieldIds.stream()
                .filter(storedCustomFieldIds::contains)
                .map(id -> CUSTOM_FIELD_ID_PREFIX + id)
                .collect(Collectors.toList()));
		return fieldIds.toArray(String[]::new);
	}

	public Map<String, String> getIncludedWorkItemTypes() {
		return Collections.unmodifiableMap(includedWorkItemTypes);
	}

	private Set<String> getPolarionCustomFieldIds() {
		// Merges fields of all work item types, so an id shared by several types counts once.
		return polarionCustomFields.getValues().stream()
				.map(ExternalToolIssueCustomField::getId)
				.collect(Collectors.toSet());
	}

	public TwoDimHashMap<String, String, ExternalToolIssueCustomField> getPolarionCustomFields() {
		return polarionCustomFields;
	}

	/**
	 * @return the users link role selection without unavailable or null values.
	 */
	public List<String> getIncludedPolarionWorkItemLinkRoles() {
		// Holds names and opposite names that matched a defined role, plus both names of the
		// parent role.
		return Collections.unmodifiableList(includedWorkItemLinkRoles);
	}

	/**
	 * @return the resolved link role selection without unavailable or null values.
	 * Each link role is differentiated between a defined source and/or the defined opposite name of the link role.
	 */
	public List<PolarionWorkItemLinkRole> getResolvedIncludedPolarionWorkItemLinkRoles() {
		return Collections.unmodifiableList(resolvedIncludedWorkItemLinkRoles);
	}

	/**
	 * From the selected work item link roles the ones which are actually contained in this polarion configuration
	 * are copied to resolvedIncludedWorkItemLinkRoles. This is done to differ between if the user has selected the link role by its source (name) or
	 * its opposite name. All parent links will be included anyway.
	 * 
	 * @param includedWorkItemLinkRoles the link role selection
	 */
	private void resolveIncludedWorkItemLinkRoles(List<String> includedWorkItemLinkRoles) {
		// A set makes the per-role lookups constant time; duplicate selections count once.
		Set<String> includedWorkItemLinkRolesSet = new HashSet<>(includedWorkItemLinkRoles);
		for (PolarionWorkItemLinkRole linkRole : polarionWorkItemLinkRoles) {
			// The parent role is always included in both directions, whether the user selected it
			// or not.
			if(linkRole.getId().equals(POLARION_WORK_ITEM_PARENT_LINK_ROLE_ID)) {
				resolvedIncludedWorkItemLinkRoles.add(linkRole);
				this.includedWorkItemLinkRoles.add(linkRole.getName());
				this.includedWorkItemLinkRoles.add(linkRole.getOppositeName());
				continue;
			}
			String name = null;
			String oppositeName = null;
			// A selection can match a role by its name, its opposite name, or both.
			if (includedWorkItemLinkRolesSet.contains(linkRole.getName())) {
				name = linkRole.getName();
				this.includedWorkItemLinkRoles.add(linkRole.getName());
			}
			if (includedWorkItemLinkRolesSet.contains(linkRole.getOppositeName())) {
				oppositeName = linkRole.getOppositeName();
				this.includedWorkItemLinkRoles.add(linkRole.getOppositeName());
			}
			// The resolved role keeps null for the direction that was not selected; unmatched
			// roles are dropped.
			if (name != null || oppositeName != null) {
				resolvedIncludedWorkItemLinkRoles.add(new PolarionWorkItemLinkRole(linkRole.getId(), name, oppositeName));
			}
		}
	}

	public PolarionDocumentLocation getPolarionDocumentLocation() {
		return polarionDocumentLocation;
	}

	public ExternalCredentials getExternalCredentials() {
		return externalCredentials;
	}
}
