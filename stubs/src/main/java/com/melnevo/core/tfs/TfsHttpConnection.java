// Stand-in for the host engine's com.melnevo.core.tfs.TfsHttpConnection (not part of this program): only the members this program calls.
package com.melnevo.core.tfs;

import java.io.IOException;
import java.net.SocketTimeoutException;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import okhttp3.Credentials;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;

import org.solmerio.lib.commons.string.StringUtils;

import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;

/**
 * A connection to the REST API of an Azure DevOps server (or collection/project URL): creates the REST clients of the
 * API areas, which authenticate with the user name and password (personal access token) and retry timed-out calls as
 * the retry policy says.
 */
public class TfsHttpConnection {

	/** The URL of the server the clients call. */
	private final String serverAddress;

	/** Creates the REST clients. */
	private final Retrofit retrofit;

	/** Constructor. */
	public TfsHttpConnection(String serverAddress, String username, String password, TimeoutRetryPolicy retryPolicy) {
		this.serverAddress = serverAddress;
		String credentials = Credentials.basic(username == null ? "" : username, password == null ? "" : password);
		OkHttpClient client = new OkHttpClient.Builder().readTimeout(retryPolicy.getTimeout())
				.addInterceptor(chain -> chain
						.proceed(chain.request().newBuilder().header("Authorization", credentials).build()))
				.addInterceptor(chain -> proceedWithRetries(chain, retryPolicy.getRetries())).build();
		ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
				.setSerializationInclusion(JsonInclude.Include.NON_NULL);
		retrofit = new Retrofit.Builder().baseUrl(StringUtils.ensureEndsWith(serverAddress, "/")).client(client)
				.addConverterFactory(JacksonConverterFactory.create(mapper)).build();
	}

	/** Sends the request again when it timed out, at most the given number of times. */
	private static Response proceedWithRetries(Interceptor.Chain chain, int retries) throws IOException {
		for (int attempt = 0;; attempt++) {
			try {
				return chain.proceed(chain.request());
			} catch (SocketTimeoutException e) {
				if (attempt >= retries) {
					throw e;
				}
			}
		}
	}

	/** Returns the URL of the server the clients call. */
	public String getServerAddress() {
		return serverAddress;
	}

	/** Creates the client for Git pull requests. */
	public IPullRequestRestClient createPullRequestRestClient() {
		return retrofit.create(IPullRequestRestClient.class);
	}

	/** Creates the client for Git repositories. */
	public IRepositoryRestClient createRepositoryRestClient() {
		return retrofit.create(IRepositoryRestClient.class);
	}

	/** Creates the client for service hook subscriptions. */
	public ISubscriptionRestClient createSubscriptionRestClient() {
		return retrofit.create(ISubscriptionRestClient.class);
	}

	/** Creates the client for work items. */
	public IWorkItemRestClient createWorkItemRestClient() {
		return retrofit.create(IWorkItemRestClient.class);
	}
}
