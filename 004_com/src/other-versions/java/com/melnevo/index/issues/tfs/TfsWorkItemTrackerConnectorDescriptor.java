package com.melnevo.index.issues.tfs;

import com.melnevo.core.tfs.TimeoutRetryPolicy;
import com.melnevo.index.issues.BugTrackerConnectorDescriptorBase;
import com.melnevo.index.issues.IssueTrackerSynchronizerBase;

import java.util.Arrays;
import java.util.List;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AccountCredentials;
import org.solmerio.engine.index.configuration.model.ConfigExposed;
import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.index.configuration.model.EConfigVisibility;
import org.solmerio.engine.index.configuration.model.EIssueTracker;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Connector descriptor for the TFS work item tracker.
 */
public class TfsWorkItemTrackerConnectorDescriptor extends BugTrackerConnectorDescriptorBase {

	/** {@link TimeoutRetryPolicy} to be used for all TFS HTTP requests. */
	private final TimeoutRetryPolicy timeoutRetryPolicy;

	/**
	 * Collection of areas to extract bugs for as full area paths. Leave empty to
	 * extract all bugs of every area.
	 */
	@ConfigExposed(name = "Areas", visibility = EConfigVisibility.ADVANCED, description = "The areas to extract work items from (full area paths).")
	private List<String> areas = CollectionUtils.emptyList();

	/**
	 * Whether issues are retrieved that fall under the given areas only as exact
	 * matches or as both exact matches and sub-areas.
	 */
	@ConfigExposed(name = "Include Sub-Areas", visibility = EConfigVisibility.ADVANCED, description = "If checked, issues from sub-areas are retrieved as well, otherwise just issues exactly matching one of the area paths are retrieved.")
	private boolean includeSubAreas = false;

	/**
	 * Which item types to retrieve.
	 */
	@ConfigExposed(name = "Item Types", visibility = EConfigVisibility.ADVANCED, description = "The types of work items to retrieve as a comma-separated list. Leave empty for all item types.")
	private List<String> itemTypes = CollectionUtils.emptyList();

	/**
	 * States that represent a closed state.
	 */

	@ConfigExposed(name = "Closed states", visibility = EConfigVisibility.ADVANCED, description = "If a work item is in one of the following states it is considered a closed.")
	private List<String> closedStates = Arrays.asList("Done", "Closed", "Resolved");

	/**
	 * Whether each full revision history of a work item is retrieved, or just the
	 * last revision.
	 */
	@ConfigExposed(name = "Retrieve history", visibility = EConfigVisibility.ADVANCED, description = "If checked, the full history of a work item is retrieved. This can lead to high load on the TFS-Server.")
	private boolean includeHistory = true;

	/**
	 * Whether any parent links on a work item is fetched.
	 */
	@ConfigExposed(name = "Retrieve parent links", visibility = EConfigVisibility.ADVANCED, description = "If checked, any parent relationship will be retrieved. This can lead to more load on the TFS-Server.")
	private boolean includeLinks = false;

	/**
	 * Dummy constructor for the configuration model.
	 */
	public TfsWorkItemTrackerConnectorDescriptor() {
		super(EIssueTracker.TFS);
		// The no-argument constructor always uses the system default retry policy.
		timeoutRetryPolicy = TimeoutRetryPolicy.SYSTEM_DEFAULT;
		// initialize different defaults
		crIssueInCommitPattern = "WI#(\\d+)";
		// autoExpose is called last, after all defaults are set.
		autoExpose();
	}

	/** Constructor. */
	public TfsWorkItemTrackerConnectorDescriptor(AccountCredentials credentials,
												 TimeoutRetryPolicy timeoutRetryPolicy) {
		super(EIssueTracker.TFS, credentials);
		this.timeoutRetryPolicy = timeoutRetryPolicy;
		// initialize different defaults
		crIssueInCommitPattern = "WI#(\\d+)";
		autoExpose();
	}

	@Override
	protected Class<? extends IssueTrackerSynchronizerBase<?>> getIssueTrackerSynchronizerClass() {
		return TfsWorkItemSynchronizer.class;
	}

	@Override
	protected void configureAdditionalIssueTrackerParameters(TriggerBuilder issueTrackerTriggerBuilder)
			throws ProjectConfigurationException {
		// The base parameters are added first, then the TFS-specific ones under the names read by
		// TfsWorkItemSynchronizerBase; renaming a constant on one side alone breaks the mapping.
		super.configureAdditionalIssueTrackerParameters(issueTrackerTriggerBuilder);

		issueTrackerTriggerBuilder.addBlockParameters(TfsWorkItemSynchronizerBase.AREA_PARAMETER, areas);
		issueTrackerTriggerBuilder.addBlockParameters(TfsWorkItemSynchronizerBase.ITEM_TYPE_PARAMETER, itemTypes);
		issueTrackerTriggerBuilder.addBlockParameters(TfsWorkItemSynchronizerBase.CLOSED_STATE_PARAMETER,
				closedStates);
		// Booleans are passed as their string form, "true" or "false".
		issueTrackerTriggerBuilder.addBlockParameter(TfsWorkItemSynchronizerBase.INCLUDE_HISTORY_PARAMETER,
				String.valueOf(includeHistory));
		issueTrackerTriggerBuilder.addBlockParameter(TfsWorkItemSynchronizerBase.INCLUDE_SUB_AREAS_PARAMETER,
				String.valueOf(includeSubAreas));
		issueTrackerTriggerBuilder.addBlockParameter(TfsWorkItemSynchronizerBase.INCLUDE_LINKS_PARAMETER,
				String.valueOf(includeLinks));
	}

	@Override
	protected void validateHttpConnection(String url) {
		// the connection is tested by the work item call in validateAccountDetails
	}

	protected void validateAccountDetails(String url, String username, String password)
			throws ConnectorValidationException {
		// This validates reachability and credentials together by fetching the work item field
		// definitions with this descriptor's retry policy.
		AzureDevOpsIssueConnectorUtils.checkWorkItemRetrieval(url, username, password, timeoutRetryPolicy);
	}
}
