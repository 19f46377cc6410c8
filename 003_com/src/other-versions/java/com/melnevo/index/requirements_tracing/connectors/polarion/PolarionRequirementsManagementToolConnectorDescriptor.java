/*
 * Holds the settings of a Polarion requirements connector and turns them into three kinds of work.
 * The settings are the project ID, the requirement space, the document regexes, the work item
 * types, the custom field IDs and the link roles. validateAccountDetails checks the connection
 * against a document location built from the current field values.
 * passParametersToRequirementSynchronizer copies every setting into block parameters of the
 * PolarionSynchronizer trigger. Each fetch method first runs the base validation, then builds a
 * PolarionFieldsImporter from the stored credentials and project ID to retrieve Polarion metadata
 * and store it in the given index.
 */
package com.melnevo.index.requirements_tracing.connectors.polarion;

import com.google.common.annotations.VisibleForTesting;
import com.melnevo.index.issues.model.ExternalToolIssueCustomField;
import com.melnevo.index.requirements_tracing.connectors.RequirementsManagementToolConnectorDescriptorBase;
import com.melnevo.index.requirements_tracing.index.PolarionCustomFieldIndex;
import com.melnevo.index.requirements_tracing.index.PolarionWorkItemLinkRoleIndex;
import com.melnevo.index.requirements_tracing.index.PolarionWorkItemTypeIndex;
import com.melnevo.index.requirements_tracing.tools.polarion.client.exception.PolarionClientException;
import com.melnevo.index.requirements_tracing.tools.polarion.client.exception.PolarionServerException;
import com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper.PolarionConnectorValidator;
import com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper.importer.PolarionFieldsImporter;
import com.melnevo.index.requirements_tracing.tools.polarion.model.polarion.PolarionDocumentLocation;
import com.melnevo.index.requirements_tracing.tools.polarion.model.polarion.PolarionWorkItemLinkRole;
import com.melnevo.index.requirements_tracing.tools.polarion.model.polarion.PolarionWorkItemType;
import com.melnevo.index.requirements_tracing.triggers.polarion.PolarionSynchronizer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.index.configuration.model.AccountCredentials;
import org.solmerio.engine.index.configuration.model.ConfigExposed;
import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.index.configuration.model.EConfigVisibility;
import org.solmerio.engine.index.configuration.model.ERequirementsManagementTool;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * The connector descriptor for Polarion
 */
