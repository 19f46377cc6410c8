package com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper;

import com.polarion.ws.ProjectWebService_types.Project;
import com.polarion.ws.TrackerWebService_types.Module;
import com.melnevo.index.requirements_tracing.tools.polarion.client.exception.PolarionClientException;
import com.melnevo.index.requirements_tracing.tools.polarion.client.exception.PolarionServerException;
import com.melnevo.index.requirements_tracing.tools.polarion.model.polarion.EPolarionApplicablePermission;
import com.melnevo.index.requirements_tracing.tools.polarion.model.polarion.PolarionDocumentLocation;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.index.configuration.project.ConnectorUtils;

/**
 * Class containing the operations required to validate a connector configuration.
 */
public class PolarionConnectorValidator {

	/**
	 * The internal identifier of the heading document work items
	 */
	private static final String POLARION_DEFAULT_WORK_ITEM_TYPE_ID = "heading";

	/**
	 * The target document location.
	 */
	private final PolarionDocumentLocation documentLocation;

	/**
	 * The work item types considered "requirements" and extracted
	 */
	private final List<String> includedWorkItemTypes;

	/**
	 * The Polarion client used for extracting data and validating connector
	 */
	private final PolarionServiceClient polarionClient;

	public PolarionConnectorValidator(String uri, String username, String password,
									  PolarionDocumentLocation documentLocation, List<String> includedWorkItemTypes)
			throws ConnectorValidationException {
		this.documentLocation = documentLocation;
		this.includedWorkItemTypes = includedWorkItemTypes;
		try {
			// Building the client is where a client-side setup failure surfaces, so it is reported
			// as a validation failure here.
			this.polarionClient = new PolarionServiceClient(uri, username, password);
		} catch (PolarionClientException e) {
			throw new ConnectorValidationException("Could not validate Polarion connector. ", e);
		}
	}

	/**
	 * Validates the connector configuration in multiple steps:
	 * <p>
	 * 1) Validates if user and password are correct
	 * <p>
	 * 2) Validates if the user has the required permissions
	 * <p>
	 * 3) Validates if project id is correct
	 * <p>
	 * 4) Validates the list of regexps used to select documents within project
	 * <p>
	 * 5) Validates if the list of documents provided in the document location is valid
	 * <p>
	 * 6) Validates if the work item types provided in the configuration actually exist
	 * <p>
	 */
	public void validateConnector() throws ConnectorValidationException {
		// Login happens outside the try, so a failed login skips closing a session that was never
		// opened.
		login();

		try {
			validatePermissions();
			validateProjectId();
			// Regexes are checked before validateDocumentLocation, which would otherwise fail on
			// an invalid pattern while matching.
			ConnectorUtils.validateRegexPattern("Document name", this.documentLocation.getDocumentNameRegexps());
			validateDocumentLocation();
			validateWorkItemTypes();
		} catch (PolarionServerException | PolarionClientException e) {
			// Keeps the underlying message so the user sees the specific reason the check failed.
			throw new ConnectorValidationException(e.getMessage(), e);
		} finally {
			// Runs even on failure, so every validation ends its session; an error here can
			// replace an exception thrown earlier.
			closeSessionQuietly();
		}
	}

	/**
	 * Wrapper for session logging in. Throws exception if user or password is invalid.
	 */
	private void login() throws ConnectorValidationException {
		try {
			this.polarionClient.login();
		} catch (PolarionServerException e) {
			throw new ConnectorValidationException(e.getMessage(), e);
		}
	}

	/**
	 * Wrapper for end session. If termination of the session fails, a {@link ConnectorValidationException} is
	 * thrown.
	 */
	private void closeSessionQuietly() throws ConnectorValidationException {
		try {
			this.polarionClient.endSession();
		} catch (PolarionServerException e) {
			throw new ConnectorValidationException(e.getMessage(), e);
		}
	}

	/**
	 * Checks if the project id provided can be found in the Polarion project.
	 */
	private void validateProjectId() throws PolarionClientException, PolarionServerException {
		Project project = polarionClient.getProject(this.documentLocation.getProjectId());
		// An unresolvable project signals that the ID is unknown to the server.
		if (project.isUnresolvable()) {
			throw new PolarionClientException("Provided project name could not be found in Polarion server. " + "Probably misspelled?");
		}
	}

	/**
	 * Checks, in the configured project id, if the given workspace can be found, and if it contains any documents
	 * that match the list of regex documents names provided in the configuration.
	 */
	private void validateDocumentLocation() throws PolarionClientException, PolarionServerException {

		Module[] modules = this.polarionClient.getModules(this.documentLocation.getProjectId(),
				this.documentLocation.getLocation());

		// A null result is taken to mean the location does not exist; an empty array still reaches
		// the regex check below.
		if (modules == null) {
			throw new PolarionClientException("Provided document location could not be found in Polarion server. " +
					"Is the path relative to the Modules folder?");
		}

		boolean anyMatch = false;
		for (String documentName : this.documentLocation.getDocumentNameRegexps()) {
			// Pattern.matches is case sensitive and needs a whole-ID match, unlike the
			// case-insensitive import.
			if (Arrays.stream(modules)
					.map(Module::getId)
					.anyMatch(moduleId -> Pattern.matches(documentName, moduleId))) {
				anyMatch = true;
				break;
			}
		}
		// Fails when the regex list is empty too, since nothing can match then.
		if (!anyMatch) {
			throw new PolarionClientException("No documents in the given location, or none of the found documents" +
					" match the provided document names regexps. " + "Are the document name regular expressions " +
					"correct?");
		}
	}

	/**
	 * Checks if all included work item types are defined for the project in the Polarion server.
	 */
	private void validateWorkItemTypes() throws PolarionServerException, ConnectorValidationException {
		Set<String> availableTypes = this.polarionClient.getWorkItemTypes(this.documentLocation.getProjectId());
		for (String includedType : this.includedWorkItemTypes) {
			// The heading type is always accepted, even when the server does not list it.
			if (!availableTypes.contains(includedType) && !POLARION_DEFAULT_WORK_ITEM_TYPE_ID.equals(includedType)) {
				throw new ConnectorValidationException("Work item type " + includedType +
						" is not defined for project " + this.documentLocation.getProjectId() + " in the configured" +
						" Polarion instance.");
			}
		}
	}

	/**
	 * Checks if the user connecting has all the permissions listed in {@link EPolarionApplicablePermission}.
	 */
	private void validatePermissions() throws PolarionServerException, ConnectorValidationException {
		// Stops at the first missing permission, so only one is reported at a time.
		for (EPolarionApplicablePermission applicablePermission : EPolarionApplicablePermission.values()) {
			if (!this.polarionClient.hasPermission(this.documentLocation.getProjectId(),
					applicablePermission.getPermissionId())) {
				throw new ConnectorValidationException("User missing the required permission: "
						+ applicablePermission.getPermissionId() + " for project "
						+ this.documentLocation.getProjectId());
			}
		}
	}
}
