// Stand-in for the Polarion web service client's com.polarion.alm.ws.client.security.SecurityWebServiceServiceLocator (vendor library, not served by a registry): only the members this program calls.
package com.polarion.alm.ws.client.security;

import java.util.Iterator;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.rpc.ServiceException;

import org.apache.axis.client.Service;

import com.polarion.alm.ws.client.WebServicePort;

/**
 * Locates the SecurityWebService port of a Polarion server: the port makes the SOAP calls of the service to the endpoint
 * address (see {@link WebServicePort}).
 */
public class SecurityWebServiceServiceLocator extends Service {

	private static final long serialVersionUID = 1L;

	/** The name of the port. */
	private static final QName PORT_NAME = new QName("http://ws.polarion.com/SecurityWebService", "SecurityWebService");

	/** The endpoint address of the port. */
	private String endpointAddress;

	/** Sets the endpoint address of the port. */
	public void setSecurityWebServiceEndpointAddress(String address) {
		this.endpointAddress = address;
	}

	/** Returns the names of the ports: the SecurityWebService port. */
	@Override
	public Iterator<QName> getPorts() {
		return Set.of(PORT_NAME).iterator();
	}

	/** Returns the port at the endpoint address. */
	public SecurityWebService getSecurityWebService() throws ServiceException {
		// The address stays null unless set, unlike the generated Axis locator, which defaults to
		// its WSDL address.
		WebServicePort port = new WebServicePort(this, PORT_NAME, endpointAddress);
		return (username, permissionId, projectId) -> Boolean.TRUE.equals(port.call("hasPermission", Boolean.class,
				"userId", username, "permission", permissionId, "projectId", projectId));
	}
}
