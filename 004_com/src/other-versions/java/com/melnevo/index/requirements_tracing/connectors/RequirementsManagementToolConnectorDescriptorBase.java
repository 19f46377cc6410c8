package com.melnevo.index.requirements_tracing.connectors;

import com.melnevo.index.issue_reference.CodeToSpecItemReferenceMappingSynchronizer;
import com.melnevo.index.issues.IssueTrackerConnectorDescriptorBase;
import com.melnevo.index.issues.model.ExternalToolIssueCustomField;
import com.melnevo.index.requirements_tracing.index.PolarionCustomFieldIndex;
import com.melnevo.index.requirements_tracing.tools.polarion.client.exception.PolarionServerException;
import com.melnevo.index.requirements_tracing.tools.polarion.client.exception.PolarionSessionException;

import java.util.List;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.ConfigExposed;
import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.index.configuration.model.EConfigVisibility;
import org.solmerio.engine.index.configuration.model.EConnectorType;
import org.solmerio.engine.index.configuration.model.ERequirementsManagementTool;
import org.solmerio.engine.index.configuration.project.ConnectorUtils;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ESchedulingParameter;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Base class for requirements tracker / issue tracker connectors. If you want a
 * requirements tracker to be available for TS, create a subclass of this and
 * implement {@link #configureAdditionalIssueTrackerParameters(TriggerBuilder)}
 * and {@link #getIssueTrackerSynchronizerClass()}.
 */
public abstract class RequirementsManagementToolConnectorDescriptorBase
		extends IssueTrackerConnectorDescriptorBase {

	/** The name of the RegEx pattern used to identify specification item IDs */
	public static final String SPEC_ITEM_ID_PATTERN = "Specification item ID pattern";

	/** The name of the connector identifier parameter */
	public static final String CONNECTOR_IDENTIFIER_PARAMETER_NAME = "Requirements Connector identifier";

	/** The default requirements connector identifier */
	public static final String DEFAULT_CONNECTOR_IDENTIFIER = "requirements1";

	/** The unique identifier used to reference the requirements connector. */
	@ConfigExposed(name = CONNECTOR_IDENTIFIER_PARAMETER_NAME, description = "A unique identifier used to reference the requirements connector.")
	protected String connectorIdentifier = DEFAULT_CONNECTOR_IDENTIFIER;

	/** The regular expression pattern used to recognize specification item IDs. */
	@ConfigExposed(name = SPEC_ITEM_ID_PATTERN, description = "The regular expression pattern used to recognize requirement IDs.", changeRequiresReAnalysis = true, visibility = EConfigVisibility.ADVANCED)
	protected String specItemIdPattern = null;

	/** Creates a descriptor for the given requirements management tool. */
	protected RequirementsManagementToolConnectorDescriptorBase(
			ERequirementsManagementTool requirementsManagementTool) {
		// The connector type is fixed for all subclasses; only the tool varies.
		super(requirementsManagementTool, EConnectorType.REQUIREMENTS_MANAGEMENT_TOOL);
	}

	/** {@inheritDoc} */
	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		super.configureProject(proxy);

		// A null or empty pattern means no reference mapping synchronizer is created at all.
		if (specItemIdPattern != null && !("".equals(specItemIdPattern))) {
			// The connector identifier also serves as the partition, which ties the references to
			// this connector's items.
			appendRequirementReferencesSynchronizer(proxy, specItemIdPattern, getConnectorIdentifier());
		}
	}

	/**
	 * To keep it simple, let the connector identifier and issue item partition
	 * equal, as we don't want to support multiple requirement issue trackers
	 * tied to the same project anyway.
	 *
	 * {@inheritDoc}
	 */
	@Override
	public final String getConnectorIdentifier() {
		return connectorIdentifier;
	}

	/** {@inheritDoc} */
	@Override
	protected void configureAdditionalIssueTrackerParameters(
			TriggerBuilder issueTrackerTriggerBuilder) throws ProjectConfigurationException {
		super.configureAdditionalIssueTrackerParameters(issueTrackerTriggerBuilder);
		// Spec item synchronizers run in parallel; a subclass that calls super first gets this
		// scheduling setting without setting it again.
		issueTrackerTriggerBuilder.setSchedulingParameter(ESchedulingParameter.CONCURRENCY,
				ETriggerConcurrency.PARALLEL.name());
	}

	/** {@inheritDoc} */
	@Override
	public void validate() throws ConnectorValidationException {
		super.validate();
		// The pattern has to contain a capturing group; the check receives the option name so it
		// can name the option in its error.
		ConnectorUtils.validateCapturingGroupInRegexPattern(specItemIdPattern, SPEC_ITEM_ID_PATTERN);
	}

	/**
	 * Get name of the connector identifier option displayed to the user
	 */
	public String getConnectorIdentifierOptionName() {
		return CONNECTOR_IDENTIFIER_PARAMETER_NAME;
	}

	/**
	 * Add {@link CodeToSpecItemReferenceMappingSynchronizer} to the project.
	 */
	public static void appendRequirementReferencesSynchronizer(ProjectCreationProxy proxy,
			String requirementIdPattern, String issueItemPartition) throws ProjectConfigurationException {
		// Output isolated concurrency is used here instead of the parallel setting used by the
		// item synchronizer.
		TriggerBuilder requirementReferenceMappingSynchronizer = new TriggerBuilder(
				CodeToSpecItemReferenceMappingSynchronizer.class, ETriggerConcurrency.OUTPUT_ISOLATED);
		requirementReferenceMappingSynchronizer.addBlockParameter("spec-item-id-pattern", requirementIdPattern);
		requirementReferenceMappingSynchronizer.addBlockParameter("connector-id", issueItemPartition);
		// The trigger is created under the given partition, so two calls with the same partition
		// go to the same partition.
		proxy.createTrigger(requirementReferenceMappingSynchronizer, issueItemPartition);
	}

	/**
	 * Fetches custom fields. This default implementation always throws, as
	 * custom field synchronization is not supported for this connector.
	 */
	public List<ExternalToolIssueCustomField> fetchCustomFields(
			PolarionCustomFieldIndex polarionCustomFieldIndex)
			throws ConnectorValidationException, PolarionSessionException, PolarionServerException, StorageException {
		// Subclasses that support custom fields override this; every other connector reports the
		// feature as unavailable through a validation error.
		throw new ConnectorValidationException(
				"Custom field synchronization not yet implemented for this connector");
	}
}
