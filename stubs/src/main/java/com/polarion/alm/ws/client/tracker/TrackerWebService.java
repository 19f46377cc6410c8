// Stand-in for the Polarion web service client's com.polarion.alm.ws.client.tracker.TrackerWebService (vendor library, not served by a registry): only the members this program calls.
package com.polarion.alm.ws.client.tracker;

import com.polarion.alm.ws.client.types.tracker.Change;
import com.polarion.alm.ws.client.types.tracker.CustomFieldType;
import com.polarion.alm.ws.client.types.tracker.EnumOption;
import com.polarion.alm.ws.client.types.tracker.Folder;
import com.polarion.alm.ws.client.types.tracker.Module;
import com.polarion.alm.ws.client.types.tracker.WorkItem;

import java.rmi.Remote;
import java.rmi.RemoteException;

/** The tracker web service of a Polarion server: work items, documents (modules), folders and enumerations. */
public interface TrackerWebService extends Remote {

	/** Returns the folders (spaces) of the project. */
	Folder[] getFolders(String projectId) throws RemoteException;

	/** Returns the module (document) with the given URI. */
	Module getModuleByUri(String moduleUri) throws RemoteException;

	/** Returns the modules (documents) of a space of the project with the given fields filled. */
	Module[] getModulesWithFields(String projectId, String space, String[] fields) throws RemoteException;

	/** Returns the change history of a work item, leaving out the ignored fields. */
	Change[] generateHistory(String workItemUri, String[] ignoredFields, String[] options) throws RemoteException;

	/** Returns a work item in a revision with the given fields filled. */
	WorkItem getWorkItemByUriInRevisionWithFields(String workItemUri, String revision, String[] fields)
			throws RemoteException;

	/** Returns the work items an SQL query selects, with the given fields filled. */
	WorkItem[] queryWorkItemsBySQL(String sqlQuery, String[] fields) throws RemoteException;

	/** Returns all options of an enumeration of the project. */
	EnumOption[] getAllEnumOptionsForId(String projectId, String enumId) throws RemoteException;

	/** Returns the custom fields defined for a work item type of the project. */
	CustomFieldType[] getDefinedCustomFieldTypes(String projectId, String workItemTypeId) throws RemoteException;
}