public class PolarionRequirementsManagementToolConnectorDescriptor
		extends RequirementsManagementToolConnectorDescriptorBase {

	/**
	 * This constant is both the configuration display name at the field below and the synchronizer
	 * block parameter key in passParametersToRequirementSynchronizer, so renaming it changes both
	 * at once.
	 */
	public static final String INCLUDED_WORK_ITEM_TYPES_PARAMETER_NAME = "Included work item types";
	/**
	 * In the shown code this key and the next are used only as synchronizer block parameter keys,
	 * not as configuration names.
	 */
	public static final String INCLUDED_WORK_ITEM_LINK_ROLES_PARAMETER_NAME = "work-item-link-roles";
	public static final String CUSTOM_FIELD_IDS_PARAMETER_NAME = "custom-fields";
	public static final String PROJECT_ID_PARAMETER_NAME = "Project ID";

	/**
	 * Has no default, so it stays null until configured; the validator, the synchronizer
	 * parameters and every importer all read it.
	 */
	@ConfigExposed(name = PROJECT_ID_PARAMETER_NAME, description = "ID of the Polarion project to read requirements from")
	private String polarionProjectId;

	@ConfigExposed(name = "Requirement space name", description = "Location (relative to \"modules\" folder of the "
			+ "Polarion project) containing documents/modules with requirement definitions.")
	private String requirementSpaceName = "Requirements";

	/**
	 * Collections.singletonList is immutable, so code must replace this default list rather than
	 * add to it.
	 */
	@ConfigExposed(name = "Document (module) name(s)", description = "Regular expressions that identify modules/documents containing "
			+ "work items of time \"Requirement\". This is relative to the document space.", multilineText = true)
	private List<String> includedDocumentRegexps = Collections.singletonList("System Requirement Specification");

	/**
	 * Besides being passed to the synchronizer, this list also limits which work item types
	 * fetchCustomFields asks custom field definitions for.
	 */
	@ConfigExposed(name = INCLUDED_WORK_ITEM_TYPES_PARAMETER_NAME, description = "Work item types to read from Polarion documents. "
			+ "The work item types not specified here will be filtered out.", visibility = EConfigVisibility.EXPERT)
	private List<String> includedWorkItemTypes = List.of("heading", "systemrequirement");

	@ConfigExposed(name = "Custom Fields", visibility = EConfigVisibility.EXPERT, description = "Custom field IDs to be imported from Polarion.")
	private List<String> includedCustomFieldIds = new ArrayList<>();

	/**
	 * Defaults to an empty list; the empty list is still handed to the synchronizer as a block
	 * parameter.
	 */
	@ConfigExposed(name = "Included work item link roles", visibility = EConfigVisibility.EXPERT, description = "Work item link roles to "
			+ "read from Polarion documents. The work item link roles not specified here will be filtered out."
			+ " The parent role is included by default and is not needed to be listed here.")
	private List<String> includedWorkItemLinkRoles = new ArrayList<>();

	public PolarionRequirementsManagementToolConnectorDescriptor() {
		super(ERequirementsManagementTool.POLARION);

		// Java runs the field initializers right after super(), so autoExpose here sees the
		// defaults declared above.
		this.autoExpose();
	}

	@Override
	public Class<PolarionSynchronizer> getRequirementSynchronizerClass() {
		return PolarionSynchronizer.class;
	}

	/**
	 * Constructor for unit testing
	 */
	@VisibleForTesting
	/* package */ PolarionRequirementsManagementToolConnectorDescriptor(AccountCredentials credentials) {
		super(ERequirementsManagementTool.POLARION);
		// Credentials are set before autoExpose, which mirrors the public constructor with
		// injected account details.
		this.setAccountIdentifier(credentials);

		this.autoExpose();
	}

	protected void validateAccountDetails(String url, String username, String password)
			throws ConnectorValidationException {
		// The location is built from the field values at call time, so the project, space and
		// regexes must be set before validation runs.
		PolarionConnectorValidator connectorValidator = new PolarionConnectorValidator(url, username, password,
				new PolarionDocumentLocation(polarionProjectId, requirementSpaceName, includedDocumentRegexps));

		connectorValidator.validateConnector();
	}

	@Override
	protected void passParametersToRequirementSynchronizer(TriggerBuilder requirementSynchronizer) {
		// The first three keys are string literals, while the last three reuse the public
		// constants.
		requirementSynchronizer.addBlockParameter("project-id", polarionProjectId);
		requirementSynchronizer.addBlockParameter("document-location", requirementSpaceName);
		requirementSynchronizer.addBlockParameters("document-names", includedDocumentRegexps);
		requirementSynchronizer.addBlockParameters(INCLUDED_WORK_ITEM_TYPES_PARAMETER_NAME, includedWorkItemTypes);
		requirementSynchronizer.addBlockParameters(CUSTOM_FIELD_IDS_PARAMETER_NAME, includedCustomFieldIds);
		requirementSynchronizer.addBlockParameters(INCLUDED_WORK_ITEM_LINK_ROLES_PARAMETER_NAME,
				includedWorkItemLinkRoles);
	}

	@Override
	public List<ExternalToolIssueCustomField> fetchCustomFields(PolarionCustomFieldIndex index)
			throws ConnectorValidationException, PolarionClientException, PolarionServerException, StorageException {
		// Validation runs before any importer is built, so a ConnectorValidationException stops
		// the method before any fetch is made.
		super.validate();
		PolarionFieldsImporter importer = new PolarionFieldsImporter(this.getExternalCredentials(), polarionProjectId);
		// Only custom fields of the configured work item types are requested; the result's
		// getValues() list is what gets returned.
		return importer.retrieveAndStoreCustomFieldDefinitions(index, includedWorkItemTypes).getValues();
	}

	public List<PolarionWorkItemLinkRole> fetchPolarionWorkItemLinkRoles(PolarionWorkItemLinkRoleIndex index)
			throws ConnectorValidationException, PolarionClientException, PolarionServerException, StorageException {
		super.validate();
		PolarionFieldsImporter importer = new PolarionFieldsImporter(this.getExternalCredentials(), polarionProjectId);
		// Same validate-then-import sequence as fetchCustomFields, but the importer's list is
		// returned directly.
		return importer.retrieveAndStorePolarionWorkItemLinkRoles(index, true);
	}

	public List<PolarionWorkItemType> fetchPolarionWorkItemTypes(PolarionWorkItemTypeIndex index)
			throws ConnectorValidationException, PolarionClientException, PolarionServerException, StorageException {
		super.validate();
		PolarionFieldsImporter importer = new PolarionFieldsImporter(this.getExternalCredentials(), polarionProjectId);
		return importer.retrieveAndStorePolarionWorkItemTypes(index, true);
	}

	@VisibleForTesting
	public String getPolarionProjectId() {
		return polarionProjectId;
	}

	@VisibleForTesting
	/* package */ void setPolarionProjectId(String polarionProjectId) {
		this.polarionProjectId = polarionProjectId;
	}

	@VisibleForTesting
	/* package */ void setRequirementSpaceName(String requirementSpaceName) {
		this.requirementSpaceName = requirementSpaceName;
	}

	/**
	 * Like the other setters, this stores the caller's list reference without copying it; the
	 * custom field IDs and the link roles have no setter.
	 */
	@VisibleForTesting
	/* package */void setIncludedDocumentRegex(List<String> includedDocuments) {
		this.includedDocumentRegexps = includedDocuments;
	}

	@VisibleForTesting
	/* package */void setIncludedWorkItemTypes(List<String> includedWorkItemTypes) {
		this.includedWorkItemTypes = includedWorkItemTypes;
	}

}
