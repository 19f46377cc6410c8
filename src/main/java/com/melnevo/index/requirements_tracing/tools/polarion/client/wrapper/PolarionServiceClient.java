package com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper;

import com.polarion.alm.ws.client.projects.ProjectWebService;
import com.polarion.alm.ws.client.security.SecurityWebService;
import com.polarion.alm.ws.client.session.SessionWebService;
import com.polarion.alm.ws.client.tracker.TrackerWebService;
import com.polarion.alm.ws.client.types.Property;
import com.polarion.alm.ws.client.types.projects.Project;
import com.polarion.alm.ws.client.types.tracker.Change;
import com.polarion.alm.ws.client.types.tracker.CustomFieldType;
import com.polarion.alm.ws.client.types.tracker.EnumOption;
import com.polarion.alm.ws.client.types.tracker.Folder;
import com.polarion.alm.ws.client.types.tracker.Module;
import com.polarion.alm.ws.client.types.tracker.WorkItem;
import com.melnevo.index.requirements_tracing.tools.polarion.client.exception.PolarionClientException;
import com.melnevo.index.requirements_tracing.tools.polarion.client.exception.PolarionServerException;
import com.melnevo.index.requirements_tracing.tools.polarion.model.polarion.EPolarionDefaultWorkItemField;
import com.melnevo.index.requirements_tracing.tools.polarion.model.polarion.PolarionWorkItemLinkRole;
import com.melnevo.index.requirements_tracing.tools.polarion.model.polarion.PolarionWorkItemType;
import com.melnevo.index.requirements_tracing.tools.util.WorkItemUtils;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.accounts.ExternalCredentials;

/**
 * A client proxy for managing communication via SOAP with the Polarion server.
 * Any remote exceptions raised by the underlying SOAP client are wrapped into
 * PolarionServerExceptions.
 */
public class PolarionServiceClient {

	/** A data class for storing credentials for Polarion connection. */
	public static class Credentials {

		private final String url;
		private final String username;
		private final String password;

		/** Constructor. */
		public Credentials(String url, String username, String password) {
			this.url = url;
			this.username = username;
			this.password = password;
		}

		/**
		 * Constructor from {@link ExternalCredentials}.
		 */
		public Credentials(ExternalCredentials externalCredentials) {
			this(externalCredentials.uri, externalCredentials.username, externalCredentials.password);
		}

		/** Returns the URL corresponding to the credentials. */
		public String getUrl() {
			return url;
		}

		/** Returns the username. */
		public String getUsername() {
			return username;
		}

		/** Returns the password. */
		public String getPassword() {
			return password;
		}
	}

	private static final String[] MODULE_FIELDS_TO_FETCH = { "id", "moduleFolder" };
	private static final String PAGINATED_SQL_QUERY_TEMPLATE =
			"SELECT wi.C_PK FROM POLARION.WORKITEM wi "
					+ "INNER JOIN LUCENE_QUERY('WorkItem', '%s', 'id') lucene "
					+ "  ON wi.C_PK = lucene.C_PK "
					+ "WHERE wi.C_ID > '%s' "
					+ "ORDER BY wi.C_ID ASC LIMIT %d ";

	/**
	 * Read once per client from a system property. It must stay positive, because a full page of
	 * exactly this size is what triggers the next fetch.
	 */
	private final int workItemPaginationSize = Integer.getInteger("com.melnevo.polarion.workitem_pagination_size",
			500);
	private final TrackerWebService trackerService;
	private final SessionWebService sessionService;
	private final ProjectWebService projectService;
	private final SecurityWebService securityService;
	private final String username;
	private final String password;

	/**
	 * Constructor.
	 *
	 * @param uri      URI to connect to the server.
	 * @param username Username for connecting to the server.
	 * @param password Password for connection.
	 */
	public PolarionServiceClient(String uri, String username, String password) throws PolarionClientException {
		this.username = username;
		this.password = password;
		PolarionWebServiceFactory factory = new PolarionWebServiceFactory(uri);
		sessionService = factory.getSessionService();
		trackerService = factory.getTrackerService();
		projectService = factory.getProjectService();
		securityService = factory.getSecurityService();
	}

	/** Convenience constructor, delegating to {@link #PolarionServiceClient(String, String, String)}. */
	public PolarionServiceClient(Credentials credentials) throws PolarionClientException {
		this(credentials.url, credentials.username, credentials.password);
	}

