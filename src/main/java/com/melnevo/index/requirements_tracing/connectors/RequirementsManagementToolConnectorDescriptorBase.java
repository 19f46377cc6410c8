/*
 * Shared base for requirements-management connectors. It holds the settings every tool needs:
 * connector identifier, polling interval and spec item ID pattern. configureProject always
 * registers a periodic spec item synchronizer and then, only when a non-empty pattern is set, a
 * trigger that maps code references to spec items. Subclasses supply the synchronizer step class
 * and their tool-specific trigger parameters through the two abstract methods. validate chains to
 * the credential checks and then requires a capturing group in the pattern.
 */
package com.melnevo.index.requirements_tracing.connectors;

import com.melnevo.index.issue_reference.CodeToSpecItemReferenceMappingSynchronizer;
import com.melnevo.index.issues.model.ExternalToolIssueCustomField;
import com.melnevo.index.requirements_tracing.index.PolarionCustomFieldIndex;
import com.melnevo.index.requirements_tracing.tools.polarion.client.exception.PolarionClientException;
import com.melnevo.index.requirements_tracing.tools.polarion.client.exception.PolarionServerException;

import java.util.List;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.ConfigExposed;
import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.index.configuration.model.CredentialsBasedConnectorDescriptorBase;
import org.solmerio.engine.index.configuration.model.EConfigVisibility;
import org.solmerio.engine.index.configuration.model.EConnectorType;
import org.solmerio.engine.index.configuration.model.ERequirementsManagementTool;
import org.solmerio.engine.index.configuration.model.IConnectorEnum;
import org.solmerio.engine.index.configuration.project.ConnectorUtils;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.step.AnalysisStepBase;
import org.solmerio.engine.index.core.trigger.ESchedulingParameter;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Both triggers built here are named after the connector identifier, so distinct connectors need
 * distinct identifiers.
 */
public abstract class RequirementsManagementToolConnectorDescriptorBase extends CredentialsBasedConnectorDescriptorBase {

	/**
	 * Serves as the option name and as the label passed to pattern validation.
	 */
	public static final String SPEC_ITEM_ID_PATTERN = "Specification item ID pattern";

	public static final String CONNECTOR_IDENTIFIER_PARAMETER_NAME = "Requirements Connector identifier";
	/**
	 * Used until the configuration sets another identifier.
	 */
	public static final String DEFAULT_CONNECTOR_IDENTIFIER = "requirements1";

	/** Identifies the requirements connector. */
	@ConfigExposed(name = CONNECTOR_IDENTIFIER_PARAMETER_NAME, description = "A unique identifier used to reference the requirements connector.")
	protected String connectorIdentifier = DEFAULT_CONNECTOR_IDENTIFIER;

	/**
	 * The interval (in seconds) after which the synchronization with the server is
	 * triggered again.
	 */
	@ConfigExposed(name = "Polling interval (seconds)", visibility = EConfigVisibility.ADVANCED, description = "The interval used for polling the server (default: 600).", changeRequiresReAnalysis = false)
	private int pollingIntervalSeconds = 10 * 60;

	/**
	 * The regular expression used to recognize spec item IDs.
	 */
	@ConfigExposed(name = SPEC_ITEM_ID_PATTERN, description = "The regular expression pattern used to recognize requirement IDs.", changeRequiresReAnalysis = true, visibility = EConfigVisibility.ADVANCED)
	protected String specItemIdPattern = null;

