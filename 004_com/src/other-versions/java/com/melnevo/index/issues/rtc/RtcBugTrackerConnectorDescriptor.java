/*
 * Holds the configuration model of an RTC issue tracker connector, with an advanced list of item
 * types and an expert field filter expression. It names RtcIssueSynchronizer as the synchronizer
 * to run and passes both settings to it as block parameters whose names match the @StepParameter
 * fields read on the synchronizer side. Account validation opens a short-lived work item API and
 * forces a login.
 */
package com.melnevo.index.issues.rtc;

import com.melnevo.index.issues.BugTrackerConnectorDescriptorBase;
import com.melnevo.index.issues.IssueTrackerSynchronizerBase;

import java.util.Collections;
import java.util.List;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.ConfigExposed;
import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.index.configuration.model.EConfigVisibility;
import org.solmerio.engine.index.configuration.model.EIssueTracker;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;

/**
 * Model for the configuration of an RTC issue tracker.
 */
public class RtcBugTrackerConnectorDescriptor extends BugTrackerConnectorDescriptorBase {

	/** Parameter name and description for the item types. */
	private static final String ITEM_TYPES_PARAMETER_NAME = "Item types";
	private static final String ITEM_TYPES_PARAMETER_DESCRIPTION = "The types of work items to retrieve. Leave empty for all item types.";

	/** The item types to query. Leave empty for all types. */
	@ConfigExposed(name = ITEM_TYPES_PARAMETER_NAME, description = ITEM_TYPES_PARAMETER_DESCRIPTION, visibility = EConfigVisibility.ADVANCED)
	private List<String> itemTypes = Collections.emptyList();

	/** Additional field filter expression */
	@ConfigExposed(name = "Field filter expression", visibility = EConfigVisibility.EXPERT, description = "A pattern to filter work items based on their fields. "
			+ "This is sent to the Reportable REST API and will be concatenated with a logical AND to any existing filters.")
	protected String additionalFieldFilter = null;

	/** Constructor. */
	public RtcBugTrackerConnectorDescriptor() {
		super(EIssueTracker.RTC);
		autoExpose();
	}

	@Override
	protected Class<? extends IssueTrackerSynchronizerBase<?>> getIssueTrackerSynchronizerClass() {
		return RtcIssueSynchronizer.class;
	}

	@Override
	protected void configureAdditionalIssueTrackerParameters(TriggerBuilder issueTrackerTriggerBuilder)
			throws ProjectConfigurationException {
		// The base parameters are added first; the two RTC-specific settings below are appended to
		// the same trigger builder.
		super.configureAdditionalIssueTrackerParameters(issueTrackerTriggerBuilder);
		// FIELD_FILTER_PARAMETER is the name RtcSynchronizerBase.additionalFieldFilter is bound
		// to, so this value reaches the work item list query as an extra AND condition.
		issueTrackerTriggerBuilder.addBlockParameter(RtcSynchronizerBase.FIELD_FILTER_PARAMETER, additionalFieldFilter);
		// Binds to RtcIssueSynchronizer.itemTypes; the default empty list reaches the API as an
		// empty set, and filterWorkItemTypes then returns every fetched item unfiltered.
		issueTrackerTriggerBuilder.addBlockParameters(RtcSynchronizerBase.ITEM_TYPE_PARAMETER_NAME, itemTypes);
	}

	protected boolean shouldStripTrailingSlashFromUrl() {
		return true;
	}

	public void validateAccountDetails(String url, String username, String password) throws ConnectorValidationException {
		// Login, URL or close failures surface as ConnectorValidationException with an "Invalid
		// credentials", "Invalid URL" or "Failed to close resources" prefix.
		RtcConnectorUtils.validateAccountDetails(url, username, password);
	}

}
