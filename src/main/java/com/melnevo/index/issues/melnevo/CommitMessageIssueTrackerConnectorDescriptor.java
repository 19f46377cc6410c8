package com.melnevo.index.issues.melnevo;

import com.melnevo.index.issues.BugTrackerConnectorDescriptorBase;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.ConfigExposed;
import org.solmerio.engine.index.configuration.model.ConnectorDescriptorBase;
import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.index.configuration.model.EConfigVisibility;
import org.solmerio.engine.index.configuration.model.EConnectorType;
import org.solmerio.engine.index.configuration.model.EIssueTracker;
import org.solmerio.engine.index.configuration.project.ConnectorUtils;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * A connector descriptor for commit message-based issue trackers.
 */
public class CommitMessageIssueTrackerConnectorDescriptor extends ConnectorDescriptorBase {

	/**
	 * The parameter name of the connector id.
	 */
	public static final String CONNECTOR_IDENTIFIER_PARAMETER_NAME = "Issue Connector identifier";

	/**
	 * The unique identifier used to reference this connector.
	 */
	@ConfigExposed(name = CONNECTOR_IDENTIFIER_PARAMETER_NAME, description = "A unique identifier used to reference the issue connector.")
	private String connectorIdentifier = "issues1";

	/**
	 * The pattern used to recognize issue IDs in a commit messages. This is a regular expression that must contain one
	 * or more capturing groups (enclosed in parentheses). Each capturing group matched in a related to a specific
	 * commit will be considered an issue linked to that commit. An example would be 'CR#[ :]*(\d+)' which would link
	 * the issue '42' to the commit 'CR#42 fixed build'. Use '(?:...)' to write non-capturing groups. Leave this empty
	 * to deactivate the mapping feature.
	 */
	@ConfigExposed(name = "Issue ID pattern in commit messages", description = "The pattern used to recognize issue IDs in a commit"
			+ " messages. This is a regular expression that must contain one or more capturing groups (enclosed in parentheses)."
			+ " Each capturing group matched in a related to a specific commit will be considered an issue linked "
			+ "to that commit. An example would be 'CR#[ :]*(\\d+)' which would link the issue '42' to "
			+ "the commit 'CR#42 fixed build'. Use '(?:...)' to write non-capturing groups. Leave this empty to "
			+ "deactivate the mapping feature.")
	private String crIssuePattern = null;

	/**
	 * Regex transformations to rename the issue IDs extracted with the issue ID pattern to a different ID.
	 */
	@ConfigExposed(name = "Issue ID transformation in commit messages", visibility = EConfigVisibility.EXPERT, description = "Regex transformations that are applied to the issue IDs. Example: 'FOO-(\\d+) "
			+ "-> BAR-$1'")
	private PairList<String, String> issueIdTransformation = new PairList<>();

	/**
	 * All connector descriptors must have a default constructor.
	 */
	public CommitMessageIssueTrackerConnectorDescriptor() {
		super(EIssueTracker.COMMIT_MESSAGE, EConnectorType.ISSUE_TRACKER);

		// Runs after the field initializers, so the defaults such as "issues1" are already
		// assigned when it executes.
		autoExpose();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getConnectorIdentifier() {
		// This identifier also names both triggers created in configureProject.
		return connectorIdentifier;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getConnectorIdentifierOptionName() {
		return CONNECTOR_IDENTIFIER_PARAMETER_NAME;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void validate() throws ConnectorValidationException {
		super.validate();

		// A null or empty pattern fails validation here, so a valid connector always has a
		// pattern.
		if (StringUtils.isEmpty(crIssuePattern)) {
			throw new ConnectorValidationException("Issue ID pattern must not be empty.");
		} else {
			// The display name matches the option name so errors point to the right field.
			ConnectorUtils.validateRegexPattern("Issue ID pattern in commit messages", crIssuePattern);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void storeConfigurationData(SchemaAwareStorageSystem projectStorageSystem) {
		// There are no credentials to store for the commit message issue tracker.
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void deleteConfigurationData(SchemaAwareStorageSystem projectStorageSystem, String uri) {
		// There are no credentials to remove for the commit message issue tracker.
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// Both triggers are registered under the same connector identifier. The issue step gets it
		// as connector-id and ignores mapping keys of other connectors.
		proxy.createTrigger(new TriggerBuilder(CommitMessageIssueSynchronizer.class, ETriggerConcurrency.PARALLEL)
				.addBlockParameter(CommitMessageIssueSynchronizer.CONNECTOR_ID_PARAMETER, connectorIdentifier),
				connectorIdentifier);

		// The pattern and rename rules go only to the mapping synchronizer, and the issue step
		// never sees them.
		proxy.createTrigger(createIssueMappingSynchronizer(), connectorIdentifier);
	}

	/**
	 * Creates the issue-commit mapping synchronizer for this connector.
	 */
	private TriggerBuilder createIssueMappingSynchronizer() {
		TriggerBuilder issueMappingSynchronizer = BugTrackerConnectorDescriptorBase
				.createIssueMappingSynchronizer(connectorIdentifier);
		// Parameter names are plain strings matched against the step's parameters, so renaming
		// either side silently breaks the link.
		issueMappingSynchronizer.addBlockParameter("issue-in-commit-pattern",
				crIssuePattern);
		issueMappingSynchronizer.addPairListStepParameter("issue-id-commit-rename-rule",
				issueIdTransformation);
		return issueMappingSynchronizer;
	}
}
