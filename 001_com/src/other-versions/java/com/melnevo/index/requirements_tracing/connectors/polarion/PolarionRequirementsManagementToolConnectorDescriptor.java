/*
 * Describes a connector to a Polarion server, configured by a project id, a requirement space
 * name, document-name regular expressions and the work item types to keep. When the account
 * details are validated, these settings are bundled into a document location and checked against
 * the server by a validator. When the project is configured, the base class builds the
 * synchronizer trigger from the class returned by getRequirementSynchronizerClass and then calls
 * passParametersToRequirementSynchronizer, which copies the same four settings into block
 * parameters. Package-private setters let tests change the settings after construction.
 */
package com.melnevo.index.requirements_tracing.connectors.polarion;

import com.google.common.annotations.VisibleForTesting;
import com.melnevo.index.requirements_tracing.connectors.RequirementsManagementToolConnectorDescriptorBase;
import com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper.PolarionConnectorValidator;
import com.melnevo.index.requirements_tracing.tools.polarion.model.polarion.PolarionDocumentLocation;
import com.melnevo.index.requirements_tracing.triggers.polarion.PolarionSynchronizer;

import java.util.Collections;
import java.util.List;

import org.solmerio.engine.index.configuration.model.AccountCredentials;
import org.solmerio.engine.index.configuration.model.ConfigExposed;
import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.index.configuration.model.EConfigVisibility;
import org.solmerio.engine.index.configuration.model.ERequirementsManagementTool;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;

/**
 * Connector to a Polarion requirements management tool.
 * 
 * This connector retrieves work items of the included types from a Polarion document location, for example
 * "System Requirement Specification". Document locations are relative to "modules" folder of a Polarion project.
 * 
 */
public class PolarionRequirementsManagementToolConnectorDescriptor
		extends RequirementsManagementToolConnectorDescriptorBase {

	/**
	 * Block parameter key for the work item types, kept public so the same key can be referred to
	 * outside this class.
	 */
	public static final String INCLUDED_WORK_ITEM_TYPES_PARAMETER_NAME = "work-item-types";

	/**
	 * Has no default, so it stays null until configuration or the test setter assigns it; the
	 * value goes unchanged to both the validator and the trigger.
	 */
	@ConfigExposed(name = "Project ID", description = "ID of the Polarion project to read requirements from")
	private String polarionProjectId;

	@ConfigExposed(name = "Requirement space name", description = "Location (relative to \"modules\" folder of the Polarion project) containing documents/modules with requirement definitions.")
	private String requirementSpaceName = "Requirements";

	/**
	 * Defaults to an immutable one-element list, so the configured list must be replaced as a
	 * whole rather than modified in place.
	 */
	@ConfigExposed(name = "Document (module) name(s)", description = "Regular expressions that identify modules/documents containing work items of time \"Requirement\". This is relative to the document space.", multilineText = true)
	private List<String> includedDocumentRegexps = Collections.singletonList("System Requirement Specification");

	/**
	 * Defaults to the two types "heading" and "systemrequirement", held in an immutable list.
	 */
	@ConfigExposed(name = "Included work item types", description = "Work item types to read from Polarion documents. The work item types not specified here will be filtered out.", visibility = EConfigVisibility.EXPERT)
	private List<String> includedWorkItemTypes = List.of("heading", "systemrequirement");

	/**
	 * Constructor.
	 * 
	 * @see ConnectorDescriptorBase#autoExpose()
	 */
	public PolarionRequirementsManagementToolConnectorDescriptor() {
		super(ERequirementsManagementTool.POLARION);
		autoExpose();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Class<PolarionSynchronizer> getRequirementSynchronizerClass() {
		return PolarionSynchronizer.class;
	}

	/**
	 * Constructor mainly for testing. Allows setting an account.
	 */
	@VisibleForTesting
	PolarionRequirementsManagementToolConnectorDescriptor(AccountCredentials credentials) {
		super(ERequirementsManagementTool.POLARION);
		// Unlike the public constructor, this one sets the given account credentials before
		// exposing the settings.
		setAccountIdentifier(credentials);
		autoExpose();
	}

	/** {@inheritDoc} */
	@Override
	protected void validateAccountDetails(String url, String username, String password)
			throws ConnectorValidationException {
		// The validator reads the fields at call time, so it checks whatever configuration is
		// current, including the defaults for any setting left unset.
		PolarionConnectorValidator connectorValidator = new PolarionConnectorValidator(url, username, password,
				new PolarionDocumentLocation(polarionProjectId, requirementSpaceName, includedDocumentRegexps),
				includedWorkItemTypes);
		connectorValidator.validateConnector();
	}

	/** {@inheritDoc} */
	@Override
	protected void passParametersToRequirementSynchronizer(TriggerBuilder requirementSynchronizer) {
		requirementSynchronizer.addBlockParameter("project-id", polarionProjectId);
		requirementSynchronizer.addBlockParameter("document-location", requirementSpaceName);
		// Uses the list form of the parameter so that each regular expression is passed as its own
		// value under the same key.
		requirementSynchronizer.addBlockParameters("document-names",
				includedDocumentRegexps);
		// Passed under the shared constant rather than an inline literal, unlike the three
		// parameters above.
		requirementSynchronizer.addBlockParameters(INCLUDED_WORK_ITEM_TYPES_PARAMETER_NAME, includedWorkItemTypes);
	}

	@VisibleForTesting
	public String getPolarionProjectId() {
		return polarionProjectId;
	}

	@VisibleForTesting
	void setPolarionProjectId(String polarionProjectId) {
		this.polarionProjectId = polarionProjectId;
	}

	/** Used for testing; sets a custom space name. */
	@VisibleForTesting
	void setRequirementSpaceName(String requirementSpaceName) {
		this.requirementSpaceName = requirementSpaceName;
	}

	/** Used for testing; sets included document regex. */
	@VisibleForTesting
	void setIncludedDocumentRegex(List<String> includedDocuments) {
		// Replaces the whole list; the caller's list is stored as given and later passed to the
		// validator and trigger.
		this.includedDocumentRegexps = includedDocuments;
	}

	/** Used for testing; sets included work item types. */
	@VisibleForTesting
	void setIncludedWorkItemTypes(List<String> includedWorkItemTypes) {
		this.includedWorkItemTypes = includedWorkItemTypes;
	}
}
