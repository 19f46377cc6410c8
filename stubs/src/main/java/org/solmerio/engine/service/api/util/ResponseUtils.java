// Stand-in for the host engine's org.solmerio.engine.service.api.util.ResponseUtils (not part of this program): only the members this program calls.
package org.solmerio.engine.service.api.util;

import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

/** Helpers for the responses of the services. */
public class ResponseUtils {

	private ResponseUtils() {
		// static helpers only
	}

	/** Returns a response that makes the client download the content as a file of the name. */
	public static Response getFileDownloadResponse(Object content, MediaType mediaType, String fileName) {
		return Response.ok(content, mediaType)
				.header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"" + fileName.replace("\"", "") + "\"")
				.build();
	}
}
