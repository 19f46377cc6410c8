// Stand-in for the Polarion web service client's com.polarion.alm.ws.client.session.SessionWebService (vendor library, not served by a registry): only the members this program calls.
package com.polarion.alm.ws.client.session;

import java.rmi.Remote;
import java.rmi.RemoteException;

/** The session web service of a Polarion server. */
public interface SessionWebService extends Remote {

	/** Logs in; the session is kept for the following calls. */
	void logIn(String username, String password) throws RemoteException;

	/** Ends the session. */
	void endSession() throws RemoteException;
}
