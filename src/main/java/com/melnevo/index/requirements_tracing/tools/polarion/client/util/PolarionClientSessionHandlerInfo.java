package com.melnevo.index.requirements_tracing.tools.polarion.client.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.rpc.JAXRPCException;
import javax.xml.rpc.handler.GenericHandler;
import javax.xml.rpc.handler.HandlerInfo;
import javax.xml.rpc.handler.MessageContext;
import javax.xml.rpc.handler.soap.SOAPMessageContext;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPHeaderElement;

/**
 * Handler info for the Polarion web services that transports the session ID in the SOAP headers: the ID the server
 * sends with the login response is remembered and added to every later request. One instance is shared by all
 * services, so the session of the login call is used by the other services too.
 */
public class PolarionClientSessionHandlerInfo extends HandlerInfo {

	private static final long serialVersionUID = 1L;

	/** The SOAP header that carries the session ID. */
	private static final QName SESSION_ID_HEADER = new QName("http://ws.polarion.com/session", "sessionID");

	/** The key of the session ID in the shared handler configuration. */
	private static final String SESSION_ID_KEY = "sessionID";

	/** Constructor. */
	public PolarionClientSessionHandlerInfo() {
		// The session ID lives in the map given here as handler config, and the handler reads that
		// map back through getHandlerConfig in init.
		super(SessionHandler.class, new HashMap<String, Object>(), new QName[] { SESSION_ID_HEADER });
	}

	/** The handler that reads the session ID from responses and writes it into requests. */
	public static class SessionHandler extends GenericHandler {

		/** The handler configuration, shared by all services of the handler info. */
		private Map<String, Object> sessionState;

		/** The headers this handler processes. */
		private QName[] headers;

		@Override
		@SuppressWarnings("unchecked")
		public void init(HandlerInfo info) {
			sessionState = info.getHandlerConfig();
			headers = info.getHeaders();
		}

		@Override
		public QName[] getHeaders() {
			return headers;
		}

		@Override
		public boolean handleRequest(MessageContext context) {
			Object sessionId = sessionState.get(SESSION_ID_KEY);
			// Before the login response arrives, no ID is stored, so requests go out without a
			// session header. Returning true lets the handler chain continue.
			if (sessionId == null) {
				return true;
			}
			try {
				SOAPEnvelope envelope = ((SOAPMessageContext) context).getMessage().getSOAPPart().getEnvelope();
				SOAPHeader header = envelope.getHeader();
				if (header == null) {
					header = envelope.addHeader();
				}
				// A new header element is added on every request. Its name and namespace are the
				// ones in SESSION_ID_HEADER, with the fixed prefix "ns1".
				SOAPHeaderElement element = header.addHeaderElement(envelope.createName(
						SESSION_ID_HEADER.getLocalPart(), "ns1", SESSION_ID_HEADER.getNamespaceURI()));
				element.addTextNode(sessionId.toString());
			} catch (SOAPException e) {
				// JAXRPCException is unchecked, so the SOAP failure can leave handleRequest, which
				// cannot throw checked exceptions.
				throw new JAXRPCException("Cannot add the session ID to the request.", e);
			}
			return true;
		}

		@Override
		public boolean handleResponse(MessageContext context) {
			try {
				SOAPHeader header = ((SOAPMessageContext) context).getMessage().getSOAPPart().getEnvelope()
						.getHeader();
				if (header == null) {
					// A response without a header keeps the stored session ID unchanged.
					return true;
				}
				for (Iterator<?> it = header.examineAllHeaderElements(); it.hasNext();) {
					SOAPHeaderElement element = (SOAPHeaderElement) it.next();
					// Elements are matched by local name only, and the namespace is not compared.
					// If several match, the last one's value is stored.
					if (SESSION_ID_HEADER.getLocalPart().equals(element.getElementName().getLocalName())) {
						sessionState.put(SESSION_ID_KEY, element.getValue());
					}
				}
			} catch (SOAPException e) {
				throw new JAXRPCException("Cannot read the session ID from the response.", e);
			}
			return true;
		}
	}
}
