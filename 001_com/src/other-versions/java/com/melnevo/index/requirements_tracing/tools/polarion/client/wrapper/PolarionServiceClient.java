package com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper;

import com.polarion.ws.ProjectWebService.ProjectWebService;
import com.polarion.ws.ProjectWebService_types.Project;
import com.polarion.ws.SecurityWebService.SecurityWebService;
import com.polarion.ws.SessionWebService.SessionWebService;
import com.polarion.ws.TrackerWebService.TrackerWebService;
import com.polarion.ws.TrackerWebService_types.EnumOption;
import com.polarion.ws.TrackerWebService_types.EnumOptionId;
import com.polarion.ws.TrackerWebService_types.WorkItem;
import com.melnevo.index.requirements_tracing.tools.polarion.client.exception.PolarionClientException;
import com.melnevo.index.requirements_tracing.tools.polarion.client.exception.PolarionServerException;

import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.accounts.ExternalCredentials;

/**
 * Logs in to a Polarion server and gives access to all services provided by it. Additionally, the referenced objects
 * hold the knowledge about the Polarion connection, so further connection parameters are not needed within the methods.
 */
public class PolarionServiceClient {

	/**
	 * TrackerWebService is the central piece of functionality when accessing Polarion, since it allows access to
	 * documents.
	 */
	private final TrackerWebService trackerService;
	/** Allows establishing a session with the Polarion instance. */
	private final SessionWebService sessionService;
	/** Allows to retrieve projects available on the Polarion instance. */
	private final ProjectWebService projectService;
	/** Allows to retrieve security information from Polarion, e.g. for only available projects. */
	private final SecurityWebService securityService;
	/** The username to login to the Polarion Server. */
	private final String username;
	/** The password to login to the Polarion Server. */
	private final String password;

	/** Constructor. */
	public PolarionServiceClient(ExternalCredentials credentials)
			throws PolarionClientException {
		// Delegates to the string constructor; only the URI and login data of the credentials are
		// used.
		this(credentials.uri, credentials.username, credentials.password);
	}

	/** Constructor. */
	public PolarionServiceClient(String uri, String username, String password)
			throws PolarionClientException {
		this.username = username;
		this.password = password;
		// All four services come from one factory so they share its single session handler; a
		// session opened by login() is then carried on calls to the tracker, project and security
		// services.
		PolarionWebServiceFactory factory = new PolarionWebServiceFactory(uri);
		sessionService = factory.getSessionService();
		trackerService = factory.getTrackerService();
		projectService = factory.getProjectService();
		securityService = factory.getSecurityService();
	}

	/** Logs in the user specified in the constructor arguments. */
	public void login() throws PolarionServerException {
		try {
			// Must run before any other call on this client, since the other services rely on the
			// session this call establishes.
			sessionService.logIn(username, password);
		} catch (RemoteException e) {
			throw new PolarionServerException(
					"Login to Polarion server failed. URI misspelled? Invalid user credentials provided?", e);
		}
	}

	/** Returns an array of Polarion modules defined in a certain project, as specified by the input arguments. */
	public com.polarion.ws.TrackerWebService_types.Module[] getModules(String projectId, String documentLocation)
			throws PolarionServerException {
		try {
			return trackerService.getModules(projectId, documentLocation);
		} catch (RemoteException e) {
			throw new PolarionServerException("Retrieving modules from Polarion server failed.", e);
		}
	}

	/** Ends the current user's session at the Polarion server. Should be called when finished working. */
	public void endSession() throws PolarionServerException {
		try {
			// Failures are wrapped like every other remote error, so callers ending a session in
			// cleanup code must handle PolarionServerException.
			sessionService.endSession();
		} catch (RemoteException e) {
			throw new PolarionServerException("Ending Polarion server session failed.", e);
		}
	}

	/**
	 * Returns all work items for the module specified in the call, only containing the fields set in the
	 * <i>fieldsToFill</i> parameter.
	 */
	public WorkItem[] getModuleWorkItems(com.polarion.ws.TrackerWebService_types.Module module, String[] fieldsToFill)
			throws PolarionServerException {
		try {
			// The null query and the true flag are passed unchanged to the tracker service; only
			// the module URI comes from the argument.
			return trackerService.getModuleWorkItems(module.getUri(), null, true, fieldsToFill);
		} catch (RemoteException e) {
			throw new PolarionServerException("Retrieving work items from the request module failed.", e);
		}
	}

	/** Returns the project specified in the method parameters, if present and readable. */
	public Project getProject(String projectId) throws PolarionServerException {
		try {
			return projectService.getProject(projectId);
		} catch (RemoteException e) {
			throw new PolarionServerException("Retrieving the Polarion project " + projectId + " failed.", e);
		}
	}

	/** Checks if the user has a certain permission on a certain project. */
	public boolean hasPermission(String projectId, String permissionId) throws PolarionServerException {
		try {
			// Permissions are checked for the username given at construction, not for whoever the
			// session belongs to.
			return securityService.hasPermission(username, permissionId, projectId);
		} catch (RemoteException e) {
			throw new PolarionServerException(
					"Checking the permission " + permissionId + " for project " + projectId + " failed.", e);
		}
	}

	/**
	 * Retrieves all possible work item types for the given Polarion project.
	 */
	public Set<String> getWorkItemTypes(String projectId) throws PolarionServerException {
		try {
			// Duplicate type IDs collapse in the returned set, and order is not kept.
			EnumOptionId[] workItemsTypes = trackerService.getAllEnumOptionIdsForId(projectId,
					"workitem-type");
			return Arrays.stream(workItemsTypes).map(EnumOptionId::getId).collect(Collectors.toSet());
		} catch (RemoteException e) {
			throw new PolarionServerException("Failed to retrieve work item types for project " + projectId + ".", e);
		}
	}

	/** Retrieves all possible work item statuses for the given Polarion project. */
	public Map<String, String> getWorkItemStatuses(String projectId) throws PolarionServerException {
		try {
			Map<String, String> statusIdToName = new HashMap<>();
			EnumOption[] workItemStatuses = trackerService.getAllEnumOptionsForId(projectId,
					"status");
			// If two options share an ID, the later one's name overwrites the earlier one in the
			// map.
			Arrays.stream(workItemStatuses).forEach(status -> statusIdToName.put(status.getId(), status.getName()));
			return statusIdToName;
		} catch (RemoteException e) {
			throw new PolarionServerException("Failed to retrieve work item statuses for project " + projectId + ".",
					e);
		}
	}

}
