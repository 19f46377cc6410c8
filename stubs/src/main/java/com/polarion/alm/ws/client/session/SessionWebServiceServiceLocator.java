// Stand-in for the Polarion web service client's com.polarion.alm.ws.client.session.SessionWebServiceServiceLocator (vendor library, not served by a registry): only the members this program calls.
package com.polarion.alm.ws.client.session;

import java.rmi.RemoteException;
import java.util.Iterator;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.rpc.ServiceException;

import org.apache.axis.client.Service;

import com.polarion.alm.ws.client.WebServicePort;

/**
 * Locates the SessionWebService port of a Polarion server: the port makes the SOAP calls of the service to the endpoint
 * address (see {@link WebServicePort}).
 */
public class SessionWebServiceServiceLocator extends Service {

	private static final long serialVersionUID = 1L;

	/** The name of the port. */
	private static final QName PORT_NAME = new QName("http://ws.polarion.com/SessionWebService", "SessionWebService");

	/** The endpoint address of the port. */
	private String endpointAddress;

	/** Sets the endpoint address of the port. */
	public void setSessionWebServiceEndpointAddress(String address) {
		this.endpointAddress = address;
	}

	/** Returns the names of the ports: the SessionWebService port. */
	@Override
	public Iterator<QName> getPorts() {
		return Set.of(PORT_NAME).iterator();
	}

	/** Returns the port at the endpoint address. */
	public SessionWebService getSessionWebService() throws ServiceException {
		// The address stays null unless set, unlike the generated Axis locator, which defaults to
		// its WSDL address.
		WebServicePort port = new WebServicePort(this, PORT_NAME, endpointAddress);
		return new SessionWebService() {

			@Override
			public void logIn(String username, String password) throws RemoteException {
				port.call("logIn", Void.class, "userName", username, "password", password);
			}

			@Override
			public void endSession() throws RemoteException {
				port.call("endSession", Void.class);
			}
		};
	}
}
