package com.melnevo.index.repository.git.gitlab;

import com.melnevo.core.rest.HttpClientUtils;
import com.melnevo.core.rest.HttpPaginationUtils;
import com.melnevo.index.merge_request.MergeRequestUtils;
import com.melnevo.index.repository.git.gitlab.data.GitLabDiscussion;
import com.melnevo.index.repository.git.gitlab.data.GitLabHook;
import com.melnevo.index.repository.git.gitlab.data.GitLabMergeRequest;
import com.melnevo.index.repository.git.gitlab.data.GitLabNote;
import com.melnevo.index.repository.git.gitlab.data.GitLabProject;
import com.melnevo.index.repository.git.gitlab.data.GitLabProjectUser;
import com.melnevo.index.repository.git.gitlab.data.GitLabUser;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.StatusLine;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpRequestWrapper;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.net.UrlUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * A client for the GitLab API, built upon our own http client.
 */
public class GitLabClient {

	/** The Access level required to edit a project. */
	public static final int MAINTAINER_ACCESS_LEVEL = 40;
	private static final String API_ENDPOINT = "api/v4/";

	/** The base URL of the GitLab repository service. */
	private final String baseUrl;
	/** The personal access token for a GitLab user with access to the repository. */
	private final String accessToken;

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Constructor
	 *
	 * @param baseUrl     The base URL of the GitLab repository service.
	 * @param accessToken The personal access token for a GitLab user with access to the repository.
	 */
	public GitLabClient(String baseUrl, String accessToken) {
		this.baseUrl = StringUtils.ensureEndsWith(baseUrl, "/") + API_ENDPOINT;
		this.accessToken = accessToken;
	}

	/** Loads the given project. */
	public GitLabProject getProject(String repositoryName) throws ServiceCallException {
		HttpGet request = new HttpGet(baseUrl + "projects/" + encodeRepository(repositoryName));
		return executeAndParseRequest(request, GitLabProject.class);
	}

	/** Loads running hooks for the given project. */
	public List<GitLabHook> listProjectHooks(String repositoryName) throws ServiceCallException {
		HttpGet request = new HttpGet(baseUrl + "projects/" + encodeRepository(repositoryName) + "/hooks");
		// Arrays.asList gives a fixed-size list, so callers cannot add or remove hooks from the
		// result.
		return Arrays.asList(executeAndParseRequest(request, GitLabHook[].class));
	}

	/** Creates the given hook on the repository. */
	public void createProjectHook(String repositoryName, String targetUrl)
			throws ServiceCallException, UnsupportedEncodingException {

		HttpPost request = new HttpPost(baseUrl + "projects/" + encodeRepository(repositoryName) + "/hooks");
		createOrUpdateProjectHook(request, targetUrl);
	}

	/** Updates an existing hook on the repository. */
	public void updateProjectHook(int hookId, String repositoryName, String targetUrl)
			throws ServiceCallException, UnsupportedEncodingException {

		HttpPut request = new HttpPut(
				baseUrl + "projects/" + encodeRepository(repositoryName) + "/hooks/" + hookId);
		createOrUpdateProjectHook(request, targetUrl);
	}

	private void createOrUpdateProjectHook(HttpEntityEnclosingRequestBase putOrPostRequest, String targetUrl)
			throws ServiceCallException, UnsupportedEncodingException {

		// The same hook payload is used for both create (POST) and update (PUT), so updating
		// overwrites the flags with these fixed values.
		GitLabHook hook = new GitLabHook(targetUrl, true, true, false);
		putOrPostRequest.setHeader("Content-Type", ContentType.APPLICATION_JSON.toString());
		putOrPostRequest.setEntity(new StringEntity(JsonUtils.serializeToJSON(hook)));

		MergeRequestUtils.performServiceCallWithLogging("create/update project hook",
				putOrPostRequest.getURI().toString(), targetUrl,
				() -> executeAndParseRequest(putOrPostRequest, GitLabHook.class));
	}

	/** Returns the {@link GitLabMergeRequest} belonging to the given repository and internal id. */
	public GitLabMergeRequest getMergeRequest(String repositoryName, long mergeRequestId) throws ServiceCallException {
		HttpGet request = new HttpGet(
				baseUrl + "projects/" + encodeRepository(repositoryName) + "/merge_requests/" + mergeRequestId);
		return executeAndParseRequest(request, GitLabMergeRequest.class);
	}

