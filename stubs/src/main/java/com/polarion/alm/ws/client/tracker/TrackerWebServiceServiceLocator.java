// Stand-in for the Polarion web service client's com.polarion.alm.ws.client.tracker.TrackerWebServiceServiceLocator (vendor library, not served by a registry): only the members this program calls.
package com.polarion.alm.ws.client.tracker;

import javax.xml.rpc.ServiceException;

import org.apache.axis.client.Service;

/**
 * Locates the TrackerWebService port of a Polarion server. The vendor's SOAP binding (the generated port classes) is not
 * part of this build, so no port can be created: {@link #getTrackerWebService()} always refuses.
 */
public class TrackerWebServiceServiceLocator extends Service {

	private static final long serialVersionUID = 1L;

	/** The endpoint address of the port. */
	private String endpointAddress;

	/** Sets the endpoint address of the port. */
	public void setTrackerWebServiceEndpointAddress(String address) {
		this.endpointAddress = address;
	}

	/** Returns the port: refused, since the vendor's SOAP binding is not available. */
	public TrackerWebService getTrackerWebService() throws ServiceException {
		throw new ServiceException("The Polarion web service binding is not available; cannot connect to " + endpointAddress);
	}
}
