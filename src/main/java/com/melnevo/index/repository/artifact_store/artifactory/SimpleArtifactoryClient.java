/*
 * Talks to an Artifactory server over HTTP: it checks that a repository exists, posts AQL queries
 * built as JSON text to list matching items or folders, and streams archive downloads to a
 * consumer. Each public operation opens and closes its own retrying HTTP client, resolves a URI
 * against the corrected base URL, authenticates with a context built from the stored credentials,
 * checks the status code, and wraps I/O and JSON failures in RepositoryException. Branches come
 * from folder items, either through the first group of the repository's extraction pattern or,
 * when that pattern is empty, from the folder names, and are returned sorted.
 */
package com.melnevo.index.repository.artifact_store.artifactory;

import com.google.common.annotations.VisibleForTesting;
import com.melnevo.core.rest.HttpClientUtils;
import com.melnevo.index.repository.artifact_store.SimpleArtifactStoreClientBase;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Collectors;

import javax.net.ssl.SSLException;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.http.ConnectionClosedException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.core.step.IProfilingMonitor;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** Simple client for accessing a Artifactory repository. */
public class SimpleArtifactoryClient extends SimpleArtifactStoreClientBase<ArtifactoryRepositoryInfo> {

	/** REST API URL suffix for querying the database. */
	private static final String API_URL_SUFFIX = "api/search/aql";

	/**
	 * Folder items with this name are never reported as branches.
	 */
	private static final String ROOT_FOLDER = ".";

	/**
	 * The retry handler looks up the exception's exact class, so a subclass of one of these types
	 * is not retried.
	 */
	private static final HashSet<Class<? extends IOException>> RETRY_EXCEPTION_TYPES =
			CollectionUtils.asHashSet(InterruptedIOException.class,
					UnknownHostException.class,
					ConnectException.class,
					SSLException.class,
					ConnectionClosedException.class);

	/**
	 * The number of retries to make
	 */
	private static final int RETRY_TIMES = 2;

	/**
	 * Creates a new client with the given base URL and credentials. The base URL
	 * is made to end with {@code /}, followed by the public context path.
	 */
	public SimpleArtifactoryClient(String baseUrl, String username, String password, String publicContextPath) {
		// The base URL is corrected before the base class stores it, so every later relative URI
		// includes the context path.
		super(correctBaseUrl(baseUrl, publicContextPath), username, password);
	}

	private static String correctBaseUrl(String baseUrl, String publicContextPath) {
		baseUrl = StringUtils.ensureEndsWith(baseUrl, UniformPathUtils.SEPARATOR);
		baseUrl = StringUtils.ensureEndsWith(baseUrl, StringUtils.ensureEndsWith(publicContextPath, UniformPathUtils.SEPARATOR));
		return baseUrl;
	}

	/** Checks whether the given repository exists on the artifactory server. */
	public boolean repositoryExists(String repositoryName) throws RepositoryException, ProjectConfigurationException {
		try (CloseableHttpClient client = createHttpClient()) {
			URI uri = buildUri("api/repositories");
			CloseableHttpResponse response = HttpClientUtils.executeGet(client, uri, createContext());
			checkStatusCode(response, uri);
			// The response is a JSON array of repository entries, of which only the key is
			// compared.
			RepositoryData[] datas = JsonUtils
					.deserializeFromJsonWithNullCheck(EntityUtils.toString(response.getEntity()),
							RepositoryData[].class);
			// Requires an exact, case-sensitive match between the given name and an entry's key.
			return Arrays.stream(datas).anyMatch(data -> repositoryName.equals(data.key));
		} catch (IOException | JsonSerializationException e) {
			throw new RepositoryException(e);
		}
	}

	private static void checkStatusCode(CloseableHttpResponse response, URI uri) throws RepositoryException {
		HttpClientUtils.checkStatusCode(response.getStatusLine(), "Artifactory", uri, RepositoryException::new);
	}

	/**
	 * Checks the status code of the response and adds the AQL query to the error
	 * message on failure.
	 */
	@VisibleForTesting
	static void checkStatusCode(CloseableHttpResponse response, URI uri, String aql) throws RepositoryException {
		// Puts the failing query into the exception message, so that a rejected AQL request can be
		// diagnosed from the error alone.
		HttpClientUtils.checkStatusCode(response.getStatusLine(), "Artifactory", uri,
				message -> new RepositoryException(message + ". AQL: " + aql));
	}

