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

	/** The HTTP status the call was answered with, or -1 if there was no answer. */
	private int statusCode = -1;

	/** The HTTP status message the call was answered with, or {@code null}. */
	private String statusMessage;

	/** The body of the answer to the request, or {@code null}. */
	private String requestBody;

	/** Creates the exception for a call of the URI that was answered with an error status. */
	public ServiceCallException(java.net.URI uri, String reasonPhrase, int statusCode, String responseBody) {
		super("Call of " + uri + " failed with status " + statusCode + " (" + reasonPhrase + "): " + responseBody);
		this.statusCode = statusCode;
		this.statusMessage = reasonPhrase;
		this.requestBody = responseBody;
	}

	/** Returns the HTTP status the call was answered with, or -1 if there was no answer. */
	public int getStatusCode() {
		return statusCode;
	}

	/** Returns the HTTP status message the call was answered with, or {@code null}. */
	public String getStatusMessage() {
		return statusMessage;
	}

	/** Returns the body of the server's answer to the request ({@code ""} if there was none). */
	public String getRequestBody() {
		if (requestBody == null) {
			return "";
		}
		return requestBody;
	}

	/** Creates the exception with a cause. */
	public ServiceCallException(Throwable cause) {
		super(cause);
	}
}
