// Stand-in for the host engine's com.melnevo.core.rest.cookie.CookiesHandler (not part of this program): only the members this program calls.
package com.melnevo.core.rest.cookie;

import java.net.URI;
import java.util.List;

import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.cookie.BasicClientCookie;

/** Creates cookie stores for HTTP clients from cookies given as {@code name=value} strings. */
public class CookiesHandler {

	/** Returns a cookie store holding the cookies, each valid for the host and all paths of the URI. */
	public static BasicCookieStore getCookieStore(URI uri, List<String> cookies) {
		BasicCookieStore cookieStore = new BasicCookieStore();
		for (String cookie : cookies) {
			int separator = cookie.indexOf('=');
			if (separator <= 0) {
				continue;
			}
			BasicClientCookie clientCookie = new BasicClientCookie(cookie.substring(0, separator).trim(),
					cookie.substring(separator + 1).trim());
			clientCookie.setDomain(uri.getHost());
			clientCookie.setPath("/");
			cookieStore.addCookie(clientCookie);
		}
		return cookieStore;
	}
}
