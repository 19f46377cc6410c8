package com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper;

import com.polarion.alm.ws.client.projects.ProjectWebService;
import com.polarion.alm.ws.client.projects.ProjectWebServiceServiceLocator;
import com.polarion.alm.ws.client.security.SecurityWebService;
import com.polarion.alm.ws.client.security.SecurityWebServiceServiceLocator;
import com.polarion.alm.ws.client.session.SessionWebService;
import com.polarion.alm.ws.client.session.SessionWebServiceServiceLocator;
import com.polarion.alm.ws.client.tracker.TrackerWebService;
import com.polarion.alm.ws.client.tracker.TrackerWebServiceServiceLocator;
import com.melnevo.index.requirements_tracing.tools.polarion.client.exception.PolarionClientException;
import com.melnevo.index.requirements_tracing.tools.polarion.client.util.PolarionClientSessionHandlerInfo;
import com.melnevo.index.requirements_tracing.tools.util.WorkItemUtils;

import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.rpc.ServiceException;
import javax.xml.rpc.handler.HandlerInfo;
import javax.xml.rpc.handler.HandlerRegistry;

import org.apache.axis.client.Service;

/**
 * A factory for creating the Polarion web services. SOAP address of the
 * service is the base URL the user provides with /SERVICE_NAME appended, where
 * the service name is the name of the service in Polarion: TrackerWebService,
 * SessionWebService, ProjectWebService or SecurityWebService.
 */
public class PolarionWebServiceFactory {

	private final String connectionString;
	/**
	 * A single handler instance is shared by all four services. This is what lets the session from
	 * the login call be reused by the tracker, project and security calls.
	 */
	private final HandlerInfo sessionHandler = new PolarionClientSessionHandlerInfo();

	/** Constructor. */
	public PolarionWebServiceFactory(String uri) {
		// Each service appends its own name to this connection string, for example
		// connectionString + "/TrackerWebService".
		this.connectionString = WorkItemUtils.buildPolarionConnectionString(uri);
	}

	/**
	 * Creates the Session web service proxy for communicating with the Polarion
	 * server.
	 */
	public SessionWebService getSessionService() throws PolarionClientException {
		try {
			SessionWebServiceServiceLocator sessionLocator = new SessionWebServiceServiceLocator();
			// Session maintenance is switched on for every locator so that each service keeps
			// cookie-based session state across calls.
			sessionLocator.setMaintainSession(true);
			// The handler is attached before the proxy is obtained, so the proxy's handler chain
			// already contains it.
			addSessionHandler(sessionLocator);
			sessionLocator.setSessionWebServiceEndpointAddress(connectionString + "/SessionWebService");
			return sessionLocator.getSessionWebService();

		} catch (ServiceException ex) {
			throw new PolarionClientException("Cannot create a web service. Malformed URL provided?", ex);
		}
	}

	/**
	 * Creates the Tracker web service proxy for communicating with the Polarion
	 * server.
	 */
	public TrackerWebService getTrackerService() throws PolarionClientException {
		try {
			TrackerWebServiceServiceLocator trackerLocator = new TrackerWebServiceServiceLocator();
			trackerLocator.setMaintainSession(true);
			addSessionHandler(trackerLocator);
			trackerLocator.setTrackerWebServiceEndpointAddress(connectionString + "/TrackerWebService");
			return trackerLocator.getTrackerWebService();

		} catch (ServiceException ex) {
			throw new PolarionClientException("Cannot create a web service. Malformed URL provided?", ex);
		}
	}

	/**
	 * Create the Project web service proxy for communicating with the Polarion
	 * server.
	 */
	public ProjectWebService getProjectService() throws PolarionClientException {
		try {
			ProjectWebServiceServiceLocator projectLocator = new ProjectWebServiceServiceLocator();
			projectLocator.setMaintainSession(true);
			addSessionHandler(projectLocator);
			projectLocator.setProjectWebServiceEndpointAddress(connectionString + "/ProjectWebService");
			return projectLocator.getProjectWebService();

		} catch (ServiceException ex) {
			throw new PolarionClientException("Cannot create a web service. Malformed URL provided?", ex);
		}
	}

	/**
	 * Create the Security web service proxy for communicating with the Polarion
	 * server.
	 */
	public SecurityWebService getSecurityService() throws PolarionClientException {
		try {
			SecurityWebServiceServiceLocator securityLocator = new SecurityWebServiceServiceLocator();
			securityLocator.setMaintainSession(true);
			addSessionHandler(securityLocator);
			securityLocator.setSecurityWebServiceEndpointAddress(connectionString + "/SecurityWebService");
			return securityLocator.getSecurityWebService();

		} catch (ServiceException e) {
			throw new PolarionClientException("Cannot create a web service. Malformed URL provided?", e);
		}
	}

	/**
	 * Every port of the service gets the session handler appended to its chain.
	 */
	private void addSessionHandler(Service service) throws PolarionClientException {
		HandlerRegistry handlerRegistry = service.getHandlerRegistry();
		try {
			Iterator it = service.getPorts();
			while (it.hasNext()) {
				// The handler is added to the live chain list the registry returns, so this relies
				// on that list being mutable and backing the registry.
				List<HandlerInfo> chain = handlerRegistry.getHandlerChain((QName) it.next());
				chain.add(sessionHandler);
			}
		} catch (ServiceException e) {
			throw new PolarionClientException("Unexpected initialization error.", e);
		}
	}
}
