package com.melnevo.index.issues.tfs;

import com.melnevo.core.rest.scheduling.HttpRequestSchedulers;
import com.melnevo.core.tfs.IWorkItemRestClient;
import com.melnevo.core.tfs.TfsHttpConnection;
import com.melnevo.core.tfs.TimeoutRetryPolicy;

import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.service.shared.client.ServiceCallException;

/**
 * Utility methods for the Tfs and Azure Dev Ops work item connectors.
 */
public class AzureDevOpsIssueConnectorUtils {

	/** Checks if the given connection can be established with the given credentials */
	public static void checkWorkItemRetrieval(String url, String username, String password,
			TimeoutRetryPolicy timeoutRetryPolicy) throws ConnectorValidationException {
		// Validation only needs one successful request; fetching the field definitions is used as
		// that probe, and its result is discarded.
		try {
			IWorkItemRestClient workItemRestClient = new TfsHttpConnection(url, username, password,
					timeoutRetryPolicy).createWorkItemRestClient();
			HttpRequestSchedulers.withLimitedRequestRate(url).schedule(workItemRestClient.getFieldDefinitions());
		} catch (ServiceCallException e) {
			// The service error message is appended so the user sees why the connection failed,
			// not only which URL.
			throw new ConnectorValidationException("Could not connect to " + url + ": " + e.getMessage(), e);
		}
	}

}
