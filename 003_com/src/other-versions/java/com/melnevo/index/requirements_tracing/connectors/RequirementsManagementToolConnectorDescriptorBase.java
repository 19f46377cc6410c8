package com.melnevo.index.requirements_tracing.connectors;

import com.melnevo.index.issue_reference.CodeToRequirementReferenceMappingSynchronizer;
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
import org.solmerio.engine.index.configuration.project.ConnectorUtils;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.step.AnalysisStepBase;
import org.solmerio.engine.index.core.trigger.ESchedulingParameter;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Base class for all connector descriptors of connectors providing the ability
 * to import requirements from an external requirements management tool and the
 * ability to create Code-to-Requirement Reference mappings.
 */
public abstract class RequirementsManagementToolConnectorDescriptorBase
		extends CredentialsBasedConnectorDescriptorBase {

	/**
	 * The regular expression pattern used to recognize requirement IDs in
	 * annotations
	 */
	public static final String REQUIREMENT_ID_PATTERN = "Requirement ID pattern";

	/**
	 * The interval used for polling the server for new requirements (in seconds)
	 */
	@ConfigExposed(name = "Polling interval (seconds)", visibility = EConfigVisibility.ADVANCED, description = "The interval used for polling the server (default: 600).", changeRequiresReAnalysis = false)
	private int pollingIntervalSeconds = 600;

	/**
	 * The regular expression pattern used to recognize requirement IDs in
	 * annotations
	 */
	@ConfigExposed(name = REQUIREMENT_ID_PATTERN, description = "The regular expression pattern used to recognize requirement IDs.", changeRequiresReAnalysis = true, visibility = EConfigVisibility.ADVANCED)
	protected String requirementIdPattern = null;

	/**
	 * Every subclass is registered as a requirements management tool connector for the given tool.
	 */
	protected RequirementsManagementToolConnectorDescriptorBase(
			ERequirementsManagementTool requirementsManagementTool) {
		super(requirementsManagementTool, EConnectorType.REQUIREMENTS_MANAGEMENT_TOOL);
	}

	/** {@inheritDoc} */
	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// The requirement synchronizer is always created; the reference mapping step is added only
		// when a pattern is set.
		proxy.createTrigger(createRequirementSynchronizer());
		// Null and the empty string both mean no reference mapping is configured.
		if (requirementIdPattern != null && !requirementIdPattern.equals("")) {
			appendRequirementReferencesSynchronizer(proxy, requirementIdPattern);
		}
	}

	/** Creates a {@link TriggerBuilder} for the requirement synchronizer. */
	private TriggerBuilder createRequirementSynchronizer() throws ConnectorValidationException {
		// With OUTPUT_ISOLATED concurrency this trigger can run alongside others as long as their
		// outputs differ.
		TriggerBuilder requirementSynchronizer = new TriggerBuilder(getRequirementSynchronizerClass(),
				ETriggerConcurrency.OUTPUT_ISOLATED);
		requirementSynchronizer.addBlockParameter("account-identifier",
				accountIdentifier.getAccountIdentifier());

		// Runs after the account identifier has been added, so subclasses can add their own
		// tool-specific parameters to the same builder.
		passParametersToRequirementSynchronizer(requirementSynchronizer);

		// The poll period comes from the configured seconds, 600 by default, which means polling
		// every ten minutes.
		requirementSynchronizer.setSchedulingParameter(ESchedulingParameter.PERIOD_SECONDS,
				String.valueOf(pollingIntervalSeconds));
		// Passed as the string "true"; the synchronizer is then ignored when rolling back.
		requirementSynchronizer.setSchedulingParameter(ESchedulingParameter.IGNORE_FOR_ROLLBACK,
				Boolean.toString(true));
		return requirementSynchronizer;
	}

	/** {@inheritDoc} */
	@Override
	public void validate() throws ConnectorValidationException {
		super.validate();
		// Requires the pattern to contain a capturing group, which presumably marks the
		// requirement ID within a match.
		ConnectorUtils.validateCapturingGroupInRexegPattern(requirementIdPattern, REQUIREMENT_ID_PATTERN);
	}

	/**
	 * Returns the class to be used as the requirement synchronizer.
	 */
	protected abstract Class<? extends AnalysisStepBase> getRequirementSynchronizerClass();

	/**
	 * Adds the parameters needed to the configuration of the requirement
	 * synchronizer.
	 */
	protected abstract void passParametersToRequirementSynchronizer(TriggerBuilder triggerBuilder)
			throws ConnectorValidationException;

	/**
	 * Appends a {@link CodeToRequirementReferenceMappingSynchronizer} to the
	 * project configuration
	 */
	public static void appendRequirementReferencesSynchronizer(ProjectCreationProxy proxy, String requirementIdPattern)
			throws ProjectConfigurationException {

		// Public and static so other configuration code can add the mapping step with just a
		// pattern.
		TriggerBuilder requirementReferenceMappingSynchronizer = new TriggerBuilder(
				CodeToRequirementReferenceMappingSynchronizer.class, ETriggerConcurrency.OUTPUT_ISOLATED);
		requirementReferenceMappingSynchronizer.addBlockParameter("requirement-id-pattern", requirementIdPattern);

		proxy.createTrigger(requirementReferenceMappingSynchronizer);
	}

	/**
	 * Fetches custom field metadata from connected Polarion instance.
	 * 
	 * @param index
	 *            index to store custom fields.
	 */
	public List<ExternalToolIssueCustomField> fetchCustomFields(PolarionCustomFieldIndex index)
			throws ConnectorValidationException, PolarionClientException, PolarionServerException, StorageException {
		// Subclasses that support custom fields have to override this method; the base version
		// always throws.
		throw new ConnectorValidationException("Custom field synchronization not yet implemented for this connector");
	}
}
