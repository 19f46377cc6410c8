// Stand-in for the host engine's org.solmerio.lib.commons.net.UrlUtils (not part of this program): only the members this program calls.
package org.solmerio.lib.commons.net;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Helpers for URLs. */
public final class UrlUtils {

	/** Splits a URL into scheme, authority, path, query and fragment (RFC 3986, appendix B). */
	private static final Pattern URL_PATTERN = Pattern.compile("^([^:/?#]+):(//([^/?#]*))?([^?#]*)(\\?([^#]*))?(#(.*))?$");

	private UrlUtils() {
		// static helpers only
	}

	/**
	 * Returns the URI of the URL text; characters that are not allowed in a URI (e.g. spaces in the path) are
	 * quoted.
	 */
	public static URI convertUriFromUrl(String url) throws URISyntaxException {
		try {
			return new URI(url);
		} catch (URISyntaxException e) {
			Matcher matcher = URL_PATTERN.matcher(url);
			if (!matcher.matches()) {
				throw e;
			}
			return new URI(matcher.group(1), matcher.group(3), matcher.group(4), matcher.group(6), matcher.group(8));
		}
	}
}