	/** Set description of a Merge Requests. */
	public void updateMergeRequestDescription(String repositoryName, long mergeRequestId, String newDescription)
			throws ServiceCallException {
		String mergeRequestUri = baseUrl + "projects/" + encodeRepository(repositoryName) + "/merge_requests/"
				+ mergeRequestId;
		HttpPut request = new HttpPut(mergeRequestUri);
		List<NameValuePair> parameters = new ArrayList<>();
		parameters.add(new BasicNameValuePair("description", newDescription));
		MergeRequestUtils.performServiceCallWithLogging("update description", mergeRequestUri, mergeRequestId,
				() -> executeAndParseRequestWithParameters(request, parameters, GitLabMergeRequest.class));
	}

	/** Obtains the array class associated with the given class, for use in parsing. */
	@SuppressWarnings("unchecked")
	private static <T> Class<? extends T[]> getArrayClass(Class<T> clazz) {
		// A zero-length array is created only to get its runtime class, because a generic T[]
		// class cannot be written directly.
		return (Class<? extends T[]>) Array.newInstance(clazz, 0).getClass();
	}

	/** Performs a get request with pagination support. The url must contain at least one query parameter. */
	private <T> List<T> getWithPagination(String url, Class<T> expectedClass) throws ServiceCallException {
		// Appending "per_page=100" assumes the url already ends with "?" or "&", for example
		// "...?state=opened&scope=all&".
		String[] urlArray = {url + "per_page=100"};

		List<T> result = new ArrayList<>();
		// The one-element array lets the lambda below overwrite the next-page link, since a lambda
		// cannot assign a local variable. The loop ends once extractNextLink returns null.
		while (urlArray[0] != null) {
			// The next link is taken from the response before the body is parsed. Each page's
			// items are appended in page order.
			T[] values = executeAndParseRequest(
					new HttpGet(urlArray[0]), getArrayClass(expectedClass),
					response -> urlArray[0] = HttpPaginationUtils.extractNextLink(response));
			result.addAll(Arrays.asList(values));
		}
		return result;
	}

	/** Lists the open merge requests of the given repository. */
	public List<GitLabMergeRequest> listOpenMergeRequests(String repositoryName) throws ServiceCallException {
		String url = baseUrl + "projects/" + encodeRepository(repositoryName)
				+ "/merge_requests?state=opened&scope=all&";
		return getWithPagination(url, GitLabMergeRequest.class);
	}

	/** Returns the given merge request including its changes. */
	public GitLabMergeRequest getMergeRequestWithChanges(String repositoryName, long mergeRequestId)
			throws ServiceCallException {
		HttpGet request = new HttpGet(String.format(
				"%sprojects/%s/merge_requests/%d/changes", baseUrl,
				encodeRepository(repositoryName), mergeRequestId
		));
		return executeAndParseRequest(request, GitLabMergeRequest.class);
	}

	/**
	 * Returns open or resolved discussions for the given Merge Request.
	 */
	public List<GitLabDiscussion> listOpenOrResolvedMergeRequestDiscussions(String repositoryName, long mergeRequestId)
			throws ServiceCallException {
		String url = String.format(
				"%sprojects/%s/merge_requests/%s/discussions?", baseUrl,
				encodeRepository(repositoryName), mergeRequestId);
		return getWithPagination(url, GitLabDiscussion.class);
	}

	/**
	 * Creates a discussion for the given Merge Request.
	 */
	public GitLabDiscussion createMergeRequestDiscussion(String repositoryName, long mergeRequestId, GitLabNote note)
			throws ServiceCallException, UnsupportedEncodingException {

		HttpPost request = new HttpPost(String.format(
				"%sprojects/%s/merge_requests/%s/discussions", baseUrl,
				encodeRepository(repositoryName), mergeRequestId));

		request.setHeader("Content-Type", ContentType.APPLICATION_JSON.toString());
		request.setEntity(new StringEntity(JsonUtils.serializeToJSON(note), "UTF-8"));

		return MergeRequestUtils.performServiceCallWithLogging("create discussion", request.getURI().toString(),
				mergeRequestId, () -> executeAndParseRequest(request, GitLabDiscussion.class));
	}

	/**
	 * Resolves or unresolves a merge discussion.
	 */
	public void resolveMergeRequestDiscussion(String repositoryName, long mergeRequestId, String discussionId,
											  boolean resolved) throws ServiceCallException {
		HttpPut request = new HttpPut(
				String.format("%sprojects/%s/merge_requests/%s/discussions/%s?resolved=%s", baseUrl,
						encodeRepository(repositoryName), mergeRequestId, discussionId, resolved));

		String reason = "resolve discussion";
		// The reason only changes the logged text. The request itself carries the resolved flag in
		// its query string.
		if (!resolved) {
			reason = "unresolve discussion";
		}

		MergeRequestUtils.performServiceCallWithLogging(reason, request.getURI().toString(), mergeRequestId,
				() -> executeRequest(request));
	}

