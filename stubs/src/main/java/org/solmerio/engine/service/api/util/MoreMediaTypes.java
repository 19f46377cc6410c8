// Stand-in for the host engine's org.solmerio.engine.service.api.util.MoreMediaTypes (not part of this program): only the members this program calls.
package org.solmerio.engine.service.api.util;

import jakarta.ws.rs.core.MediaType;

/** Media types that {@link MediaType} lacks. */
public class MoreMediaTypes {

	/** CSV text. */
	public static final MediaType TEXT_CSV_TYPE = new MediaType("text", "csv");

	private MoreMediaTypes() {
		// constants only
	}
}
