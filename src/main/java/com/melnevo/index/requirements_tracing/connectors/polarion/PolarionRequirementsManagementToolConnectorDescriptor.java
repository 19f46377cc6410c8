/*
 * Describes how the Polarion connector is configured and how its settings reach the rest of the
 * system. The @ConfigExposed fields hold the user's settings, most with defaults.
 * passParametersToSpecItemSynchronizer copies them as named parameters into the trigger builder
 * for the class returned by getSpecItemSynchronizerClass. validateAccountDetails checks a URL and
 * login against the configured document location. The three fetch methods each run the base
 * validation first, then build a PolarionFieldsImporter from the stored external credentials and
 * the project ID, and use it to load definitions into the given index and return them.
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
import com.melnevo.index.requirements_tracing.tools.util.WorkItemUtils;
import com.melnevo.index.requirements_tracing.triggers.polarion.PolarionSynchronizer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.configuration.model.AccountCredentials;
import org.solmerio.engine.index.configuration.model.ConfigExposed;
import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.index.configuration.model.EConfigVisibility;
import org.solmerio.engine.index.configuration.model.ERequirementsManagementTool;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/** Connector descriptor to define how this connector should interact with Polarion */
public class PolarionRequirementsManagementToolConnectorDescriptor
		extends RequirementsManagementToolConnectorDescriptorBase {

	/** The name for the included work item types parameter */
	public static final String INCLUDED_WORK_ITEM_TYPES_PARAMETER_NAME = "Included work item types";

	/** The name for the included work item link roles parameter */
	public static final String INCLUDED_WORK_ITEM_LINK_ROLES_PARAMETER_NAME = "Included work item link roles";

	/** The name for the custom fields parameter */
	public static final String CUSTOM_FIELD_IDS_PARAMETER_NAME = "custom-fields";

	/** The ID of a project in Polarion */
	public static final String PROJECT_ID_PARAMETER_NAME = "Project ID";

	/**
	 * UI label for the custom field setting; the values are handed to the synchronizer under
	 * CUSTOM_FIELD_IDS_PARAMETER_NAME ("custom-fields") instead, so the shown name and the
	 * parameter key differ.
	 */
	private static final String CUSTOM_FIELDS_PARAMETER_NAME = "Custom Fields";

	/**
	 * Has no default and stays null until configured; it is used by the validator, the
	 * "project-id" synchronizer parameter and every fields importer.
	 */
	@ConfigExposed(name = PROJECT_ID_PARAMETER_NAME, description = "ID of the Polarion project to read requirements from")
	private String polarionProjectId;

	/**
	 * Sent to the synchronizer as "document-location" and used as the space part of the
	 * validator's document location.
	 */
	@ConfigExposed(name = "Specification space name", description = "Location (relative to \"modules\" folder of the Polarion project) containing the specification.")
	private String specItemSpaceName = "Requirements";

	/**
	 * The default list comes from Collections.singletonList, so it cannot be modified in place; it
	 * must be replaced as a whole.
	 */
	@ConfigExposed(name = "Document (module) name(s)", description = "Regular expressions that identify modules/documents containing the work items. "
			+ "This is relative to the document space.", multilineText = true)
	private List<String> includedDocumentRegexps = Collections.singletonList("System Requirement Specification");

	/**
	 * Each pair maps a work item type ID to an abbreviation, e.g. "systemrequirement" to "SR".
	 * fetchCustomFields uses only the first element of each pair.
	 */
	@ConfigExposed(name = INCLUDED_WORK_ITEM_TYPES_PARAMETER_NAME, description = "Work item types to read from Polarion documents. "
			+ "The work item types not specified here will be filtered out.", visibility = EConfigVisibility.EXPERT)
	private PairList<String, String> includedWorkItemTypes = PairList.fromPairs(Pair.createPair("heading", "H"),
			Pair.createPair("systemrequirement", "SR"));

	@ConfigExposed(name = CUSTOM_FIELDS_PARAMETER_NAME, visibility = EConfigVisibility.EXPERT, description = "Custom field IDs to be imported from Polarion.")
	private List<String> includedCustomFieldIds = new ArrayList<>();

	/**
	 * Empty by default, so an empty list is what reaches the synchronizer unless roles are
	 * configured.
	 */
	@ConfigExposed(name = INCLUDED_WORK_ITEM_LINK_ROLES_PARAMETER_NAME, visibility = EConfigVisibility.EXPERT, description = "Work item link roles to read from Polarion documents. "
			+ "The work item link roles not specified here will be filtered out. The parent role "
			+ "is included by default and is not needed to be listed here.")
	private List<String> includedWorkItemLinkRoles = new ArrayList<>();

	/**
	 * Sent to the synchronizer as the string "true" or "false" via Boolean.toString.
	 */
	@ConfigExposed(name = "Ignore updates without changed fields", visibility = EConfigVisibility.EXPERT, description = "Ignore work item updates from Polarion during "
			+ "Melnevo import, when no monitored field has changed. This applies to custom fields, "
			+ "that are changed in Polarion, but are not included in the \"Custom Fields\" option. "
			+ "For example, only custom field A is configured in Melnevo, but custom field B is changed "
			+ "in Polarion. If this option is disabled, Melnevo will still import the \"empty\" update. "
			+ "If this option is enabled, Melnevo will ignore this change when building the "
			+ "work item history, which may be slightly faster and puts less stress on the Polarion "
			+ "server. However, this may result in inconsistencies when using queries based on the "
			+ "\"updated\" timestamp of a work item. Note that this will only have an effect, when "
			+ "multiple updates on the same work item occurred between two consecutive Polarion polls, "
			+ "as Melnevo will always retrieve the latest version of a work item, independent of the "
			+ "actual changed fields.")
	private boolean ignoreUpdatesWithoutChangedFields = false;

	/**
	 * Kept as a plain date string; it is handed over through addTimestampBlockParameter as
	 * "initial-timestamp" rather than parsed here.
	 */
	@ConfigExposed(name = "History Start Timestamp", visibility = EConfigVisibility.EXPERT, description = "The change timestamp of the oldest work item history to retrieve.")
	private String changedSince = "1970-01-01";

	/** Standard constructor. Not to be used by end users, only by Melnevo at startup. */
	public PolarionRequirementsManagementToolConnectorDescriptor() {
		// Fixes the tool type to Polarion before the settings are exposed.
		super(ERequirementsManagementTool.POLARION);
		autoExpose();
	}

	/**
	 * The synchronizer class whose trigger receives the parameters from
	 * passParametersToSpecItemSynchronizer.
	 */
	@Override
	public Class<PolarionSynchronizer> getSpecItemSynchronizerClass() {
		return PolarionSynchronizer.class;
	}

	/**
	 * Constructor for testing purposes. Enables setting the AccountCredentials, so that the
	 * Synchronizer can be inspected afterwards, without the need of an admin account.
	 */
	@VisibleForTesting
	PolarionRequirementsManagementToolConnectorDescriptor(AccountCredentials credentials) {
		super(ERequirementsManagementTool.POLARION);
		setAccountIdentifier(credentials);
		autoExpose();
	}

	/**
	 * Uses the URL, user and password it is given rather than the stored credentials, together
	 * with the current project, space and document regex values. A failure in validateConnector
	 * propagates as ConnectorValidationException.
	 */
	protected void validateAccountDetails(String url, String username, String password)
			throws ConnectorValidationException {
		PolarionConnectorValidator connectorValidator = new PolarionConnectorValidator(url, username, password,
				new PolarionDocumentLocation(polarionProjectId, specItemSpaceName, includedDocumentRegexps));

		connectorValidator.validateConnector();
	}

	@Override
	protected void passParametersToSpecItemSynchronizer(TriggerBuilder specItemSynchronizer)
			throws ConnectorValidationException {
		// The string keys here are the names the values are passed under; renaming one changes the
		// parameter name the synchronizer receives.
		specItemSynchronizer.addBlockParameter("project-id", polarionProjectId);

		specItemSynchronizer.addBlockParameter("document-location", specItemSpaceName);
		specItemSynchronizer.addBlockParameters("document-names", includedDocumentRegexps);

		// Unlike the other settings, work item types go in as a pair-list step parameter keyed by
		// the display name constant, so type IDs and abbreviations stay paired.
		specItemSynchronizer.addPairListStepParameter(INCLUDED_WORK_ITEM_TYPES_PARAMETER_NAME, includedWorkItemTypes);
		specItemSynchronizer.addBlockParameters(CUSTOM_FIELD_IDS_PARAMETER_NAME, includedCustomFieldIds);
		specItemSynchronizer.addBlockParameters(INCLUDED_WORK_ITEM_LINK_ROLES_PARAMETER_NAME,
				includedWorkItemLinkRoles);
		specItemSynchronizer.addBlockParameter("ignore-updates-without-changed-fields",
				Boolean.toString(ignoreUpdatesWithoutChangedFields));

		// The date string from changedSince is passed as the initial timestamp of the history to
		// read.
		specItemSynchronizer.addTimestampBlockParameter("initial-timestamp", changedSince);
	}

	/** Index access task to fetch and store the Polarion custom field definitions */
	@Override
	public List<ExternalToolIssueCustomField> fetchCustomFields(PolarionCustomFieldIndex index)
			throws ConnectorValidationException, PolarionClientException, PolarionServerException,
			StorageException {
		// Validation runs before any importer is built, so a misconfigured connector fails with
		// ConnectorValidationException before Polarion is contacted.
		super.validate();
		final PolarionFieldsImporter importer = createFieldsImporter();

		// Only the type IDs are passed; with the defaults that is ["heading",
		// "systemrequirement"], and the abbreviations are ignored. The returned list is taken from
		// getValues() of the importer's result.
		return importer
				.retrieveAndStoreCustomFieldDefinitions(index, includedWorkItemTypes.extractFirstList())
				.getValues();
	}

	/**
	 * Each fetch call builds a fresh importer from the current external credentials, so credential
	 * or project changes take effect on the next call.
	 */
	private PolarionFieldsImporter createFieldsImporter() throws PolarionClientException {
		ExternalCredentials credentials = getExternalCredentials();
		return new PolarionFieldsImporter(credentials.uri, credentials.username,
				credentials.password, polarionProjectId);
	}

	/** Index access task to fetch and store the Polarion work items link roles */
	public List<PolarionWorkItemLinkRole> fetchPolarionWorkItemLinkRoles(PolarionWorkItemLinkRoleIndex index)
			throws ConnectorValidationException, PolarionClientException, PolarionServerException,
			StorageException {
		super.validate();
		final PolarionFieldsImporter importer = createFieldsImporter();

		// Returns the link roles that the importer retrieved and stored in the index.
		return importer.retrieveAndStorePolarionWorkItemLinkRoles(index, true);
	}

	/** Index access task to fetch and store the Polarion work item types */
	public List<PolarionWorkItemType> fetchPolarionWorkItemTypes(PolarionWorkItemTypeIndex index)
			throws ConnectorValidationException, PolarionClientException, PolarionServerException,
			StorageException {
		super.validate();
		final PolarionFieldsImporter importer = createFieldsImporter();

		// Returns the work item types that the importer retrieved and stored in the index.
		return importer.retrieveAndStorePolarionWorkItemTypes(index, true);
	}

	@VisibleForTesting
	public String getPolarionProjectId() {
		return polarionProjectId;
	}

	@VisibleForTesting
	void setPolarionProjectId(String polarionProjectId) {
		this.polarionProjectId = polarionProjectId;
	}

	@VisibleForTesting
	void setSpecItemSpaceName(String specItemSpaceName) {
		this.specItemSpaceName = specItemSpaceName;
	}

	@VisibleForTesting
	void setIncludedDocumentRegex(List<String> includedDocuments) {
		this.includedDocumentRegexps = includedDocuments;
	}

	@VisibleForTesting
	void setIncludedWorkItemTypes(List<String> includedWorkItemTypes) {
		// Derives one abbreviation per type ID with WorkItemUtils, keeping the same order, so zip
		// pairs the i-th type with the i-th abbreviation.
		List<String> abbreviations = includedWorkItemTypes.stream()
				.map(WorkItemUtils::generateWorkItemNameAbbreviation).collect(Collectors.toList());
		this.includedWorkItemTypes = PairList.zip(includedWorkItemTypes, abbreviations);
	}
}
