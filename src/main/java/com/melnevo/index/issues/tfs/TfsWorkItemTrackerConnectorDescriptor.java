/*
 * Holds the user-facing settings of an Azure DevOps Boards issue connector and hands them to the
 * synchronizer that does the actual import. Each setting is exposed through a ConfigExposed field.
 * configureAdditionalParameters copies them into the trigger under the same parameter names that
 * TfsWorkItemSynchronizerBase reads through its StepParameter fields. Both constructors set the
 * same commit pattern before calling autoExpose. Account validation delegates to
 * AzureDevOpsIssueConnectorUtils, which makes a single field-definitions request with the stored
 * retry policy.
 */
package com.melnevo.index.issues.tfs;

import com.melnevo.core.tfs.TimeoutRetryPolicy;
import com.melnevo.index.issues.BugTrackerConnectorDescriptorBase;
import com.melnevo.index.issues.IssueTrackerSynchronizerBase;

import java.util.Arrays;
import java.util.List;

import org.solmerio.engine.index.configuration.model.AccountCredentials;
import org.solmerio.engine.index.configuration.model.ConfigExposed;
import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.index.configuration.model.EConfigVisibility;
import org.solmerio.engine.index.configuration.model.EIssueTracker;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Azure DevOps Boards connector descriptor.
 */
public class TfsWorkItemTrackerConnectorDescriptor extends BugTrackerConnectorDescriptorBase {

	/**
	 * Used only for the validation call in validateAccountDetails; the synchronizer builds its own
	 * policy from its retryPolicy step parameters.
	 */
	private final TimeoutRetryPolicy timeoutRetryPolicy;

	/** The areas to extract work items from. */
	@ConfigExposed(name = "Areas", visibility = EConfigVisibility.ADVANCED, description =
			"The areas to extract work items from (full area paths).")
	private List<String> areas = CollectionUtils.emptyList();

	/** Whether to include tasks on sub areas */
	@ConfigExposed(name = "Include Sub-Areas", visibility = EConfigVisibility.ADVANCED, description =
			"If checked, issues from sub-areas are retrieved as well, otherwise just issues exactly matching one " +
					"of the area paths are retrieved.")
	private boolean includeSubAreas = false;

	/** The types of work items to retrieve from Azure Devops. */
	@ConfigExposed(name = "Item Types", visibility = EConfigVisibility.ADVANCED, description =
			"The types of work items to retrieve as a comma-separated list. Leave empty for all item types.")
	private List<String> itemTypes = CollectionUtils.emptyList();

	/** Work Items are only shown as closed if they are in one of these states */
	@ConfigExposed(name = "Closed states", visibility = EConfigVisibility.ADVANCED, description =
			"If a work item is in one of the following states it is considered a closed.")
	private List<String> closedStates = Arrays.asList("Done", "Closed", "Resolved");

	/** Whether to include the history of issue changes or only the last revision */
	@ConfigExposed(name = "Retrieve history", visibility = EConfigVisibility.ADVANCED, description =
			"If checked, the full history of a work item is retrieved. This can lead to high load on the TFS-Server.")
	private boolean includeHistory = true;

	/**
	 * Becomes fetchParentLinks in the synchronizer, which then loads work items with relations and
	 * requests the "relations" expand option for revisions.
	 */
	@ConfigExposed(name = "Retrieve parent links", visibility = EConfigVisibility.ADVANCED, description =
			"If checked, any parent relationship will be retrieved. This can lead to more load on the TFS-Server.")
	private boolean includeLinks = false;

	/** No-arg constructor using the system default timeout retry policy. */
	public TfsWorkItemTrackerConnectorDescriptor() {
		super(EIssueTracker.TFS);
		this.timeoutRetryPolicy = TimeoutRetryPolicy.SYSTEM_DEFAULT;

		// The single capture group holds only the digits, so "WI#123" in a commit message yields
		// "123".
		crIssueInCommitPattern = "WI#(\\d+)";
		autoExpose();
	}

	/** Configuration constructor. */
	public TfsWorkItemTrackerConnectorDescriptor(AccountCredentials credentials,
			TimeoutRetryPolicy timeoutRetryPolicy) {
		super(EIssueTracker.TFS, credentials);
		this.timeoutRetryPolicy = timeoutRetryPolicy;

		crIssueInCommitPattern = "WI#(\\d+)";
		autoExpose();
	}

	/** {@inheritDoc} */
	@Override
	protected void configureAdditionalParameters(TriggerBuilder triggerBuilder) {
		// The keys must match the StepParameter names in TfsWorkItemSynchronizerBase; an empty
		// itemTypes list means every work item type is retrieved, as getItemTypes documents.
		triggerBuilder.addBlockParameters(TfsWorkItemSynchronizerBase.AREA_PARAMETER, areas);
		triggerBuilder.addBlockParameters(TfsWorkItemSynchronizerBase.ITEM_TYPE_PARAMETER, itemTypes);
		triggerBuilder.addBlockParameters(TfsWorkItemSynchronizerBase.CLOSED_STATE_PARAMETER, closedStates);
		// Boolean settings travel as the strings "true" or "false" and are read back into the
		// synchronizer's boolean step parameters.
		triggerBuilder.addBlockParameter(TfsWorkItemSynchronizerBase.INCLUDE_HISTORY_PARAMETER,
				String.valueOf(includeHistory));
		triggerBuilder.addBlockParameter(TfsWorkItemSynchronizerBase.INCLUDE_SUB_AREAS_PARAMETER,
				String.valueOf(includeSubAreas));
		triggerBuilder.addBlockParameter(TfsWorkItemSynchronizerBase.INCLUDE_LINKS_PARAMETER,
				String.valueOf(includeLinks));
	}

	/** {@inheritDoc} */
	@Override
	protected Class<? extends IssueTrackerSynchronizerBase> getIssueSynchronizerClass() {
		// TfsWorkItemSynchronizer's createIssue returns the converted base issue unchanged, using
		// the issue and history indexes it holds.
		return TfsWorkItemSynchronizer.class;
	}

	@Override
	protected void validateHttpConnection(String url) {
		// The connection is validated in validateAccountDetails instead
	}

	protected void validateAccountDetails(String url, String username, String password)
			throws ConnectorValidationException {
		// Builds a connection from the given credentials and requests field definitions; any
		// ServiceCallException becomes a ConnectorValidationException naming the URL.
		AzureDevOpsIssueConnectorUtils.checkWorkItemRetrieval(url, username, password, timeoutRetryPolicy);
	}

}
