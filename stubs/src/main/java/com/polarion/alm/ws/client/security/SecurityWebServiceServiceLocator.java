// Stand-in for the Polarion web service client's com.polarion.alm.ws.client.security.SecurityWebServiceServiceLocator (vendor library, not served by a registry): only the members this program calls.
package com.polarion.alm.ws.client.security;

import javax.xml.rpc.ServiceException;

import org.apache.axis.client.Service;

/**
 * Locates the SecurityWebService port of a Polarion server. The vendor's SOAP binding (the generated port classes) is not
 * part of this build, so no port can be created: {@link #getSecurityWebService()} always refuses.
 */
public class SecurityWebServiceServiceLocator extends Service {

	private static final long serialVersionUID = 1L;

	/** The endpoint address of the port. */
	private String endpointAddress;

	/** Sets the endpoint address of the port. */
	public void setSecurityWebServiceEndpointAddress(String address) {
		this.endpointAddress = address;
	}

	/** Returns the port: refused, since the vendor's SOAP binding is not available. */
	public SecurityWebService getSecurityWebService() throws ServiceException {
		throw new ServiceException("The Polarion web service binding is not available; cannot connect to " + endpointAddress);
	}
}
