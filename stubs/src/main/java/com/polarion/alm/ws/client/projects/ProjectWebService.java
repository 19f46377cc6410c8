// Stand-in for the Polarion web service client's com.polarion.alm.ws.client.projects.ProjectWebService (vendor library, not served by a registry): only the members this program calls.
package com.polarion.alm.ws.client.projects;

import com.polarion.alm.ws.client.types.projects.Project;

import java.rmi.Remote;
import java.rmi.RemoteException;

/** The project web service of a Polarion server. */
public interface ProjectWebService extends Remote {

	/** Returns the project with the given id. */
	Project getProject(String projectId) throws RemoteException;
}