	/**
	 * Perform a login. A login is mandatory before calling any other function on
	 * the server. After calling this, it is recommended to endSession after
	 * finishing communication to free any resources held by the session.
	 */
	public void login() throws PolarionServerException {
		try {
			sessionService.logIn(username, password);
		} catch (RemoteException e) {
			throw new PolarionServerException("Login to Polarion server failed. URI misspelled? "
					+ "Invalid user credentials provided?", e);
		}
	}

	/**
	 * Fetches all modules that are placed under the location directory (relative
	 * to the Modules folder in Polarion) or one of its subspaces.
	 */
	public Module[] getModules(String projectId, String documentLocation) throws PolarionServerException {
		try {
			Folder[] folders = trackerService.getFolders(projectId);
			// The returned set must be mutable, since the location itself is added to it next.
			Set<String> spaces = SubspaceRetriever.getSubspaces(folders, documentLocation);

			// The location itself is queried along with its subspaces.
			spaces.add(documentLocation);

			// Collected in a set so that modules returned for more than one space count only once,
			// assuming Module defines equality.
			Set<Module> result = new HashSet<>();
			for (String space : spaces) {
				Module[] modulesForSpace =
						trackerService.getModulesWithFields(projectId, space, MODULE_FIELDS_TO_FETCH);
				if (modulesForSpace != null) {
					result.addAll(Arrays.asList(modulesForSpace));
				}
			}
			// Converting from a HashSet leaves the result in no particular order.
			return result.toArray(new Module[0]);
		} catch (RemoteException e) {
			throw new PolarionServerException("Retrieving modules from Polarion server failed.", e);
		}
	}

	/** Fetches the module (document) with the given URI. */
	public Module getModuleByUri(String moduleUri) throws PolarionServerException {
		try {
			return trackerService.getModuleByUri(moduleUri);
		} catch (RemoteException e) {
			throw new PolarionServerException("Retrieving the module " + moduleUri + " failed.", e);
		}
	}

	/** Ends a session. */
	public void endSession() throws PolarionServerException {
		try {
			sessionService.endSession();
		} catch (RemoteException e) {
			throw new PolarionServerException("Ending Polarion server session failed.", e);
		}
	}

	/** Obtains work item change history from the server. */
	public Change[] getWorkItemChangeHistory(String workItemUri, Set<String> ignoredFields)
			throws PolarionServerException {
		try {
			// The second, empty array passes no additional option to generateHistory.
			return trackerService.generateHistory(workItemUri, ignoredFields.toArray(new String[] {}), new String[] {});
		} catch (RemoteException e) {
			throw new PolarionServerException("Obtaining work item history for the item " + workItemUri + " failed.", e);
		}
	}

	/**
	 * Fetches the data of a work item with only the requested fields in the given revision.
	 */
	public WorkItem getWorkItemInRevision(String workItemUri, String revision, String[] fieldsToFill)
			throws PolarionServerException {
		try {
			return trackerService.getWorkItemByUriInRevisionWithFields(workItemUri, revision, fieldsToFill);
		} catch (RemoteException e) {
			throw new PolarionServerException("Retrieving the work item " + workItemUri + " in revision " + revision + " failed.", e);
		}
	}

	/**
	 * Fetches a list of work items based on the given SQL query string from the
	 * Polarion server and also fills the requested fields with data.
	 */
	public List<WorkItem> queryWorkItems(String query, String[] fieldsToFill) throws PolarionServerException {
		List<WorkItem> result = new ArrayList<>();
		// The empty string starts before every id, so the first page begins with the lowest ids.
		String lastItemId = "";
		while (true) {
			// Single quotes are doubled so the values stay inside the SQL string literals
			String paginatedSqlQuery = String.format(PAGINATED_SQL_QUERY_TEMPLATE, query.replace("'", "''"),
					lastItemId.replace("'", "''"), workItemPaginationSize);
			WorkItem[] workItems;
			try {
				workItems = trackerService.queryWorkItemsBySQL(paginatedSqlQuery, fieldsToFill);
			} catch (RemoteException e) {
				throw new PolarionServerException(String.format("Querying work items with the query \"%s\" failed.", paginatedSqlQuery), e);
			}
			// A null or empty page ends the loop, which also covers a query with no matches at
			// all.
			if (workItems == null || workItems.length == 0) {
				break;
			}

			result.addAll(Arrays.asList(workItems));

			// A page shorter than the page size must be the last. A page of exactly that size may
			// be followed by an empty one, costing one extra request.
			boolean notYetAllItemsFetched = workItems.length == workItemPaginationSize;
			if (!notYetAllItemsFetched) {
				break;
			}

			// Keyset pagination: the next page starts after the last id, which works because the
			// SQL orders by C_ID ascending. The id field must therefore be among fieldsToFill,
			// otherwise this is null.
			lastItemId = workItems[workItems.length - 1].getId();
		}

		return result;
	}

