package com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper;

import com.polarion.ws.ProjectWebService.ProjectWebService;
import com.polarion.ws.ProjectWebService_types.Project;
import com.polarion.ws.SecurityWebService.SecurityWebService;
import com.polarion.ws.SessionWebService.SessionWebService;
import com.polarion.ws.TrackerWebService.TrackerWebService;
import com.polarion.ws.TrackerWebService_types.Change;
import com.polarion.ws.TrackerWebService_types.CustomFieldType;
import com.polarion.ws.TrackerWebService_types.EnumOption;
import com.polarion.ws.TrackerWebService_types.WorkItem;
import com.polarion.ws.types.Property;
import com.melnevo.index.requirements_tracing.tools.polarion.client.exception.PolarionClientException;
import com.melnevo.index.requirements_tracing.tools.polarion.client.exception.PolarionServerException;
import com.melnevo.index.requirements_tracing.tools.polarion.model.polarion.EPolarionDefaultWorkItemField;
import com.melnevo.index.requirements_tracing.tools.polarion.model.polarion.PolarionWorkItemLinkRole;
import com.melnevo.index.requirements_tracing.tools.polarion.model.polarion.PolarionWorkItemType;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.solmerio.engine.index.accounts.ExternalCredentials;

/**
 * Client used for connecting to the Polarion Web Service.
 */
public class PolarionServiceClient {

	/**
	 * The four service stubs are created once per client from the same URI and share the session
	 * opened by login.
	 */
	private final TrackerWebService trackerService;
	private final SessionWebService sessionService;
	private final ProjectWebService projectService;
	private final SecurityWebService securityService;

	/** user name used for authentication */
	private final String username;

	/** password used for authentication */
	private final String password;

	/**
	 * Delegates to the URI-based constructor; no connection is made until login is called.
	 */
	public PolarionServiceClient(ExternalCredentials credentials) throws PolarionClientException {
		this(credentials.uri, credentials.username, credentials.password);
	}

	/**
	 * Constructor initializes Polarion Web Services.
	 */
	public PolarionServiceClient(String uri, String username, String password) throws PolarionClientException {
		this.username = username;
		this.password = password;

		// All services come from one factory built on this URI, so they all talk to the same
		// server.
		PolarionWebServiceFactory factory = new PolarionWebServiceFactory(uri);

		sessionService = factory.getSessionService();
		trackerService = factory.getTrackerService();
		projectService = factory.getProjectService();
		securityService = factory.getSecurityService();
	}

	/**
	 * Perform login at Polarion Web Services with the provided credentials.
	 * 
	 * @throws PolarionServerException if login fails
	 */
	public void login() throws PolarionServerException {
		try {
			// Every other call on this client needs this session; callers pair it with endSession
			// in a finally block.
			sessionService.logIn(username, password);
		} catch (RemoteException e) {
			throw new PolarionServerException(
					"Login to Polarion server failed. URI misspelled? Invalid user credentials provided?", e);
		}
	}

	/**
	 * Retrieve the LiveDocs specified by
	 * {@link com.polarion.ws.TrackerWebService_types.Module} identifiers.
	 * 
	 * @param projectId        the project id
	 * @param documentLocation the location of the LiveDoc
	 * @return list of LiveDoc {@link com.polarion.ws.TrackerWebService_types.Module}
	 * @throws PolarionServerException if retrieval failed
	 */
	public com.polarion.ws.TrackerWebService_types.Module[] getModules(String projectId, String documentLocation)
			throws PolarionServerException {
		try {
			com.polarion.ws.TrackerWebService_types.Module[] modules = trackerService.getModules(projectId,
					documentLocation);
			return modules;
		} catch (RemoteException e) {
			throw new PolarionServerException("Retrieving modules from Polarion server failed.", e);
		}

	}

	/**
	 * End the polarion session (obtained from the login)
	 * 
	 * @throws PolarionServerException if ending session fails
	 */
	public void endSession() throws PolarionServerException {
		try {
			sessionService.endSession();
		} catch (RemoteException e) {
			throw new PolarionServerException("Ending Polarion server session failed.", e);
		}
	}

	/**
	 * Retrieve the history for a work item: the complete sequence of changes.
	 * 
	 * @param workItemUri the URI of the {@link WorkItem} in question
	 * @return sequence of {@link Change}s
	 * @throws PolarionServerException if retrieval failed
	 */
	public Change[] getWorkItemChangeHistory(String workItemUri) throws PolarionServerException {
		try {
			// Empty arrays for both filter arguments ask for the history without restricting it.
			Change[] changes = trackerService.generateHistory(workItemUri, new String[] {}, new String[] {});
			return changes;
		} catch (RemoteException e) {
			throw new PolarionServerException(
					"Obtaining work item history for the item " + workItemUri + " failed.", e);
		}
	}

	/**
	 * Retrieve a work item in a particular revision.
	 * 
	 * @param workItemUri  the work item URI
	 * @param revision     the revision
	 * @param fieldsToFill which fields shall be filled and, thus, present in the
	 *                     resulting {@link WorkItem}?
	 * @return work item
	 * @throws PolarionServerException if retrieval failed
	 */
	public WorkItem getWorkItemInRevision(String workItemUri, String revision, String[] fieldsToFill)
			throws PolarionServerException {
		try {
			// Only the fields named in fieldsToFill are present on the returned item; others are
			// left unset.
			WorkItem workItem = trackerService.getWorkItemByUriInRevisionWithFields(workItemUri, revision, fieldsToFill);
			return workItem;
		} catch (RemoteException e) {
			throw new PolarionServerException(
					"Retrieving the work item " + workItemUri + " in revision " + revision + " failed.", e);
		}
	}

