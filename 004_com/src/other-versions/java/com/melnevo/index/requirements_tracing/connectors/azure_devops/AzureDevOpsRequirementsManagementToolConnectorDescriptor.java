/*
 * Describes an Azure DevOps (TFS/VSTS) requirements connector. It holds settings for areas, item
 * types, closed states, history, parent links, projects, custom fields and the start timestamp.
 * When the base class builds the project, these are written as parameters of an
 * AzureDevOpsSpecItemSynchronizer trigger. The timeout retry policy is fixed at construction and,
 * in this class, is used only when validateAccountDetails checks that work items can be retrieved.
 * The base configuration hook runs first, so the trigger always carries the base's PARALLEL
 * concurrency setting ahead of the Azure DevOps values.
 */
package com.melnevo.index.requirements_tracing.connectors.azure_devops;

import com.melnevo.core.tfs.TimeoutRetryPolicy;
import com.melnevo.index.issues.IssueTrackerSynchronizerBase;
import com.melnevo.index.issues.tfs.AzureDevOpsIssueConnectorUtils;
import com.melnevo.index.requirements_tracing.connectors.RequirementsManagementToolConnectorDescriptorBase;
import com.melnevo.index.requirements_tracing.triggers.azure_devops.AzureDevOpsSpecItemSynchronizer;

