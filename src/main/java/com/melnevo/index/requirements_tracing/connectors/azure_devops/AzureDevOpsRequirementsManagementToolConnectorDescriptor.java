package com.melnevo.index.requirements_tracing.connectors.azure_devops;

import com.melnevo.core.tfs.TimeoutRetryPolicy;
import com.melnevo.index.issues.tfs.AzureDevOpsIssueConnectorUtils;
import com.melnevo.index.requirements_tracing.connectors.RequirementsManagementToolConnectorDescriptorBase;
import com.melnevo.index.requirements_tracing.triggers.azure_devops.AzureDevOpsSpecItemSynchronizer;

import java.util.Arrays;
import java.util.List;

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

/** Connector which reads from a Azure DevOps project */
public class AzureDevOpsRequirementsManagementToolConnectorDescriptor
		extends RequirementsManagementToolConnectorDescriptorBase {
	/**
	 * Timeout and retry policy used when validating the account details against
	 * the Azure DevOps server.
	 */
	private final TimeoutRetryPolicy timeoutRetryPolicy;

	/**
	 * The areas to extract items from.
	 */
	@ConfigExposed(name = "Areas", visibility = EConfigVisibility.ADVANCED, description = "The areas to extract work items from (full area paths).")
	private List<String> areas = CollectionUtils.emptyList();

	/**
	 * Whether to include sub-areas of specified areas.
	 * <p>
	 * <p>
	 * Otherwise, only issues exactly matching one of the specified areas are
	 * retrieved.
	 */
	@ConfigExposed(name = "Include Sub-Areas", visibility = EConfigVisibility.ADVANCED, description = "If checked, issues from sub-areas are retrieved as well, otherwise just "
			+ "issues exactly matching one of the area paths are retrieved.")
	private boolean includeSubAreas = false;

	/**
	 * The item types to retrieve.
	 * <p>
	 * <p>
	 * Empty for all types available
	 */
	public static final String ITEM_TYPE_PARAMETER_NAME = "Item Types";
	/**
	 * An empty list retrieves all item types. Each pair maps a work item type to the abbreviation
	 * written after the arrow; the default pairs "task" with "T".
	 */
	@ConfigExposed(name = ITEM_TYPE_PARAMETER_NAME, visibility = EConfigVisibility.ADVANCED, description = "The types of work items to retrieve. Leave empty for all item types. "
			+ "Specify type abbreviations after the arrow symbol.")
	private PairList<String, String> itemTypes = PairList.fromPairs(Pair.createPair("task", "T"));

	/**
	 * States indicating closed specification items.
	 */
	@ConfigExposed(name = "Closed states", visibility = EConfigVisibility.ADVANCED, description = "If a work item is in one of the following states it is considered a closed.")
	private List<String> closedStates = Arrays.asList("Done", "Closed", "Resolved");

	/**
	 * Whether to retrieve the full history of work items if they were changed, or
	 * only the most recent state of each WI.
	 */
	@ConfigExposed(name = "Retrieve history", visibility = EConfigVisibility.ADVANCED, description = "If checked, the full history of a work item is retrieved. This can lead to high load on the TFS-Server.")
	private boolean includeHistory = true;

	/**
	 * Whether to retrieve parent links for work items. This can lead to additional
	 * server load.
	 */
	@ConfigExposed(name = "Retrieve parent links", visibility = EConfigVisibility.ADVANCED, description = "If checked, any parent relationship will be retrieved. "
			+ "This can lead to more load on the TFS-Server.")
	private boolean includeLinks = false;

	/** The projects to extract spec items from. */
	@ConfigExposed(name = "Projects", visibility = EConfigVisibility.ADVANCED, description = "The projects (or products) in the requirements management tool that spec items are extracted from.")
	protected List<String> projects = CollectionUtils.emptyList();

	/** Custom Fields */
	@ConfigExposed(name = "Custom Fields", visibility = EConfigVisibility.ADVANCED, description = "Custom fields to be included. "
			+ "This is a pair list of option name and a boolean indicating whether the content of the field should be interpreted as a username. "
			+ "Example: 'release-relevant -> false, reviewer -> true'")
	private PairList<String, Boolean> customFields = new PairList<>();

	/** Timestamp which is used for the initial download. */
	@ConfigExposed(name = "Start Timestamp", visibility = EConfigVisibility.EXPERT, description = "The change timestamp of the oldest item to retrieve.")
	private String changedSince = "1970-01-01";

	/** Nullary constructor. */
	public AzureDevOpsRequirementsManagementToolConnectorDescriptor() {
		// Without credentials the account identifier stays unset until configured later; the
		// system default retry policy is used.
		this(null, TimeoutRetryPolicy.SYSTEM_DEFAULT);
	}

	/** Constructor. */
	public AzureDevOpsRequirementsManagementToolConnectorDescriptor(AccountCredentials credentials,
			TimeoutRetryPolicy timeoutRetryPolicy) {
		super(ERequirementsManagementTool.AZURE_DEVOPS);
		// The policy is assigned before autoExpose because it is final and is needed later by
		// validateAccountDetails.
		this.timeoutRetryPolicy = timeoutRetryPolicy;
		setAccountIdentifier(credentials);
		autoExpose();
	}

	/**
	 * Parameter names here must match what AzureDevOpsSpecItemSynchronizer reads. Booleans are
	 * passed as the strings "true" or "false".
	 */
	@Override
	protected void passParametersToSpecItemSynchronizer(TriggerBuilder specItemSynchronizer) throws ConnectorValidationException {
		specItemSynchronizer.addBlockParameters("area", areas);
		specItemSynchronizer.addPairListStepParameter("item-type", itemTypes);
		specItemSynchronizer.addBlockParameters("closed-state", closedStates);
		specItemSynchronizer.addBlockParameter("include-history", String.valueOf(includeHistory));
		specItemSynchronizer.addBlockParameter("include-sub-areas", String.valueOf(includeSubAreas));
		specItemSynchronizer.addBlockParameter("include-links", String.valueOf(includeLinks));
		specItemSynchronizer.addBlockParameters("project", projects);
		specItemSynchronizer.addTimestampBlockParameter("initial-timestamp", changedSince);
		// Each custom field becomes its own "custom-field" parameter holding a name/flag pair,
		// e.g. reviewer -> true; an empty list adds none.
		for (int i = 0; i < customFields.size(); i++) {
			specItemSynchronizer.addBlockParameter("custom-field", AnalysisStepParameter.buildParameterPair(customFields.getFirst(i), Boolean.toString(customFields.getSecond(i))));
		}
	}

	/**
	 * Narrows the return type from the base, so no cast is needed here unlike the Jira connector.
	 */
	@Override
	public Class<AzureDevOpsSpecItemSynchronizer> getSpecItemSynchronizerClass() {
		return AzureDevOpsSpecItemSynchronizer.class;
	}

	/**
	 * Validation only checks that work items can be retrieved with these credentials, using the
	 * configured timeout and retry policy; areas and projects are not passed.
	 */
	protected void validateAccountDetails(String url, String username, String password) throws ConnectorValidationException {
		AzureDevOpsIssueConnectorUtils.checkWorkItemRetrieval(url, username, password, timeoutRetryPolicy);
	}
}