	/**
	 * Query work items.
	 * 
	 * @param query        query string
	 * @param fieldsToFill which fields shall be filled and, thus, present in the
	 *                     resulting {@link WorkItem}s?
	 * @return array of {@link WorkItem}s
	 * @throws PolarionServerException if retrieval fails
	 */
	public Optional<WorkItem[]> queryWorkItems(String query, String[] fieldsToFill) throws PolarionServerException {
		WorkItem[] workItems;
		try {
			// Results are sorted by the default ID field so repeated queries return items in a
			// stable order.
			workItems = trackerService.queryWorkItems(query,
					EPolarionDefaultWorkItemField.ID.getPolarionFieldName(), fieldsToFill);
		} catch (RemoteException e) {
			throw new PolarionServerException("Querying work items with the query " + query + " failed.", e);
		}
		// The server may return null instead of an empty array, so the result is wrapped rather
		// than returned raw.
		return Optional.ofNullable(workItems);
	}

	/**
	 * Retrieve a Polarion project
	 * 
	 * @param projectId the Id of the project
	 * @return the Polarion {@link Project}
	 * @throws PolarionServerException
	 */
	public Project getProject(String projectId) throws PolarionServerException {
		try {
			Project project = projectService.getProject(projectId);
			return project;
		} catch (RemoteException e) {
			throw new PolarionServerException("Retrieving the Polarion project " + projectId + " failed.", e);
		}
	}

	/**
	 * The permission is checked for the user this client logged in with, not for an arbitrary
	 * user.
	 */
	public boolean hasPermission(String projectId, String permissionId) throws PolarionServerException {
		try {
			return securityService.hasPermission(username, permissionId, projectId);
		} catch (RemoteException e) {
			throw new PolarionServerException(
					"Checking the permission " + permissionId + " for project " + projectId + " failed.", e);
		}
	}

	/**
	 * Lists the project's work item types as id/name pairs, in the order the server returns them.
	 */
	public List<PolarionWorkItemType> getWorkItemTypes(String projectId) throws PolarionServerException {
		List<PolarionWorkItemType> resolvedWorkItemTypes = new ArrayList<>();
		try {
			// Work item types are read as the enumeration with the id "workitem-type".
			EnumOption[] workItemTypes = trackerService.getAllEnumOptionsForId(projectId,
					"workitem-type");
			for (EnumOption workItemType : workItemTypes) {
				resolvedWorkItemTypes.add(
						new PolarionWorkItemType(workItemType.getId(), workItemType.getName()));
			}
			return resolvedWorkItemTypes;
		} catch (RemoteException e) {
			throw new PolarionServerException(
					"Failed to retrieve work item type definitions for project '" + projectId + "'.", e);
		}
	}

	/**
	 * @return map of work item status ids to status names
	 */
	public Map<String, String> getWorkItemStatuses(String projectId) throws PolarionServerException {
		try {
			// A duplicate status id keeps the name of the last occurrence.
			Map<String, String> statusIdToName = new HashMap<>();
			EnumOption[] workItemStatuses = trackerService.getAllEnumOptionsForId(projectId,
					EPolarionDefaultWorkItemField.STATUS.getPolarionFieldName());
			Arrays.stream(workItemStatuses)
					.forEach(status -> statusIdToName.put(status.getId(), status.getName()));
			return statusIdToName;
		} catch (RemoteException e) {
			throw new PolarionServerException(
					"Failed to retrieve work item statuses for project " + projectId + ".", e);
		}
	}

	/**
	 * @return the types of all defined custom fields for the given project and work
	 *         item type, can be <code>null</code>.
	 */
	public CustomFieldType[] getDefinedCustomFieldTypes(String projectId, String workItemTypeId)
			throws PolarionServerException {
		try {
			CustomFieldType[] customFieldTypes = trackerService.getDefinedCustomFieldTypes(projectId,
					workItemTypeId);
			// May be null when the work item type has no custom fields; callers have to check for
			// it.
			return customFieldTypes;
		} catch (RemoteException e) {
			throw new PolarionServerException("Failed to retrieve custom fields for given projects ", e);
		}
	}

	/**
	 * @return the list of work item link roles defined for the given project.
	 */
	public List<PolarionWorkItemLinkRole> getPolarionWorkItemLinkRoles(String projectId)
			throws PolarionServerException {
		try {
			// Key of the enum option property that holds the reverse name of a link role.
			final String oppositeName = "oppositeName";
			List<PolarionWorkItemLinkRole> workItemLinkRoles = new ArrayList<>();

			EnumOption[] linkRoles = trackerService.getAllEnumOptionsForId(projectId, "workitem-link-role");
			for (EnumOption enumOption : linkRoles) {
				List<Property> properties = Arrays.asList(enumOption.getProperties());
				// A role without an oppositeName property gets an empty opposite name rather than
				// null.
				Property oppositeNameProperty = properties.stream()
						.filter(p -> p.getKey()
								.equals(oppositeName))
						.findFirst()
						.orElse(new Property(oppositeName, ""));
				workItemLinkRoles.add(new PolarionWorkItemLinkRole(enumOption.getId(), enumOption.getName(),
						oppositeNameProperty.getValue()));
			}
			return workItemLinkRoles;
		} catch (RemoteException e) {
			throw new PolarionServerException(
					"Failed to retrieve work item link roles for project '" + projectId + "'.", e);
		}
	}
}
