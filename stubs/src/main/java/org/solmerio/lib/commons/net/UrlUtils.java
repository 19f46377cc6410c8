// Stand-in for the host engine's org.solmerio.lib.commons.net.UrlUtils (not part of this program): only the members this program calls.
package org.solmerio.lib.commons.net;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Helpers for URLs. */
public final class UrlUtils {

	/** Splits a URL into scheme, authority, path, query and fragment (RFC 3986, appendix B). */
	private static final Pattern URL_PATTERN = Pattern.compile("^([^:/?#]+):(//([^/?#]*))?([^?#]*)(\\?([^#]*))?(#(.*))?$");

	/** The time to wait for a connection check. */
	private static final int CONNECTION_TIMEOUT_MILLIS = 10_000;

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

	/** Returns the text URL-encoded as UTF-8 (form encoding: a space becomes '+'). */
	public static String encodeToUtf8(String text) {
		return URLEncoder.encode(text, StandardCharsets.UTF_8);
	}

	/** Returns the URL-encoded UTF-8 text decoded. */
	public static String decodeFromUtf8(String text) {
		return URLDecoder.decode(text, StandardCharsets.UTF_8);
	}

	/** Connects to the http(s) URL and fails if that is not possible; any HTTP answer counts as reachable. */
	public static void checkHttpConnection(String url) throws IOException {
		URLConnection connection;
		try {
			connection = convertUriFromUrl(url).toURL().openConnection();
		} catch (URISyntaxException | IllegalArgumentException e) {
			throw new IOException("Invalid URL " + url, e);
		}
		connection.setConnectTimeout(CONNECTION_TIMEOUT_MILLIS);
		connection.setReadTimeout(CONNECTION_TIMEOUT_MILLIS);
		connection.connect();
		if (connection instanceof HttpURLConnection) {
			((HttpURLConnection) connection).getResponseCode();
			((HttpURLConnection) connection).disconnect();
		}
	}
}
