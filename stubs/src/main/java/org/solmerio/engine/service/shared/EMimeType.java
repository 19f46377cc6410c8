// Stand-in for the host engine's org.solmerio.engine.service.shared.EMimeType (not part of this program): only the members this program calls.
package org.solmerio.engine.service.shared;

/** MIME types of the content the services send. */
public enum EMimeType {

	/** Comma (or semicolon) separated values. */
	CSV("text/csv"),

	/** HTML pages. */
	HTML("text/html"),

	/** JSON documents. */
	JSON("application/json");

	/** The MIME type as used in HTTP headers. */
	private final String type;

	EMimeType(String type) {
		this.type = type;
	}

	/** Returns the MIME type as used in HTTP headers, e.g. "text/csv". */
	public String getType() {
		return type;
	}
}