import java.util.Arrays;
import java.util.List;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AccountCredentials;
import org.solmerio.engine.index.configuration.model.ConfigExposed;
import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.index.configuration.model.EConfigVisibility;
import org.solmerio.engine.index.configuration.model.ERequirementsManagementTool;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.step.AnalysisStepParameter;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/** Requirements tool descriptor for TFS & VSTS */
public class AzureDevOpsRequirementsManagementToolConnectorDescriptor
		extends RequirementsManagementToolConnectorDescriptorBase {

	/** The timeout retry policy used for AzureDevOps queries */
	private final TimeoutRetryPolicy timeoutRetryPolicy;

	/** The name of the item types parameter. */
	public static final String ITEM_TYPE_PARAMETER_NAME = "Item Types";

	@ConfigExposed(name = "Areas", visibility = EConfigVisibility.ADVANCED, description = "The areas to extract work items from (full area paths).")
	private List<String> areas = CollectionUtils.emptyList();

	/**
	 * Affects only how the area paths above are matched; it is sent to the trigger as the string
	 * 'true' or 'false'.
	 */
	@ConfigExposed(name = "Include Sub-Areas", visibility = EConfigVisibility.ADVANCED, description = "If checked, issues from sub-areas are retrieved as well, otherwise just issues exactly matching one of the area paths are retrieved.")
	private boolean includeSubAreas = false;

	/**
	 * Defaults to the single pair task -> T, where the first element is the work item type and the
	 * second its abbreviation.
	 */
	@ConfigExposed(name = ITEM_TYPE_PARAMETER_NAME, visibility = EConfigVisibility.ADVANCED, description = "The types of work items to retrieve. Leave empty for all item types. "
			+ "Specify type abbreviations after the arrow symbol.")
	private PairList<String, String> itemTypes = PairList.fromPairs(Pair.createPair("task", "T"));

	/**
	 * Built with Arrays.asList, so the default list is fixed-size; each state is passed under
	 * 'closed-state'.
	 */
	@ConfigExposed(name = "Closed states", visibility = EConfigVisibility.ADVANCED, description = "If a work item is in one of the following states it is considered a closed.")
	private List<String> closedStates = Arrays.asList("Done", "Closed", "Resolved");

	@ConfigExposed(name = "Retrieve history", visibility = EConfigVisibility.ADVANCED, description = "If checked, the full history of a work item is retrieved. This can " +
			"lead to high load on the TFS-Server.")
	private boolean includeHistory = true;

	@ConfigExposed(name = "Retrieve parent links", visibility = EConfigVisibility.ADVANCED, description = "If checked, any parent relationship will be retrieved." +
			" This can lead to more load on the TFS-Server.")
	private boolean includeLinks = false;

	@ConfigExposed(name = "Projects", visibility = EConfigVisibility.ADVANCED, description = "The projects (or products) in the requirements " +
			"management tool that spec items are extracted from.")
	protected List<String> projects = CollectionUtils.emptyList();

	/**
	 * Starts empty, so no custom-field parameters are added unless options are configured.
	 */
	@ConfigExposed(name = "Custom Fields", visibility = EConfigVisibility.ADVANCED, description = "Custom fields to be included. This is a pair list of option "
			+ "name and a boolean indicating whether the content of the field should be interpreted as a username. Example: 'release-relevant -> false, "
			+ "reviewer -> true'")
	private PairList<String, Boolean> customFields = new PairList<>();

	/**
	 * Passed unchanged as the initial-timestamp parameter; the default is the 1970-01-01 epoch
	 * date.
	 */
	@ConfigExposed(name = "Start Timestamp", visibility = EConfigVisibility.EXPERT, description = "The change timestamp of the oldest item to retrieve.")
	private String changedSince = "1970-01-01";

	/** Creates a descriptor without account credentials and the system default retry policy. */
	public AzureDevOpsRequirementsManagementToolConnectorDescriptor() {
		// Delegates so that both constructors run the same setup steps in the same order.
		this(null, TimeoutRetryPolicy.SYSTEM_DEFAULT);
	}

	/** Creates a descriptor with the given account credentials and retry policy. */
	public AzureDevOpsRequirementsManagementToolConnectorDescriptor(AccountCredentials credentials,
																	TimeoutRetryPolicy timeoutRetryPolicy) {
		super(ERequirementsManagementTool.AZURE_DEVOPS);
		// Stored before autoExpose runs. Because the field is final, the retry policy for the
		// account check is decided here and cannot be replaced later.
		this.timeoutRetryPolicy = timeoutRetryPolicy;
		setAccountIdentifier(credentials);
		// Called last, once the retry policy and credentials are set and all field defaults are in
		// place.
		autoExpose();
	}

	/** {@inheritDoc} */
	@Override
	protected Class<? extends IssueTrackerSynchronizerBase<?>> getIssueTrackerSynchronizerClass() {
		return AzureDevOpsSpecItemSynchronizer.class;
	}

	/** {@inheritDoc} */
	@Override
	protected void configureAdditionalIssueTrackerParameters(
			TriggerBuilder specItemSynchronizer) throws ProjectConfigurationException {
		// Runs first so the base parameters and PARALLEL concurrency are set before the Azure
		// DevOps values.
		super.configureAdditionalIssueTrackerParameters(specItemSynchronizer);

		specItemSynchronizer.addBlockParameters("area", areas);
		specItemSynchronizer.addPairListStepParameter("item-type", itemTypes);
		specItemSynchronizer.addBlockParameters("closed-state", closedStates);

		// Block parameters take strings, so each flag is turned into 'true' or 'false'; with the
		// defaults this gives include-history=true, include-sub-areas=false and
		// include-links=false.
		specItemSynchronizer.addBlockParameter("include-history", String.valueOf(includeHistory));
		specItemSynchronizer.addBlockParameter("include-sub-areas", String.valueOf(includeSubAreas));
		specItemSynchronizer.addBlockParameter("include-links", String.valueOf(includeLinks));
		specItemSynchronizer.addBlockParameters("project", projects);
		specItemSynchronizer.addTimestampBlockParameter("initial-timestamp", changedSince);

		// Each custom field becomes its own 'custom-field' parameter, built from the option name
		// and the flag as text. For example, release-relevant -> false yields the pair
		// 'release-relevant' and 'false', and reviewer -> true adds a second entry with 'true'.
		for (int i = 0; i < customFields.size(); i++) {
			specItemSynchronizer.addBlockParameter("custom-field",
					AnalysisStepParameter.buildParameterPair(customFields.getFirst(i),
							Boolean.toString(customFields.getSecond(i))));
		}
	}

	/** {@inheritDoc} */
	@Override
	protected void validateAccountDetails(String url, String username, String password)
			throws ConnectorValidationException {
		// Only the credentials and the stored retry policy are passed; the configured projects and
		// areas play no part in this check.
		AzureDevOpsIssueConnectorUtils.checkWorkItemRetrieval(url, username, password, timeoutRetryPolicy);
	}
}
