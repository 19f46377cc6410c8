package com.melnevo.index.issues.tfs;

import com.melnevo.core.rest.RestClientUtils;
import com.melnevo.core.tfs.IWorkItemRestClient;
import com.melnevo.core.tfs.TfsHttpConnection;
import com.melnevo.core.tfs.TimeoutRetryPolicy;

import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.service.shared.client.ServiceCallException;

/** Utility methods for Azure DevOps Boards connectors. */
public class AzureDevOpsIssueConnectorUtils {

	/**
	 * Issues an API call to the given Azure Devops url to verify that work items can be retrieved successfully with
	 * the given credentials.
	 */
	public static void checkWorkItemRetrieval(String url, String username, String password,
			TimeoutRetryPolicy timeoutRetryPolicy)
			throws ConnectorValidationException {
		// Only ServiceCallException is turned into a validation failure; the message keeps the URL
		// so the user sees which endpoint failed.
		try {
			IWorkItemRestClient workItemRestClient = new TfsHttpConnection(url, username, password,
					timeoutRetryPolicy)
					.createWorkItemRestClient();

			// Use a simple in-expensive API call for the connection check that is less expensive than retrieving
			// e.g. the last changed work items.
			RestClientUtils.execute(workItemRestClient.getFieldDefinitions());
		} catch (ServiceCallException e) {
			// The cause is kept so the underlying service error stays available beyond the message
			// text.
			throw new ConnectorValidationException("Could not connect to " + url + ": " + e.getMessage(), e);
		}
	}
}
