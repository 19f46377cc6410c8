/*
 * Connects RTC to the issue-tracker framework: it exposes an expert field-filter setting, hands
 * that value to the synchronizer as a block parameter, names RtcIssueSynchronizer as the class to
 * run, and checks account details by performing one login through RtcWorkItemApi. The parameter
 * name is shared with RtcIssueSynchronizer, which reads it through its step-parameter field.
 */
package com.melnevo.index.issues.rtc;

import com.melnevo.index.issues.BugTrackerConnectorDescriptorBase;
import com.melnevo.index.issues.BugTrackerException;
import com.melnevo.index.issues.IssueTrackerSynchronizerBase;

import java.io.IOException;
import java.net.URISyntaxException;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.ConfigExposed;
import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.index.configuration.model.EConfigVisibility;
import org.solmerio.engine.index.configuration.model.EIssueTracker;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;

/**
 * A {@link BugTrackerConnectorDescriptorBase} for synchronizing with RTC
 * Ticketing using the
 * {@link com.melnevo.index.issues.rtc.RtcIssueSynchronizer}.
 */
public class RtcBugTrackerConnectorDescriptor extends BugTrackerConnectorDescriptorBase {

	/**
	 * A non-empty value is appended to the work item list query as " and (filter)", after the
	 * modification-date and project conditions.
	 */
	@ConfigExposed(name = "Field filter expression", visibility = EConfigVisibility.EXPERT, description = "A pattern to filter work items based on their fields. This is sent to the Reportable REST API and will be concatenated with a logical AND to "
			+ "any existing filters.")
	protected String additionalFieldFilter = null;

	public RtcBugTrackerConnectorDescriptor() {
		super(EIssueTracker.RTC);
		autoExpose();
	}

	@Override
	protected void configureAdditionalParameters(TriggerBuilder triggerBuilder) throws ProjectConfigurationException {
		super.configureAdditionalParameters(triggerBuilder);

		// This key must equal the step-parameter name on RtcIssueSynchronizer's field, or the
		// synchronizer will not receive the filter.
		triggerBuilder.addBlockParameter(RtcIssueSynchronizer.FIELD_FILTER_PARAMETER, additionalFieldFilter);
	}

	protected boolean shouldStripTrailingSlashFromUrl() {
		return true;
	}

	@Override
	protected Class<? extends IssueTrackerSynchronizerBase> getIssueSynchronizerClass() {
		return RtcIssueSynchronizer.class;
	}

	public void validateAccountDetails(String url, String userName, String password)
			throws ConnectorValidationException {
		// Try-with-resources closes the HTTP client, and a failure while closing arrives as the
		// IOException handled below.
		try (RtcWorkItemApi api = new RtcWorkItemApi(url, userName, password)) {
			// this will throw an exception if the provided account details are wrong
			api.forceLogin();
		} catch (BugTrackerException e) {
			// forceLogin wraps both transport errors and login responses other than 200 or 302.
			throw new ConnectorValidationException("Invalid credentials: " + e.getMessage(), e);
		} catch (URISyntaxException e) {
			// Raised when the constructor parses the url into a URI.
			throw new ConnectorValidationException("Invalid URL: " + e.getMessage(), e);
		} catch (IOException e) {
			throw new ConnectorValidationException("Failed to close resources: " + e.getMessage(), e);
		}
	}
}