	/**
	 * Creates a context for authenticating the HTTP client with the provided username
	 * and password.
	 */
	private HttpClientContext createContext() throws RepositoryException {
		try {
			// A malformed base URL surfaces here as a RepositoryException rather than as a
			// configuration error.
			return HttpClientUtils.getContext(getBaseUrl(), getUsername(), getPassword(), null);
		} catch (URISyntaxException e) {
			throw new RepositoryException(e);
		}
	}

	@Override
	public void forEachEntryInArchive(String repository, String path,
									  CollectionUtils.BiConsumerWithTwoExceptions<ArchiveInputStream, ArchiveEntry,
											  IOException, StorageException> consumer) throws
			RepositoryException, StorageException, ProjectConfigurationException {
		try (CloseableHttpClient client = createHttpClient()) {
			// The download path is the repository name and the item path, relative to the
			// corrected base URL.
			URI uri = buildUri(repository + "/" + path);
			CloseableHttpResponse response = HttpClientUtils.executeGet(client, uri, createContext());
			checkStatusCode(response, uri);
			// The body is consumed inside the try block because leaving it closes the client, and
			// with it the stream being read.
			forEachEntryInArchiveStream(path, response.getEntity().getContent(), consumer);
		} catch (IOException e) {
			throw new RepositoryException(e);
		}
	}

	/**
	 * Searches the given Artifactory storage for all files whose names match one of
	 * the given name patterns and whose path matches one of the given path
	 * patterns.
	 */
	@Override
	public List<ItemData> findItems(ArtifactoryRepositoryInfo repository, IProfilingMonitor monitor) throws
			RepositoryException, ProjectConfigurationException {
		// Both getters have already dropped empty patterns, so an empty list means no constraint
		// on that field.
		List<String> nameSearchPatterns = repository.getNameSearchPatterns();
		List<String> pathSearchPatterns = repository.getPathSearchPatterns();
		try (CloseableHttpClient client = createHttpClient()) {
			List<String> subQueryParts = new ArrayList<>();

			// The repository constraint is always the first clause of the $and, so the search
			// never leaves the configured repository.
			subQueryParts.add(formulateRepositoryQuery(repository.getRepositoryOrBucketName()));

			if (!nameSearchPatterns.isEmpty()) {
				// Patterns are spliced in verbatim, so each must already be valid inside a JSON
				// string; several name patterns are OR-ed, one is used directly.
				subQueryParts.add(
						makeOrQuery(CollectionUtils.map(nameSearchPatterns,
								pattern -> "{\"name\":{\"$match\": \"" + pattern + "\"}}")));
			}

			if (!pathSearchPatterns.isEmpty()) {
				subQueryParts.add(
						makeOrQuery(CollectionUtils.map(pathSearchPatterns,
								pattern -> "{\"path\":{\"$match\": \"" + pattern + "\"}}")));
			}

			// With repository "libs", name pattern "*.zip" and no path pattern, this yields
			// items.find({"$and": [{"repo":{"$eq":"libs"}},{"name":{"$match":
			// "*.zip"}}]}).include("path", "name", "repo", "created").
			String aql = "items.find({\"$and\": [" + StringUtils.concat(subQueryParts, ",") + "]})" +
					".include(\"path\", \"name\", \"repo\", \"created\")";

			URI uri = buildUri(API_URL_SUFFIX);
			CloseableHttpResponse response = HttpClientUtils.executePost(client, uri, createContext(), aql);
			checkStatusCode(response, uri, aql);

			// Only the JSON parsing is profiled, not the request itself.
			monitor.startProfiling("deserializing JSON");
			ItemQueryResultData resultData = JsonUtils
					.deserializeFromJson(EntityUtils.toString(response.getEntity()), ItemQueryResultData.class);
			monitor.stopProfiling("deserializing JSON");

			return filterDuplicateItems(resultData.results);
		} catch (IOException | JsonSerializationException e) {
			throw new RepositoryException(e);
		}
	}

	/**
	 * This method creates a HTTP client configured with retries and timeouts.
	 */
	private static CloseableHttpClient createHttpClient() {
		// The handler is asked after each failed attempt; with executionCount counting attempts
		// from one, a listed exception allows retries after the first and second attempts, giving
		// at most three attempts.
		return HttpClientUtils.createHttpClientBuilder(TIMEOUT_MILLI_SECONDS)
				.setRetryHandler((exception, executionCount, context) -> RETRY_EXCEPTION_TYPES.contains(exception.getClass())
						&& executionCount <= RETRY_TIMES)
				.build();

	}

