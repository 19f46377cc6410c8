package com.melnevo.index.requirements_tracing.connectors;

import com.melnevo.index.issue_reference.CodeToRequirementReferenceMappingSynchronizer;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.ConfigExposed;
import org.solmerio.engine.index.configuration.model.CredentialsBasedConnectorDescriptorBase;
import org.solmerio.engine.index.configuration.model.EConfigVisibility;
import org.solmerio.engine.index.configuration.model.EConnectorType;
import org.solmerio.engine.index.configuration.model.ERequirementsManagementTool;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.step.AnalysisStepBase;
import org.solmerio.engine.index.core.trigger.ESchedulingParameter;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;

/**
 * Abstract superclass for connectors to a requirements management tool.
 *
 * Subclasses need synchronize the information from the external tool for the given project. Thereby, regex based
 * identifiers are supported for the use cases of requirements traceability and creating a
 * {@link com.melnevo.index.requirements_tracing.index.RequirementsMetricIndex}.
 *
 */
public abstract class RequirementsManagementToolConnectorDescriptorBase extends
        CredentialsBasedConnectorDescriptorBase {

	/**
	 * Value is in seconds and becomes the trigger's PERIOD_SECONDS scheduling parameter; changing
	 * it does not require re-analysis.
	 */
	@ConfigExposed(name = "Polling interval (seconds)", visibility = EConfigVisibility.ADVANCED, description = "The interval used for polling the server (default: 600).", changeRequiresReAnalysis = false)
	private int pollingIntervalSeconds = 600;

	/**
	 * Null or empty disables the code-to-requirement reference mapping; changing it requires
	 * re-analysis because references are derived from it.
	 */
	@ConfigExposed(name = "Requirement ID pattern", description = "The regular expression pattern used to recognize requirement IDs.", changeRequiresReAnalysis = true, visibility = EConfigVisibility.ADVANCED)
	protected String requirementIdPattern = null;

	protected RequirementsManagementToolConnectorDescriptorBase(ERequirementsManagementTool requirementsManagementTool) {
		super(requirementsManagementTool, EConnectorType.REQUIREMENTS_MANAGEMENT_TOOL);
	}

	/** {@inheritDoc} */
	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// The requirement synchronizer is always created, whether or not a requirement ID pattern
		// is configured.
		proxy.createTrigger(createRequirementSynchronizer());
		// The reference mapping trigger is only created when a pattern is set; a null or empty
		// pattern leaves just the requirement synchronizer.
		if (requirementIdPattern != null && !requirementIdPattern.equals("")) {
			proxy.createTrigger(createRequirementReferenceMappingSynchronizer());
		}
	}

	/**
	 * Creates a trigger builder object that will synchronize the externally stored requirements
	 */
	private TriggerBuilder createRequirementSynchronizer() {
		TriggerBuilder requirementSynchronizer = new TriggerBuilder(getRequirementSynchronizerClass(),
				ETriggerConcurrency.OUTPUT_ISOLATED);
		requirementSynchronizer.addBlockParameter("account-identifier",
				accountIdentifier.getAccountIdentifier());
		// Subclass parameters are added after the account identifier, so subclasses can rely on it
		// being present already.
		passParametersToRequirementSynchronizer(requirementSynchronizer);
		requirementSynchronizer.setSchedulingParameter(ESchedulingParameter.PERIOD_SECONDS,
				String.valueOf(pollingIntervalSeconds));
		// The synchronizer is excluded from rollback, matching the NO_ROLLBACK storage option of
		// the requirement indexes.
		requirementSynchronizer.setSchedulingParameter(ESchedulingParameter.IGNORE_FOR_ROLLBACK, Boolean.toString(true));
		return requirementSynchronizer;
	}

	/**
	 * Creates a trigger builder object for a requirement reference mapping synchronizer.
	 */
	private TriggerBuilder createRequirementReferenceMappingSynchronizer() {
		TriggerBuilder requirementReferenceMappingSynchronizer = new TriggerBuilder(
				CodeToRequirementReferenceMappingSynchronizer.class, ETriggerConcurrency.OUTPUT_ISOLATED);
		// Passed unchanged to the mapping synchronizer; the emptiness check in configureProject
		// keeps this non-empty.
		requirementReferenceMappingSynchronizer.addBlockParameter(
				"requirement-id-pattern", requirementIdPattern);
		return requirementReferenceMappingSynchronizer;
	}

	/**
	 * Returns the concrete class of the requirement synchronizer such that references to requirements can be read from
	 * the external requirements management tool and be stored internally to a Melnevo project index.
	 */
	protected abstract Class<? extends AnalysisStepBase> getRequirementSynchronizerClass();

	/**
	 * Passes the necessary parameters to the internal requirement synchronizer such that it can retrieve requirements
	 * with ids matching the provided requirement id pattern.
	 */
	protected abstract void passParametersToRequirementSynchronizer(TriggerBuilder requirementSynchronizer);

}