	/**
	 * Updates an existing Merge Request discussion
	 */
	public void updateMergeRequestDiscussion(String repositoryName, long mergeRequestId, String discussionId, int noteId,
											 String newBody) throws ServiceCallException {
		HttpPut request = new HttpPut(
				String.format(
						"%sprojects/%s/merge_requests/%s/discussions/%s/notes/%s",
						baseUrl, encodeRepository(repositoryName), mergeRequestId, discussionId, noteId
				));
		// The new body is sent as a form-encoded entity rather than as JSON.
		List<NameValuePair> parameters = new ArrayList<>();
		parameters.add(new BasicNameValuePair("body", newBody));

		MergeRequestUtils.performServiceCallWithLogging(
				"update discussion", request.getURI().toString(),
				mergeRequestId, () -> executeRequestWithParameters(request, parameters)
		);
	}

	/**
	 * Adds a reply to an existing Merge Request discussion.
	 */
	public void replyToMergeRequestDiscussion(String repositoryName, long mergeRequestId, String discussionId,
											  String body) throws ServiceCallException {
		HttpPost request = new HttpPost(
				String.format("%sprojects/%s/merge_requests/%s/discussions/%s/notes", baseUrl,
						encodeRepository(repositoryName), mergeRequestId, discussionId));
		List<NameValuePair> parameters = new ArrayList<>();
		parameters.add(new BasicNameValuePair("body", body));

		MergeRequestUtils.performServiceCallWithLogging(
				"reply to discussion", request.getURI().toString(),
				mergeRequestId, () -> executeRequestWithParameters(request, parameters)
		);
	}

	/**
	 * Deletes a note of the given Merge Request.
	 */
	public void deleteMergeRequestNote(String repositoryName, long mergeRequestId, int noteId)
			throws ServiceCallException {
		HttpDelete request = new HttpDelete(
				String.format("%sprojects/%s/merge_requests/%s/notes/%s", baseUrl, encodeRepository(repositoryName),
						mergeRequestId, noteId));

		HttpResponse response = MergeRequestUtils.performServiceCallWithLogging(
				"delete merge request note", request.getURI().toString(), mergeRequestId,
				() -> executeRequest(request)
		);

		StatusLine statusLine = response.getStatusLine();
		int statusCode = statusLine.getStatusCode();
		// A status of 400 or above is only logged here, not thrown. However,
		// executeRequestAndCheckStatus already throws for any code other than 204 on DELETE.
		if (statusCode >= 400) {
			LOGGER.error("Failed to delete Merge Request comment " + noteId + " for Merge Request " + mergeRequestId
					+ " (" + statusCode + " - " + statusLine.getReasonPhrase() + ")");
		}
	}

	/**
	 * @return the access level for the interface user (including permissions granted via inherited group membership).
	 */
	public int getProjectAccessLevel(String repositoryName) throws ServiceCallException {
		HttpGet request = new HttpGet(
				String.format("%sprojects/%s/members/all/%d", baseUrl, encodeRepository(repositoryName),
						getCurrentUserId()));
		return executeAndParseRequest(request, GitLabProjectUser.class).getAccessLevel();
	}

	/**
	 * @return the id of the interface user.
	 */
	public int getCurrentUserId() throws ServiceCallException {
		HttpGet request = new HttpGet(String.format("%suser", baseUrl));
		return executeAndParseRequest(request, GitLabUser.class).getId();
	}

	/** Encodes the repository name as is required for the GitLab API. */
	private static String encodeRepository(String repositoryName) {
		// The whole path is URL-encoded as a single segment, so "group/project" becomes
		// "group%2Fproject".
		return UrlUtils.encodeToUtf8(repositoryName);
	}

	/** Adds the given request parameters, executes the request and parses the JSON response as the expected type. */
	private <T> T executeAndParseRequestWithParameters(HttpEntityEnclosingRequestBase request,
													   List<NameValuePair> parameters, Class<T> expectedType) throws ServiceCallException {
		addRequestParameters(request, parameters);
		return executeAndParseRequest(request, expectedType);
	}

	/** Executes the request and parses the JSON response as the expected type. */
	private <T> T executeAndParseRequest(HttpRequestBase request, Class<T> expectedType) throws ServiceCallException {
		return executeAndParseRequest(request, expectedType, null);
	}

	/** Adds the given request parameters and executes the request. */
	private HttpResponse executeRequestWithParameters(HttpEntityEnclosingRequestBase request,
													  List<NameValuePair> parameters) throws ServiceCallException {
		addRequestParameters(request, parameters);
		return executeRequest(request);
	}