	/**
	 * Fetches all available branches (sorted in ascending order) from the artifactory repository.
	 */
	@Override
	public Set<String> fetchBranches(ArtifactoryRepositoryInfo repositoryInfo) throws RepositoryException,
			ProjectConfigurationException {
		// An empty pattern selects the folder-name mode in filterAndSortBranches.
		String branchExtractionFormat = repositoryInfo.getBranchExtractionPattern();

		try (CloseableHttpClient client = createHttpClient()) {
			// Compiling inside the try lets an invalid pattern be reported as a
			// ProjectConfigurationException naming the option's value.
			Pattern branchExtractionPattern = Pattern.compile(branchExtractionFormat);
			// The query asks for every folder item of the repository, not only top-level ones.
			String aql = formulateFetchBranchesQuery(repositoryInfo.getRepositoryOrBucketName());
			URI uri = buildUri(API_URL_SUFFIX);
			CloseableHttpResponse response = HttpClientUtils.executePost(client, uri, createContext(), aql);
			checkStatusCode(response, uri, aql);
			ItemQueryResultData resultData = JsonUtils
					.deserializeFromJson(EntityUtils.toString(response.getEntity()), ItemQueryResultData.class);
			return filterAndSortBranches(branchExtractionFormat, branchExtractionPattern, resultData);
		} catch (PatternSyntaxException e) {
			throw new ProjectConfigurationException(
					"Branch extraction (option) pattern '" + branchExtractionFormat + "' is invalid. " +
							e.getMessage(), e);
		} catch (IOException | JsonSerializationException e) {
			throw new RepositoryException(e);
		}
	}

	private static Set<String> filterAndSortBranches(String branchExtractionFormat, Pattern branchExtractionPattern,
													 ItemQueryResultData resultData) {
		List<ItemData> itemData = resultData.results;
		Set<String> uniqueBranches;
		// With a pattern, each folder's full path is matched; without one, the folder name itself
		// is the branch.
		if (!branchExtractionFormat.isEmpty()) {
			uniqueBranches = new HashSet<>();
			itemData.forEach(itemDatum -> filterBranch(branchExtractionPattern, uniqueBranches, itemDatum));

		} else {
			uniqueBranches = itemData.stream()
					.filter(itemDatum -> !itemDatum.name.equals(ROOT_FOLDER))
					.map(itemDatum -> itemDatum.name)
					.collect(Collectors.toSet());
		}
		// Copying into a TreeSet removes nothing further but yields the ascending natural string
		// order the callers receive.
		return new TreeSet<>(uniqueBranches);
	}

	private static void filterBranch(Pattern pattern, Set<String> uniqueBranches, ItemData itemDatum) {
		// skip the root folder "."
		if (itemDatum.name.equals(ROOT_FOLDER)) {
			return;
		}
		// The whole joined path must match; for example path "builds" and name "main" against
		// "builds/([^/]+)" yields the branch "main".
		String fullPath = UniformPathUtils.concatenate(itemDatum.path, itemDatum.name);
		Matcher matcher = pattern.matcher(fullPath);
		// A pattern without any capturing group adds nothing, so such a pattern produces an empty
		// branch set.
		if (matcher.matches() && matcher.groupCount() > 0) {
			uniqueBranches.add(matcher.group(1));
		}
	}

	/**
	 * Restricting the query to type "folder" means branches are only ever derived from folders.
	 */
	private static String formulateFetchBranchesQuery(String repository) {
		List<String> subQueryParts = new ArrayList<>();
		subQueryParts.add(formulateRepositoryQuery(repository));
		subQueryParts.add(formulateEqualQuery("type", "folder"));
		return "items.find({\"$and\": [" + StringUtils.concat(subQueryParts, ", ") + "]})" +
				".include(\"path\", \"name\", \"repo\")";
	}

	private static String formulateRepositoryQuery(String value) {
		return formulateEqualQuery("repo", value);
	}

	private static String formulateEqualQuery(String field, String value) {
		// The value is inserted without escaping, so a repository name containing a quote changes
		// the query text.
		return "{\"" + field + "\":{\"$eq\":\"" + value + "\"}}";
	}

	/**
	 * Callers only pass non-empty lists; a list of two gives {"$or": [a,b]}.
	 */
	private static String makeOrQuery(List<String> subQueries) {
		// a single sub-query is used directly, without an $or wrapper
		if (subQueries.size() == 1) {
			return subQueries.get(0);
		}
		return "{\"$or\": [" + StringUtils.concat(subQueries, ",") + "]}";
	}
}
