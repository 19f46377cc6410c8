// Stand-in for the host engine's org.solmerio.engine.service.shared.client.ServiceClientUris (not part of this program): only the members this program calls.
package org.solmerio.engine.service.shared.client;

/** Builds the URIs of a server's services. */
public class ServiceClientUris {

	private ServiceClientUris() {
		// static helpers only
	}

	/** Returns the URI of a global (not project-bound) service: {@code <server url>/api/<service path>}. */
	public static String getGlobal(String servicePath, ServerDetails serverDetails) {
		String url = serverDetails.getUrl();
		if (!url.endsWith("/")) {
			url += "/";
		}
		return url + "api/" + servicePath;
	}
}
