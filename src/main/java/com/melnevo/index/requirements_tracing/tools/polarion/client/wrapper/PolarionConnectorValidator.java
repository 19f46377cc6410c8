/*
 * Checks a configured Polarion connection end to end: the constructor builds a
 * PolarionServiceClient from the URI and credentials, and validateConnector logs in, then checks
 * the project id, the user's permissions, the document name regexes and the document location,
 * stopping at the first failure. Every failure reaches the caller as a
 * ConnectorValidationException. The session is ended after the checks whether they pass or fail.
 */
package com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper;

import com.polarion.alm.ws.client.types.projects.Project;
import com.polarion.alm.ws.client.types.tracker.Module;
import com.melnevo.index.requirements_tracing.tools.polarion.client.exception.PolarionClientException;
import com.melnevo.index.requirements_tracing.tools.polarion.client.exception.PolarionServerException;
import com.melnevo.index.requirements_tracing.tools.polarion.model.polarion.EPolarionApplicablePermission;
import com.melnevo.index.requirements_tracing.tools.polarion.model.polarion.PolarionDocumentLocation;

import java.util.Arrays;
import java.util.regex.Pattern;

import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.index.configuration.project.ConnectorUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Validates that a connection configured with the URL, credentials, project and
 * document location can be established successfully.
 */
public class PolarionConnectorValidator {

	public static final String POLARION_DEFAULT_WORK_ITEM_TYPE_ID = "heading";

	private final PolarionDocumentLocation documentLocation;
	private final PolarionServiceClient polarionClient;

	/** Constructor. */
	public PolarionConnectorValidator(String uri, String username, String password,
			PolarionDocumentLocation documentLocation) throws ConnectorValidationException {
		// Supplies the project id, the location and the document name regexes that every check
		// reads.
		this.documentLocation = documentLocation;
		try {
			polarionClient = new PolarionServiceClient(uri, username, password);
		} catch (PolarionClientException e) {
			// Failures while building the service proxies are reported as validation failures, so
			// the caller handles one exception type.
			throw new ConnectorValidationException("Could not validate Polarion connector. ", e);
		}
	}

	/** Validates a Polarion connector. */
	public void validateConnector() throws ConnectorValidationException {
		// Login stays outside the try, so a failed login skips the finally and never tries to end
		// a session that was not opened.
		login();
		try {
			// The project check runs first because the permission and module checks send the same
			// project id to the server.
			validateProjectId();
			validatePermissions();
			// Runs before validateDocumentLocation, which hands each regex to Pattern.matches.
			ConnectorUtils.validateRegexPattern("Document name", documentLocation.getDocumentNameRegexps());
			validateDocumentLocation();
		} catch (PolarionServerException | PolarionClientException e) {
			throw new ConnectorValidationException(e.getMessage(), e);
		} finally {
			closeSessionQuietly();
		}
	}

	private void login() throws ConnectorValidationException {
		try {
			polarionClient.login();
		} catch (PolarionServerException e) {
			throw new ConnectorValidationException(e.getMessage(), e);
		}
	}

	/**
	 * Wraps a failed endSession in the same exception type the caller already handles.
	 */
	private void closeSessionQuietly() throws ConnectorValidationException {
		try {
			polarionClient.endSession();
		} catch (PolarionServerException e) {
			throw new ConnectorValidationException(e.getMessage(), e);
		}
	}

	private void validateProjectId() throws PolarionClientException, PolarionServerException {
		String projectId = documentLocation.getProjectId();
		if (StringUtils.isEmpty(projectId)) {
			throw new PolarionClientException("The project id is empty.");
		}
		Project project = polarionClient.getProject(documentLocation.getProjectId());
		// The server returns a project marked unresolvable, rather than failing, when the id is
		// unknown or the user cannot see it.
		if (project.isUnresolvable()) {
			throw new PolarionClientException("The project with id '" + documentLocation.getProjectId()
					+ "' could not be found in Polarion server. Project id could be misspelled or the permission to "
					+ "view the project is missing.");
		}
	}

	private void validateDocumentLocation() throws PolarionClientException, PolarionServerException {
		Module[] modules = polarionClient.getModules(documentLocation.getProjectId(), documentLocation.getLocation());
		if (modules == null) {
			throw new PolarionClientException("Provided document location could not be found in Polarion server. Is the"
					+ " path relative to the Modules folder?");
		}

		boolean anyMatch = false;
		for (String documentName : documentLocation.getDocumentNameRegexps()) {
			// Pattern.matches needs the whole module id to match: "Spec.*" accepts "SpecA", but
			// "Spec" does not. The outer loop stops at the first regex that matches any module.
			if (Arrays.stream(modules).map(Module::getId).anyMatch(moduleId -> Pattern.matches(documentName, moduleId))) {
				anyMatch = true;
				break;
			}
		}

		// An empty module array or an empty regex list also ends here.
		if (!anyMatch) {
			throw new PolarionClientException("No documents in the given location, or none of the found documents "
					+ "match the provided document names regexps. Are the document name regular expressions correct?");
		}
	}

	private void validatePermissions() throws PolarionServerException, ConnectorValidationException {
		for (EPolarionApplicablePermission requiredPermission : EPolarionApplicablePermission.values()) {
			// Every constant of EPolarionApplicablePermission is checked in declaration order, and
			// the first one missing stops validation. This exception is not caught by
			// validateConnector's catch, so it reaches the caller unchanged after the session is
			// ended.
			if (!polarionClient.hasPermission(documentLocation.getProjectId(), requiredPermission.getPermissionId())) {
				throw new ConnectorValidationException("User missing the required "
						+ "permission: " + requiredPermission.getPermissionId() + " for project "
						+ documentLocation.getProjectId());
			}
		}
	}

}
