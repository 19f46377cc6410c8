package com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper;

import com.polarion.ws.ProjectWebService.ProjectWebService;
import com.polarion.ws.ProjectWebService.ProjectWebServiceServiceLocator;
import com.polarion.ws.SecurityWebService.SecurityWebService;
import com.polarion.ws.SecurityWebService.SecurityWebServiceServiceLocator;
import com.polarion.ws.SessionWebService.SessionWebService;
import com.polarion.ws.SessionWebService.SessionWebServiceServiceLocator;
import com.polarion.ws.TrackerWebService.TrackerWebService;
import com.polarion.ws.TrackerWebService.TrackerWebServiceServiceLocator;
import com.melnevo.index.requirements_tracing.tools.polarion.client.exception.PolarionClientException;
import com.melnevo.index.requirements_tracing.tools.polarion.client.util.PolarionClientSessionHandlerInfo;
import com.melnevo.index.requirements_tracing.tools.polarion.util.PolarionUtils;

import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.rpc.ServiceException;
import javax.xml.rpc.handler.HandlerInfo;
import javax.xml.rpc.handler.HandlerRegistry;

import org.apache.axis.client.Service;

/**
 * Receives the server URI and generates typified Polarion web service objects from it. Also handles the creation of a
 * {@link PolarionClientSessionHandlerInfo} object which enables the transport of a SessionID via SOAP messages.
 */
public class PolarionWebServiceFactory {

    /** The Polarion server URI as it is returned by {@link PolarionUtils#buildConnectionString(String)}. */
    private final String connectionString;
    /** Maintains the session for calls to different services. */
    private final HandlerInfo sessionHandler = new PolarionClientSessionHandlerInfo();

    /** Constructor. */
    public PolarionWebServiceFactory(String uri) {
        // Every endpoint below is built by appending a service name to this string, e.g.
        // "<connection>/SessionWebService".
        this.connectionString = PolarionUtils.buildConnectionString(uri);
    }

    /**
     * Creates a {@link SessionWebService} object from the service and a session handler specified in the constructor.
     */
    public SessionWebService getSessionService() throws PolarionClientException {
        try {
            SessionWebServiceServiceLocator sessionLocator = new SessionWebServiceServiceLocator();
            // Keeping the session on each locator lets the cookie from login be resent, and
            // without it every call would be anonymous.
            sessionLocator.setMaintainSession(true);
            // The handler must be registered before the stub is created, because the stub picks up
            // the handler chain when it is built.
            addSessionHandler(sessionLocator);
            // The endpoint is set after the handler so the stub returned next targets this server
            // rather than the default address in the generated locator.
            sessionLocator.setSessionWebServiceEndpointAddress(connectionString + "/SessionWebService");
            // ServiceException here and in the other getters is reported as a likely URL problem.
            return sessionLocator.getSessionWebService();
        } catch (ServiceException ex) {
            throw new PolarionClientException("Cannot create a web service. Malformed URL provided?", ex);
        }
    }

    /**
     * Creates a {@link TrackerWebService} object from the service and a session handler specified in the constructor.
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
     * Creates a {@link ProjectWebService} object from the service and a session handler specified in the constructor.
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
     * Creates a {@link SecurityWebService} object from the service and a session handler specified in the constructor.
     */
    public SecurityWebService getSecurityService() throws PolarionClientException {
        try {
            SecurityWebServiceServiceLocator securityLocator = new SecurityWebServiceServiceLocator();
            securityLocator.setMaintainSession(true);
            addSessionHandler(securityLocator);
            securityLocator.setSecurityWebServiceEndpointAddress(connectionString + "/SecurityWebService");
            return securityLocator.getSecurityWebService();
        } catch (ServiceException ex) {
            throw new PolarionClientException("Cannot create a web service. Malformed URL provided?", ex);
        }
    }

    /** Wrapper for binding the included session handler to a Polarion service. */
    private void addSessionHandler(Service service) throws PolarionClientException {
        HandlerRegistry handlerRegistry = service.getHandlerRegistry();

        try {
            // Add the session handler to all the ports of the different services.
            Iterator it = service.getPorts();
            while (it.hasNext()) {
                List<HandlerInfo> chain = handlerRegistry.getHandlerChain((QName) it.next());
                // Mutates the registry's chain list in place; adding the handler twice to the same
                // locator would run it twice per message.
                chain.add(sessionHandler);
            }
        } catch (ServiceException e) {
            throw new PolarionClientException("Unexpected initialization error.", e);
        }
    }

}
