// Stand-in for the host engine's com.melnevo.core.rest.RestClientUtils (not part of this program): only the members this program calls.
package com.melnevo.core.rest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.Credentials;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import org.solmerio.engine.index.configuration.model.ERestClientAuthenticationMode;
import org.solmerio.engine.service.shared.client.ServiceCallException;

import retrofit2.Call;
import retrofit2.Response;

/** Helpers for REST clients built with Retrofit and OkHttp. */
public class RestClientUtils {

	/** The time to wait for a connection. */
	private static final int CONNECT_TIMEOUT_SECONDS = 30;

	/**
	 * Executes the call and returns the body of the answer; an answer with an error status or a failed call gives a
	 * {@link ServiceCallException}.
	 */
	public static <T> T execute(Call<T> call) throws ServiceCallException {
		Response<T> response;
		try {
			response = call.execute();
		} catch (IOException | RuntimeException e) {
			throw new ServiceCallException("Call of " + call.request().url() + " failed: " + e.getMessage(), e);
		}
		if (!response.isSuccessful()) {
			String errorBody = "";
			try (ResponseBody body = response.errorBody()) {
				if (body != null) {
					errorBody = body.string();
				}
			} catch (IOException e) {
				errorBody = "(unreadable: " + e.getMessage() + ")";
			}
			throw new ServiceCallException(call.request().url().uri(), response.message(), response.code(), errorBody);
		}
		return response.body();
	}

	/**
	 * Creates an HTTP client that authenticates with the user name and password as the mode says, sends the cookies
	 * (each {@code (<host>:)?<name>=<value>}; without host it is sent to the host of the URL) and uses the
	 * interceptors in the given order.
	 */
	public static OkHttpClient createHttpClientWithCookies(String url, String userName, String password,
			List<String> cookieStringList, int readTimeoutSeconds, ERestClientAuthenticationMode authenticationMode,
			Interceptor... interceptors) {
		OkHttpClient.Builder builder = new OkHttpClient.Builder().connectTimeout(CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
				.readTimeout(readTimeoutSeconds, TimeUnit.SECONDS)
				.cookieJar(new FixedCookieJar(HttpUrl.get(url).host(), cookieStringList));
		if (userName != null && password != null) {
			String credentials = Credentials.basic(userName, password);
			if (authenticationMode == ERestClientAuthenticationMode.BASIC_FALLBACK) {
				builder.authenticator((route, response) -> {
					if (credentials.equals(response.request().header("Authorization"))) {
						return null;
					}
					return response.request().newBuilder().header("Authorization", credentials).build();
				});
			} else {
				builder.addInterceptor(
						chain -> chain.proceed(chain.request().newBuilder().header("Authorization", credentials).build()));
			}
		}
		for (Interceptor interceptor : interceptors) {
			builder.addInterceptor(interceptor);
		}
		return builder.build();
	}

	/** Sends fixed cookies to their hosts and keeps none the servers set. */
	private static class FixedCookieJar implements CookieJar {

		/** The cookies by host. */
		private final Map<String, List<Cookie>> cookiesByHost = new HashMap<>();

		private FixedCookieJar(String defaultHost, List<String> cookieStrings) {
			for (String cookieString : cookieStrings) {
				String host = defaultHost;
				String nameAndValue = cookieString;
				int separator = cookieString.indexOf('=');
				int hostSeparator = cookieString.indexOf(':');
				if (hostSeparator > 0 && (separator < 0 || hostSeparator < separator)) {
					host = cookieString.substring(0, hostSeparator);
					nameAndValue = cookieString.substring(hostSeparator + 1);
					separator = nameAndValue.indexOf('=');
				}
				if (separator <= 0) {
					continue;
				}
				Cookie cookie = new Cookie.Builder().domain(host).path("/")
						.name(nameAndValue.substring(0, separator).trim())
						.value(nameAndValue.substring(separator + 1).trim()).build();
				cookiesByHost.computeIfAbsent(host, key -> new ArrayList<>()).add(cookie);
			}
		}

		@Override
		public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
			// only the configured cookies are sent
		}

		@Override
		public List<Cookie> loadForRequest(HttpUrl url) {
			return cookiesByHost.getOrDefault(url.host(), new ArrayList<>());
		}
	}
}
