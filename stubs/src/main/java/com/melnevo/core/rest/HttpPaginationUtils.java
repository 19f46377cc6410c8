// Stand-in for the host engine's com.melnevo.core.rest.HttpPaginationUtils (not part of this program): only the members this program calls.
package com.melnevo.core.rest;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

/** Helpers for paginated REST answers. */
public class HttpPaginationUtils {

	/** A link of a Link header: its URL and its relation. */
	private static final Pattern LINK_PATTERN = Pattern.compile("<([^>]*)>\\s*;\\s*rel=\"?([^\";,]*)\"?");

	/** Returns the URL of the next page from the answer's Link header (RFC 8288), or {@code null} on the last page. */
	public static String extractNextLink(HttpResponse response) {
		for (Header header : response.getHeaders("Link")) {
			Matcher matcher = LINK_PATTERN.matcher(header.getValue());
			while (matcher.find()) {
				if ("next".equals(matcher.group(2).trim())) {
					return matcher.group(1);
				}
			}
		}
		return null;
	}
}
