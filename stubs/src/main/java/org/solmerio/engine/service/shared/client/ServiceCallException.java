// Stand-in for the host engine's org.solmerio.engine.service.shared.client.ServiceCallException (not part of this program): only the members this program calls.
package org.solmerio.engine.service.shared.client;

/** Signals a failed call of a remote service. */
public class ServiceCallException extends Exception {

	private static final long serialVersionUID = 1L;

	/** Creates the exception with a message. */
	public ServiceCallException(String message) {
		super(message);
	}

	/** Creates the exception with a message and a cause. */
	public ServiceCallException(String message, Throwable cause) {
		super(message, cause);
	}

	/** Creates the exception for a call of the URI that was answered with an error status. */
	public ServiceCallException(java.net.URI uri, String reasonPhrase, int statusCode, String responseBody) {
		super("Call of " + uri + " failed with status " + statusCode + " (" + reasonPhrase + "): " + responseBody);
	}

	/** Creates the exception with a cause. */
	public ServiceCallException(Throwable cause) {
		super(cause);
	}
}