	/** Sets request parameters. */
	private static void addRequestParameters(HttpEntityEnclosingRequestBase request, List<NameValuePair> parameters)
			throws ServiceCallException {
		try {
			request.setEntity(new UrlEncodedFormEntity(parameters, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new ServiceCallException("Encoding failed: " + e.getMessage(), e);
		}
	}

	/** Executes the request. */
	private HttpResponse executeRequest(HttpRequestBase request) throws ServiceCallException {
		// The token header is set on every request, right before execution.
		request.setHeader("Private-Token", accessToken);
		// A new HTTP client is built and closed for each request. The response is returned after
		// the try block has closed that client.
		try (CloseableHttpClient client = HttpClientUtils.createHttpClientBuilder()
				.addInterceptorFirst(new UriPreservingInterceptor(request.getURI())).build()) {
			return executeRequestAndCheckStatus(request, client);
		} catch (IOException e) {
			throw new ServiceCallException("Http request " + request.getRequestLine() + " failed: " + e.getMessage(),
					e);
		} catch (ParseException e) {
			throw new ServiceCallException(
					"Parsing HTTP response from " + request.getRequestLine() + " failed: " + e.getMessage(), e);
		}
	}

	/** Executes the HTTP request with the given client and checks the HTTP status of the response. */
	private static HttpResponse executeRequestAndCheckStatus(HttpRequestBase request, CloseableHttpClient client)
			throws IOException, ServiceCallException {
		HttpResponse response = client.execute(request);
		// Only one success code is accepted for each method: 201 for POST, 204 for DELETE, and 200
		// for everything else, including PUT.
		int expectedCode = 200;
		if (request.getMethod().equals("POST")) {
			expectedCode = 201;
		} else if (request.getMethod().equals("DELETE")) {
			expectedCode = 204;
		}

		if (response.getStatusLine().getStatusCode() != expectedCode) {
			// The error body is read into the exception message, which can help diagnose the
			// failure.
			String responseString = EntityUtils.toString(response.getEntity());
			throw new ServiceCallException(request.getURI(), response.getStatusLine().getReasonPhrase(),
					response.getStatusLine().getStatusCode(), responseString);
		}
		return response;
	}

	/**
	 * Executes the request processing the response with the given response processor and parses the JSON response as
	 * the expected type.
	 */
	private <T> T executeAndParseRequest(HttpRequestBase request, Class<T> expectedType,
										 CollectionUtils.ConsumerWithException<HttpResponse, ServiceCallException> responseProcessor)
			throws ServiceCallException {
		request.setHeader("Private-Token", accessToken);
		try (CloseableHttpClient client = HttpClientUtils.createHttpClientBuilder()
				.addInterceptorFirst(new UriPreservingInterceptor(request.getURI())).build()) {
			HttpResponse response = executeRequestAndCheckStatus(request, client);
			// The processor runs before the body is parsed. getWithPagination relies on this order
			// to capture the Link header of each page.
			if (responseProcessor != null) {
				responseProcessor.accept(response);
			}
			// The body is parsed while the client is still open. An IOException here is wrapped
			// like one from the request itself.
			return JsonUtils.deserializeFromJson(EntityUtils.toString(response.getEntity()), expectedType);
		} catch (IOException e) {
			throw new ServiceCallException("Http request " + request.getRequestLine() + " failed: " + e.getMessage(),
					e);
		} catch (ParseException e) {
			throw new ServiceCallException(
					"Parsing HTTP response from " + request.getRequestLine() + " failed: " + e.getMessage(), e);
		} catch (SolmeRioException e) {
			throw new ServiceCallException(
					"JSON deserialization of response from " + request.getRequestLine() + " failed: " + e.getMessage(),
					e);
		}
	}

	/**
	 * Ensures that the encoded URI with which we create a request is sent to the server without being decoded again.
	 */
	private final class UriPreservingInterceptor implements HttpRequestInterceptor {
		private final URI originalUri;

		private UriPreservingInterceptor(URI originalUri) {
			this.originalUri = originalUri;
		}

		@Override
		public void process(HttpRequest request, HttpContext context) {
			// The Apache client wraps requests in an HttpRequestWrapper before calling
			// interceptors. Anything else is treated as an assertion failure rather than silently
			// skipped.
			if (!(request instanceof HttpRequestWrapper)) {
				throw new AssertionError(
						"Expected request to be HttpRequestWrapper, but was " + request.getClass());
			}

			HttpRequestWrapper wrapper = (HttpRequestWrapper) request;
			// Replacing the wrapper's URI with the URI the request was built with keeps the client
			// from re-normalizing the encoded path.
			wrapper.setURI(originalUri);
		}
	}
}
