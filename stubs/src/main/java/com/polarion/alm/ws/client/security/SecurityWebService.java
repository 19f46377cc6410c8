// Stand-in for the Polarion web service client's com.polarion.alm.ws.client.security.SecurityWebService (vendor library, not served by a registry): only the members this program calls.
package com.polarion.alm.ws.client.security;

import java.rmi.Remote;
import java.rmi.RemoteException;

/** The security web service of a Polarion server. */
public interface SecurityWebService extends Remote {

	/** Returns whether the user has the permission in the project. */
	boolean hasPermission(String username, String permissionId, String projectId) throws RemoteException;
}
