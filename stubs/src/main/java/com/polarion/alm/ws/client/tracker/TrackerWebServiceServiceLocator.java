// Stand-in for the Polarion web service client's com.polarion.alm.ws.client.tracker.TrackerWebServiceServiceLocator (vendor library, not served by a registry): only the members this program calls.
package com.polarion.alm.ws.client.tracker;

import java.rmi.RemoteException;
import java.util.Iterator;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.rpc.ServiceException;

import org.apache.axis.client.Service;

import com.polarion.alm.ws.client.WebServicePort;
import com.polarion.alm.ws.client.types.tracker.Change;
import com.polarion.alm.ws.client.types.tracker.CustomFieldType;
import com.polarion.alm.ws.client.types.tracker.EnumOption;
import com.polarion.alm.ws.client.types.tracker.Folder;
import com.polarion.alm.ws.client.types.tracker.Module;
import com.polarion.alm.ws.client.types.tracker.WorkItem;

/**
 * Locates the TrackerWebService port of a Polarion server: the port makes the SOAP calls of the service to the endpoint
 * address (see {@link WebServicePort}).
 */
public class TrackerWebServiceServiceLocator extends Service {

	private static final long serialVersionUID = 1L;

	/** The name of the port. */
	private static final QName PORT_NAME = new QName("http://ws.polarion.com/TrackerWebService", "TrackerWebService");

	/** The endpoint address of the port. */
	private String endpointAddress;

	/** Sets the endpoint address of the port. */
	public void setTrackerWebServiceEndpointAddress(String address) {
		this.endpointAddress = address;
	}

	/** Returns the names of the ports: the TrackerWebService port. */
	@Override
	public Iterator<QName> getPorts() {
		return Set.of(PORT_NAME).iterator();
	}

	/** Returns the port at the endpoint address. */
	public TrackerWebService getTrackerWebService() throws ServiceException {
		// The address stays null unless set, unlike the generated Axis locator, which defaults to
		// its WSDL address.
		WebServicePort port = new WebServicePort(this, PORT_NAME, endpointAddress);
		return new TrackerWebService() {

			@Override
			public Folder[] getFolders(String projectId) throws RemoteException {
				return port.call("getFolders", Folder[].class, "projectId", projectId);
			}

			@Override
			public Module getModuleByUri(String moduleUri) throws RemoteException {
				return port.call("getModuleByUri", Module.class, "moduleURI", moduleUri);
			}

			@Override
			public Module[] getModulesWithFields(String projectId, String space, String[] fields)
					throws RemoteException {
				return port.call("getModulesWithFields", Module[].class, "projectId", projectId, "location", space,
						"fields", fields);
			}

			@Override
			public Change[] generateHistory(String workItemUri, String[] ignoredFields, String[] options)
					throws RemoteException {
				return port.call("generateHistory", Change[].class, "workitemURI", workItemUri, "ignoredFields",
						ignoredFields, "options", options);
			}

			@Override
			public WorkItem getWorkItemByUriInRevisionWithFields(String workItemUri, String revision,
					String[] fields) throws RemoteException {
				return port.call("getWorkItemByUriInRevisionWithFields", WorkItem.class, "workitemURI", workItemUri,
						"revision", revision, "fields", fields);
			}

			@Override
			public WorkItem[] queryWorkItemsBySQL(String sqlQuery, String[] fields) throws RemoteException {
				return port.call("queryWorkItemsBySQL", WorkItem[].class, "sqlQuery", sqlQuery, "fields", fields);
			}

			@Override
			public EnumOption[] getAllEnumOptionsForId(String projectId, String enumId) throws RemoteException {
				return port.call("getAllEnumOptionsForId", EnumOption[].class, "projectId", projectId, "enumId",
						enumId);
			}

			@Override
			public CustomFieldType[] getDefinedCustomFieldTypes(String projectId, String workItemTypeId)
					throws RemoteException {
				return port.call("getDefinedCustomFieldTypes", CustomFieldType[].class, "projectId", projectId,
						"workItemType", workItemTypeId);
			}
		};
	}
}
