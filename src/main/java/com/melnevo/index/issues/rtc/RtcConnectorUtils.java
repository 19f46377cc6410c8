package com.melnevo.index.issues.rtc;

import com.melnevo.index.issues.BugTrackerException;

import java.io.IOException;
import java.net.URISyntaxException;

import org.solmerio.engine.index.configuration.model.ConnectorValidationException;

/** Utility methods used in the {@link RtcBugTrackerConnectorDescriptor}. */
public class RtcConnectorUtils {

	/** Checks if the URL and credentials are valid by forcing a login attempt. */
	public static void validateAccountDetails(String url, String username, String password) throws ConnectorValidationException {
		// The API is closed on every path, which also releases its HTTP client after the login
		// check.
		try (RtcWorkItemApi api = new RtcWorkItemApi(url, username, password)) {
			// A login is sent here without any prior request, so both the URL and the credentials
			// are checked together.
			api.forceLogin();
		} catch (BugTrackerException e) {
			// Login failures, including rejected credentials or unreachable hosts, are reported as
			// invalid credentials.
			throw new ConnectorValidationException("Invalid credentials: " + e.getMessage(), e);
		} catch (URISyntaxException e) {
			// Only a malformed URL string leads here, since the URI is parsed in the API
			// constructor.
			throw new ConnectorValidationException("Invalid URL: " + e.getMessage(), e);
		} catch (IOException e) {
			// Raised only when closing the client fails, after the login itself has already
			// completed.
			throw new ConnectorValidationException("Failed to close resources: " + e.getMessage(), e);
		}

	}
}
