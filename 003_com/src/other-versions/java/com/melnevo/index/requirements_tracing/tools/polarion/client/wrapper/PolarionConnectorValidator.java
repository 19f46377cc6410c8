/*
 * Checks a Polarion connector configuration against the live server. The constructor builds the
 * service client, and validateConnector logs in, then checks the project id, the user's
 * permissions, the document name regexes and the document location, in that order. Each step stops
 * at its first failure, and client or server errors are rethrown as ConnectorValidationException.
 * After a successful login the session is ended in a finally block, whether or not a check failed.
 */
package com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper;

import com.polarion.ws.ProjectWebService_types.Project;
import com.polarion.ws.TrackerWebService_types.Module;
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
 * A validator that wraps the {@link PolarionServiceClient} to perform validation tests.
 */
public class PolarionConnectorValidator {

	/** Id of the default work item type. */
	public static final String POLARION_DEFAULT_WORK_ITEM_TYPE_ID = "heading";

	private final PolarionDocumentLocation documentLocation;
	private final PolarionServiceClient polarionClient;

	/**
	 * Creates a {@link PolarionConnectorValidator} instance that is used to validate a specific Polarion connector
	 * configuration.
	 *
	 * @throws ConnectorValidationException if the Polarion client could not be created
	 */
	public PolarionConnectorValidator(String uri, String username, String password,
			PolarionDocumentLocation documentLocation) throws ConnectorValidationException {
		this.documentLocation = documentLocation;
		try {
			polarionClient = new PolarionServiceClient(uri, username, password);
		} catch (PolarionClientException e) {
			// Client creation failure is wrapped so callers deal only with
			// ConnectorValidationException.
			throw new ConnectorValidationException("Could not validate Polarion connector. ", e);
		}
	}

	/**
	 * Validates a Polarion connector configuration instance by trying to authenticate the given username/passwords and
	 * querying Polarion.
	 *
	 * @throws ConnectorValidationException if validation was not successful
	 */
	public void validateConnector() throws ConnectorValidationException {

		// Login sits outside the try, so a failed login throws without calling endSession.
		login();

		try {
			// The project is checked first because every later call uses the same project id.
			validateProjectId();

			validatePermissions();

			// The regexes are checked here, before validateDocumentLocation runs them through
			// Pattern.matches.
			ConnectorUtils.validateRegexPattern("Document name", documentLocation.getDocumentNameRegexps());

			validateDocumentLocation();
		} catch (PolarionServerException | PolarionClientException e) {
			throw new ConnectorValidationException(e.getMessage(), e);
		} finally {
			// If endSession fails, its exception is thrown from finally and replaces any exception
			// from the checks above.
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

	private void closeSessionQuietly() throws ConnectorValidationException {
		try {
			polarionClient.endSession();
		} catch (PolarionServerException e) {
			throw new ConnectorValidationException(e.getMessage(), e);
		}
	}

	private void validateProjectId() throws PolarionClientException, PolarionServerException {
		String projectId = documentLocation.getProjectId();
		// An empty project id is rejected locally, before any server call.
		if (StringUtils.isEmpty(projectId)) {
			throw new PolarionClientException("The project id is empty.");
		}
		Project project = polarionClient.getProject(documentLocation.getProjectId());
		// The server's answer is judged through isUnresolvable, which covers both a wrong id and a
		// project the user may not view.
		if (project.isUnresolvable()) {
			throw new PolarionClientException("The project with id '" + documentLocation.getProjectId()
					+ "' could not be found in Polarion server. Project id could be misspelled or the permission to view the project is missing.");
		}
	}

	private void validateDocumentLocation() throws PolarionClientException, PolarionServerException {
		Module[] modules = polarionClient.getModules(documentLocation.getProjectId(), documentLocation.getLocation());
		// A null result means the location was not found; an empty array passes this check and
		// then fails the match below.
		if (modules == null) {
			throw new PolarionClientException(
					"Provided document location could not be found in Polarion server. Is the path relative to the Modules folder?");
		}
		boolean anyMatch = false;
		for (String documentName : documentLocation.getDocumentNameRegexps()) {
			// Pattern.matches needs the whole module id to match, so 'Spec.*' accepts 'SpecA' but
			// not 'MySpec'; one regex matching one module is enough.
			if (Arrays.stream(modules).map(Module::getId).anyMatch(moduleId -> Pattern.matches(documentName, moduleId))) {
				anyMatch = true;
				break;
			}
		}
		// Also reached when the document name regex list is empty.
		if (!anyMatch) {
			throw new PolarionClientException(
					"No documents in the given location, or none of the found documents match the provided document names regexps. Are the document name regular expressions correct?");
		}
	}

	private void validatePermissions() throws PolarionServerException, ConnectorValidationException {
		// Every permission in EPolarionApplicablePermission is required, and the first missing one
		// fails. This exception is not caught by the multi-catch in validateConnector, so it
		// reaches the caller unchanged after the session is closed.
		for (EPolarionApplicablePermission applicablePermission : EPolarionApplicablePermission.values()) {
			if (!polarionClient.hasPermission(documentLocation.getProjectId(), applicablePermission.getPermissionId())) {
				throw new ConnectorValidationException(
						"User missing the required permission: " + applicablePermission.getPermissionId()
								+ " for project " + documentLocation.getProjectId());
			}
		}
	}

}