	protected RequirementsManagementToolConnectorDescriptorBase(ERequirementsManagementTool requirementsManagementTool) {
		// The tool enum is passed as the connector enum together with the requirements-management
		// connector type.
		super((IConnectorEnum) requirementsManagementTool, EConnectorType.REQUIREMENTS_MANAGEMENT_TOOL);
	}

	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// The spec item synchronizer is always created, whether or not a pattern is set.
		proxy.createTrigger(createRequirementSynchronizer(), getConnectorIdentifier());
		// A null or empty pattern skips the reference mapping trigger entirely.
		if (specItemIdPattern != null && !specItemIdPattern.equals("")) {
			// The connector identifier is passed as the partition, so the references are tied to
			// this connector's spec items.
			appendRequirementReferencesSynchronizer(proxy, specItemIdPattern, getConnectorIdentifier());
		}
	}

	public final String getConnectorIdentifier() {
		return connectorIdentifier;
	}

	/**
	 * Creates the trigger for the spec item synchronizer of a connector.
	 */
	private TriggerBuilder createRequirementSynchronizer() throws ConnectorValidationException {
		// The step class comes from the subclass; PARALLEL concurrency lets this trigger run
		// alongside others.
		TriggerBuilder requirementSynchronizer = new TriggerBuilder(getSpecItemSynchronizerClass(),
				ETriggerConcurrency.PARALLEL);
		// Uses the account identifier held by the credentials base class.
		requirementSynchronizer.addBlockParameter("account-identifier", accountIdentifier.getAccountIdentifier());
		// The connector id lets the synchronizer keep apart items from different connectors.
		requirementSynchronizer.addBlockParameter("connector-id", getConnectorIdentifier());
		// Tool-specific parameters are appended after the common ones and may throw if a setting
		// is invalid.
		passParametersToSpecItemSynchronizer(requirementSynchronizer);

		// The default of 10 * 60 gives a 600-second period.
		requirementSynchronizer.setSchedulingParameter(ESchedulingParameter.PERIOD_SECONDS,
				String.valueOf(pollingIntervalSeconds));
		// Marks the trigger to be ignored for rollback.
		requirementSynchronizer.setSchedulingParameter(ESchedulingParameter.IGNORE_FOR_ROLLBACK, Boolean.toString(true));
		// The caller registers the returned builder under the connector identifier.
		return requirementSynchronizer;
	}

	@Override
	public void validate() throws ConnectorValidationException {
		super.validate();
		// The pattern must contain a capturing group; the option name labels any error.
		ConnectorUtils.validateCapturingGroupInRexegPattern(specItemIdPattern, SPEC_ITEM_ID_PATTERN);
	}

	/**
	 * Returns the option name of the connector identifier.
	 */
	public String getConnectorIdentifierOptionName() {
		// Returns the same constant that names the identifier option.
		return CONNECTOR_IDENTIFIER_PARAMETER_NAME;
	}

	/** Appends references between code and spec items to the configuration. */
	public static void appendRequirementReferencesSynchronizer(ProjectCreationProxy proxy, String requirementIdPattern,
			String issueItemPartition) throws ProjectConfigurationException {
		// Static, so it can be called without a connector instance; the trigger uses
		// OUTPUT_ISOLATED concurrency.
		TriggerBuilder requirementReferenceMappingSynchronizer = new TriggerBuilder(
				CodeToSpecItemReferenceMappingSynchronizer.class, ETriggerConcurrency.OUTPUT_ISOLATED);
		requirementReferenceMappingSynchronizer
				.addBlockParameter("spec-item-id-pattern", requirementIdPattern);
		// The same partition value serves as the connector-id parameter and as the trigger name
		// below.
		requirementReferenceMappingSynchronizer.addBlockParameter("connector-id", issueItemPartition);
		proxy.createTrigger(requirementReferenceMappingSynchronizer, issueItemPartition);
	}

	/** Fetches the custom fields specified by the configuration of the connector */
	@SuppressWarnings("unused")
	public List<ExternalToolIssueCustomField> fetchCustomFields(PolarionCustomFieldIndex index)
			throws ConnectorValidationException, PolarionClientException, PolarionServerException, StorageException {
		throw new ConnectorValidationException(
				"Custom field synchronization not yet implemented for this connector");
	}


	/**
	 * Supplies the step class that createRequirementSynchronizer uses for the periodic trigger.
	 */
	protected abstract Class<? extends AnalysisStepBase> getSpecItemSynchronizerClass();

	/** Passes parameters to the spec item synchronizer. */
	protected abstract void passParametersToSpecItemSynchronizer(TriggerBuilder specItemSynchronizer)
			throws ConnectorValidationException;
}