	/**
	 * Fetches information about the given Polarion project.
	 */
	public Project getProject(String projectId) throws PolarionServerException {
		try {
			return projectService.getProject(projectId);
		} catch (RemoteException e) {
			throw new PolarionServerException("Retrieving the Polarion project " + projectId + " failed.", e);
		}
	}

	/**
	 * Checks if the user has the given permission for the given Polarion project.
	 */
	public boolean hasPermission(String projectId, String permissionId) throws PolarionServerException {
		try {
			return securityService.hasPermission(username, permissionId, projectId);
		} catch (RemoteException e) {
			throw new PolarionServerException("Checking the permission " + permissionId + " for project " + projectId
					+ " failed.", e);
		}
	}

	/** Fetches the work item types and their corresponding names defined in the project. */
	public List<PolarionWorkItemType> getWorkItemTypes(String projectId) throws PolarionServerException {
		List<PolarionWorkItemType> resolvedWorkItemTypes = new ArrayList<>();
		try {
			EnumOption[] workItemTypes = trackerService.getAllEnumOptionsForId(projectId, "workitem-type");
			// If the server returns null instead of an empty array, this loop throws a
			// NullPointerException.
			for (EnumOption workItemType : workItemTypes) {
				String defaultAbbreviation = WorkItemUtils.generateWorkItemNameAbbreviation(workItemType.getName());
				resolvedWorkItemTypes.add(
						new PolarionWorkItemType(workItemType.getId(), workItemType.getName(), defaultAbbreviation));
			}
			return resolvedWorkItemTypes;
		} catch (RemoteException e) {
			throw new PolarionServerException("Failed to retrieve work item type definitions for project '"
					+ projectId + "'.", e);
		}
	}

	/**
	 * Returns a map from ids to names of the work item statuses defined in the
	 * given project.
	 */
	public Map<String, String> getWorkItemStatuses(String projectId) throws PolarionServerException {
		try {
			Map<String, String> statusIdToName = new HashMap<>();
			EnumOption[] workItemStatuses =
					trackerService.getAllEnumOptionsForId(projectId, EPolarionDefaultWorkItemField.STATUS.getPolarionFieldName());

			Arrays.stream(workItemStatuses)
					.forEach(status -> statusIdToName.put(status.getId(), status.getName()));
			return statusIdToName;
		} catch (RemoteException e) {
			throw new PolarionServerException("Failed to retrieve work item statuses for project " + projectId + ".", e);
		}
	}

	/**
	 * Returns a array of custom field types.
	 */
	public CustomFieldType[] getDefinedCustomFieldTypes(String projectId, String workItemTypeId)
			throws PolarionServerException {
		try {
			return trackerService.getDefinedCustomFieldTypes(projectId, workItemTypeId);
		} catch (RemoteException e) {
			throw new PolarionServerException("Failed to retrieve custom fields for work items of type "
					+ workItemTypeId + " in project " + projectId, e);
		}
	}

	/** Fetches the work item link role definitions defined in the project. */
	public List<PolarionWorkItemLinkRole> getPolarionWorkItemLinkRoles(String projectId) throws PolarionServerException {
		try {
			String oppositeName = "oppositeName";
			List<PolarionWorkItemLinkRole> workItemLinkRoles = new ArrayList<>();
			EnumOption[] linkRoles = trackerService.getAllEnumOptionsForId(projectId, "workitem-link-role");
			for (EnumOption enumOption : linkRoles) {
				// Arrays.asList throws on null, so a role whose getProperties() returns null fails
				// here.
				List<Property> properties = Arrays.asList(enumOption.getProperties());
				// A role without an oppositeName property gets an empty opposite name rather than
				// null.
				Property oppositeNameProperty = properties.stream().filter(property -> property.getKey().equals(oppositeName)).findFirst()
						.orElse(new Property(oppositeName, ""));

				workItemLinkRoles.add(new PolarionWorkItemLinkRole(enumOption.getId(), enumOption.getName(),
						oppositeNameProperty.getValue()));
			}
			return workItemLinkRoles;
		} catch (RemoteException e) {
			throw new PolarionServerException("Failed to retrieve work item link roles for project '"
					+ projectId + "'.", e);
		}
	}
}
