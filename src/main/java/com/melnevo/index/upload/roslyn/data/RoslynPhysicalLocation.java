package com.melnevo.index.upload.roslyn.data;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.net.URI;
import java.net.URISyntaxException;

/** A file (by URI) and a region in it. */
public class RoslynPhysicalLocation {

	/** The URI of the file. */
	@JsonProperty("uri")
	private String uri;

	/** The region in the file. */
	@JsonProperty("region")
	private RoslynTextRegion region;

	/** Returns the path of the file (the path of a file URI, else the URI as it is). */
	public String getFullUri() {
		try {
			URI parsed = new URI(uri);
			if ("file".equalsIgnoreCase(parsed.getScheme()) && parsed.getPath() != null) {
				return parsed.getPath();
			}
		} catch (URISyntaxException e) {
			// not a URI, e.g. a plain Windows path
		}
		return uri;
	}

	/** Returns the region in the file. */
	public RoslynTextRegion getRegion() {
		return region;
	}

	@Override
	public String toString() {
		return uri + ":" + region;
	}
}
