package com.melnevo.index.repository.artifactory;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.rest.HttpClientUtils;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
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
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.http.ConnectionClosedException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.date.DateUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Wraps the basic Artifactory REST API calls.
 */
public class SimpleArtifactoryClient {

	/**
	 * Used as both connect and socket timeout for every client built by createHttpClient; ten
	 * minutes allows for large archive downloads.
	 */
	private static final long TIMEOUT_MILLI_SECONDS = DateUtils.minutesToMilliseconds(10);

	/**
	 * Parses the "created" field of AQL results, which carries an offset, for example
	 * 2020-01-02T03:04:05.000+01:00.
	 */
	private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ISO_OFFSET_DATE_TIME;

	private static final String API_URL_SUFFIX = "api/search/aql";

	/**
	 * Folder queries list the repository root under this name; it is never reported as a branch.
	 */
	private static final String ROOT_FOLDER = ".";

	private final String username;

	private final String password;

	private final String baseUrl;

	/** Exception classes for which we will attempt a resend of the requests. */
	@SuppressWarnings("unchecked")
	private static final HashSet<Class<? extends IOException>> RETRY_EXCEPTION_TYPES = CollectionUtils
			.asHashSet(InterruptedIOException.class, UnknownHostException.class, ConnectException.class,
					SSLException.class, ConnectionClosedException.class);

	/** Number of repeated attempts for a request (if it fails). */
	private static final int RETRY_TIMES = 2;

	/** Creates a new client and ensures that URLs end with a '/'. */
	public SimpleArtifactoryClient(String baseUrl, String username, String password, String publicContextPath) {
		// The base URL is normalized once here, so buildUri can append suffixes without adding a
		// separator.
		this.baseUrl = correctBaseUrl(baseUrl, publicContextPath);
		this.username = username;
		this.password = password;
	}

	/** Ensure that the URL's path ends with a '/'. */
	private static String correctBaseUrl(String baseUrl, String publicContextPath) {
		baseUrl = StringUtils.ensureEndsWith(baseUrl, UniformPathUtils.SEPARATOR);
		baseUrl = StringUtils.ensureEndsWith(baseUrl,
				StringUtils.ensureEndsWith(publicContextPath, UniformPathUtils.SEPARATOR));
		return baseUrl;
	}

	/**
	 * Checks whether a repository exists.
	 * 
	 * @throws RepositoryException
	 *             if the request fails
	 * @throws ProjectConfigurationException
	 */
	public boolean repositoryExists(String repositoryName) throws RepositoryException, ProjectConfigurationException {
		try (CloseableHttpClient client = createHttpClient()) {
			URI uri = buildUri("api/repositories");
			// The response is not closed on its own; it is released when the client closes at the
			// end of the try block.
			CloseableHttpResponse response = HttpClientUtils.executeGet(client, uri, createContext());
			checkStatusCode(response, uri);

			RepositoryData[] datas = JsonUtils.deserializeFromJsonWithNullCheck(
					EntityUtils.toString(response.getEntity()), RepositoryData[].class);
			// A repository counts as existing only when its key matches exactly, including case.
			return Arrays.stream(datas).anyMatch(data -> repositoryName.equals(data.key));
		} catch (IOException | JsonSerializationException e) {
			throw new RepositoryException(e);
		}
	}

	/** Checks that the HTTP response code is in the 2XX range */
	private static void checkStatusCode(CloseableHttpResponse response, URI uri) throws RepositoryException {
		HttpClientUtils.checkStatusCode(response.getStatusLine(), "Artifactory", uri, RepositoryException::new);
	}

	/** Builds an {@link URI} with the base URL and adds the given suffix. */
	private URI buildUri(String suffix) throws ProjectConfigurationException {
		try {
			URIBuilder builder = new URIBuilder(baseUrl);
			builder.setPath(builder.getPath() + suffix);
			return builder.build();
		} catch (URISyntaxException e) {
			throw new ProjectConfigurationException("Provided URI is invalid:" + e.getMessage(), e);
		}
	}

	/** Creates an {@link HttpClientContext} for Artifactory HTTP calls. */
	private HttpClientContext createContext() throws RepositoryException {

		try {
			return HttpClientUtils.getContext(baseUrl, username, password, null);
		} catch (URISyntaxException e) {
			throw new RepositoryException(e);
		}
	}

	/**
	 * Executes given consumer for every entry in the archive at the given path in the given repository.
	 * 
	 * @param repository
	 *            the name of the repository
	 * @param path
	 *            the path to the archive inside the repository
	 * @throws RepositoryException
	 *             if accessing the repository fails
	 * @throws StorageException
	 *             if storing the data fails
	 * @throws ProjectConfigurationException
	 */
	public void forEachZipEntryInArchive(String repository, String path,
			CollectionUtils.BiConsumerWithTwoExceptions<ZipArchiveInputStream, ArchiveEntry, IOException, StorageException> consumer)
			throws RepositoryException, StorageException, ProjectConfigurationException {
		try (CloseableHttpClient client = createHttpClient()) {
			// The repository and path are joined raw; a leading '/' in path would give a double
			// separator in the URL.
			URI uri = buildUri(repository + "/" + path);
			CloseableHttpResponse response = HttpClientUtils.executeGet(client, uri, createContext());
			checkStatusCode(response, uri);
			// Entries are streamed straight from the HTTP body without buffering. The consumer
			// must read the current entry from zis before the loop moves on, because
			// getNextZipEntry skips whatever is left of it.
			try (ZipArchiveInputStream zis = new ZipArchiveInputStream(response.getEntity().getContent())) {
				ZipArchiveEntry zipEntry;
				while ((zipEntry = zis.getNextZipEntry()) != null) {
					consumer.accept(zis, zipEntry);
				}
			}
		} catch (IOException e) {
			throw new RepositoryException(e);
		}
	}

	/**
	 * Finds all items whose filename matches one of the given name patterns and whose path matches one of the given
	 * path patterns. Empty pattern lists are not used for filtering.
	 * 
	 * @param repository
	 *            the repository to search in
	 * @param nameSearchPatterns
	 *            list of patterns with wildcards (*,?), e.g. *example*
	 * @param pathSearchPatterns
	 *            list of patterns with wildcards (*,?), e.g. *example*
	 * @throws RepositoryException
	 *             if communication with the Artifactory server fails
	 * @throws ProjectConfigurationException
	 */
	public List<ItemData> findItems(String repository, List<String> nameSearchPatterns,
			List<String> pathSearchPatterns) throws RepositoryException, ProjectConfigurationException {

		try (CloseableHttpClient client = createHttpClient()) {

			// Every part is combined with $and, so the repository filter always applies. Name and
			// path filters apply only when their lists are non-empty.
			List<String> subQueryParts = new ArrayList<>();
			subQueryParts.add(formulateRepositoryQuery(repository));

			if (!nameSearchPatterns.isEmpty()) {
				subQueryParts.add(makeOrQuery(CollectionUtils.map(nameSearchPatterns,
						pattern -> "{\"name\":{\"$match\": \"" + pattern + "\"}}")));
			}

			if (!pathSearchPatterns.isEmpty()) {
				subQueryParts.add(makeOrQuery(CollectionUtils.map(pathSearchPatterns,
						pattern -> "{\"path\":{\"$match\": \"" + pattern + "\"}}")));
			}

			// "created" must be included, because ItemData.getCreationTimestamp parses it. Items
			// returned by fetchBranches leave it null.
			String aql = "items.find({\"$and\": [" + StringUtils.concat(subQueryParts, ",") + "]})"
					+ ".include(\"path\", \"name\", \"repo\", \"created\")";

			URI uri = buildUri(API_URL_SUFFIX);
			CloseableHttpResponse response = HttpClientUtils.executePost(client, uri, createContext(), aql);
			checkStatusCode(response, uri);

			ItemQueryResultData resultData = JsonUtils
					.deserializeFromJson(EntityUtils.toString(response.getEntity()), ItemQueryResultData.class);
			// Returns whatever the server listed under "results", in server order; this may be
			// null if the field is absent.
			return resultData.results;
		} catch (IOException | JsonSerializationException e) {
			throw new RepositoryException(e);
		}
	}

	/** Creates a new {@link CloseableHttpClient} with the default timeout and retry handling. */
	private static CloseableHttpClient createHttpClient() {
		// The handler retries only when the exception's exact class is in the set; subclasses are
		// not matched. Since executionCount starts at 1, a request is sent at most 3 times.
		return HttpClientUtils.createHttpClientBuilder(TIMEOUT_MILLI_SECONDS)
				.setRetryHandler((exception, executionCount, context) -> RETRY_EXCEPTION_TYPES
						.contains(exception.getClass()) && executionCount <= RETRY_TIMES)
				.build();
	}

	/**
	 * Retrieves all branch names (folders) that exist in the given repository. If a branch extraction format is
	 * given, only the first group of the matching paths is returned.
	 * 
	 * @throws RepositoryException
	 *             if communication with the Artifactory server fails
	 * @throws ProjectConfigurationException
	 */
	public Set<String> fetchBranches(String repository, String branchExtractionFormat)
			throws RepositoryException, ProjectConfigurationException {
		try (CloseableHttpClient client = createHttpClient()) {
			// The pattern is compiled before any network call, so an invalid format fails fast as a
			// ProjectConfigurationException. An empty format compiles but disables extraction in
			// filterAndSortBranches.
			Pattern branchExtractionPattern = Pattern.compile(branchExtractionFormat);
			String aql = formulateFetchBranchesQuery(repository);
			URI uri = buildUri(API_URL_SUFFIX);
			CloseableHttpResponse response = HttpClientUtils.executePost(client, uri, createContext(), aql);
			checkStatusCode(response, uri);

			ItemQueryResultData resultData = JsonUtils
					.deserializeFromJson(EntityUtils.toString(response.getEntity()), ItemQueryResultData.class);

			return filterAndSortBranches(branchExtractionFormat, branchExtractionPattern, resultData);

		} catch (PatternSyntaxException e) {
			throw new ProjectConfigurationException(
					"Branch extraction (option) pattern '" + branchExtractionFormat + "' is invalid. "
							+ e.getMessage(),
					e);
		} catch (IOException | JsonSerializationException e) {
			throw new RepositoryException(e);
		}
	}

	/**
	 * Filters branch names via branchExtractionPattern.
	 * 
	 * @param branchExtractionFormat
	 *            - empty string is used as a flag - don't apply the filtering
	 * @param branchExtractionPattern
	 * @param resultData
	 * @return sorted set of branches (natural ordering)
	 */
	private static Set<String> filterAndSortBranches(String branchExtractionFormat, Pattern branchExtractionPattern,
			ItemQueryResultData resultData) {
		List<ItemData> itemData = resultData.results;
		Set<String> uniqueBranches;
		// Without a format, only the folder's own name is used, so nested folders at any depth
		// show up as branches by their last segment.
		if (!branchExtractionFormat.isEmpty()) {
			// Extract the part of the path that matches the specified pattern and add it to the set of branches.
			uniqueBranches = new HashSet<>();
			itemData.forEach(itemDatum -> filterBranch(branchExtractionPattern, uniqueBranches, itemDatum));
		} else {
			// Both branches skip the root entry; without this, "." would be listed as a branch.
			uniqueBranches = itemData.stream().filter(itemDatum -> !itemDatum.name.equals(ROOT_FOLDER))
					.map(itemDatum -> itemDatum.name).collect(Collectors.toSet());
		}

		// TreeSet is used for elements to be returned in natural ordering.
		return new TreeSet<>(uniqueBranches);
	}

	/**
	 * Adds the first group of the pattern match on the item's full path to the branches, skipping the root folder.
	 */
	private static void filterBranch(Pattern pattern, Set<String> uniqueBranches, ItemData itemDatum) {
		if (itemDatum.name.equals(ROOT_FOLDER)) {
			return;
		}

		// Example: path "release" and name "1.0" give "release/1.0", which the pattern is tested
		// against.
		String fullPath = UniformPathUtils.concatenate(itemDatum.path, itemDatum.name);
		Matcher matcher = pattern.matcher(fullPath);
		// The whole path must match, not just a part of it. A pattern without groups matches but
		// contributes nothing. A null group 1 (an optional group that did not match) would be
		// added as null.
		if (matcher.matches() && matcher.groupCount() > 0) {
			uniqueBranches.add(matcher.group(1));
		}
	}

	/**
	 * Returns a query/filter string for the server call to fetch all branches. (repo is 'my-repository', type is
	 * 'folder').
	 */
	private static String formulateFetchBranchesQuery(String repository) {
		List<String> subQueryParts = new ArrayList<>();
		subQueryParts.add(formulateRepositoryQuery(repository));
		subQueryParts.add(formulateEqualQuery("type", "folder"));
		// Restricting the query to type "folder" keeps files out; only the path and name are
		// requested.
		return "items.find({\"$and\": [" + StringUtils.concat(subQueryParts, ", ") + "]})"
				+ ".include(\"path\", \"name\")";
	}

	private static String formulateRepositoryQuery(String value) {
		return formulateEqualQuery("repo", value);
	}

	private static String formulateEqualQuery(String field, String value) {
		// The value is inserted unescaped into a JSON string literal.
		return "{\"" + field + "\":{\"$eq\":\"" + value + "\"}}";
	}

	private static String makeOrQuery(List<String> subQueries) {
		// A single subquery is returned without an $or wrapper. An empty list would give "{"$or":
		// []}", which findItems never passes.
		if (subQueries.size() == 1) {
			return subQueries.get(0);
		}
		return "{\"$or\": [" + StringUtils.concat(subQueries, ",") + "]}";
	}

	public static class ItemData {

		private static final String PATH_PROPERTY = "path";

		private static final String NAME_PROPERTY = "name";

		private static final String CREATED_PROPERTY = "created";

		@JsonProperty(PATH_PROPERTY)
		public final String path;

		@JsonProperty(NAME_PROPERTY)
		public final String name;

		@JsonProperty(CREATED_PROPERTY)
		public final String created;

		@JsonCreator
		public ItemData(@JsonProperty(PATH_PROPERTY) String path, @JsonProperty(NAME_PROPERTY) String name,
				@JsonProperty(CREATED_PROPERTY) String created) {
			this.path = path;
			this.name = name;
			this.created = created;
		}

		/** Parses the created timestamp of the item */
		public long getCreationTimestamp() {
			// Throws a DateTimeParseException if created is null or not in ISO offset form, for
			// example on items from fetchBranches.
			return Instant.from(DATE_FORMATTER.parse(created)).toEpochMilli();
		}

		/** Returns the full upload path of the item */
		public String getFullPath() {
			// Joins with '/' unconditionally; for the root item (name ".") this gives "path/.".
			return path + "/" + name;
		}

		@Override
		public String toString() {
			return "ItemData{" + "path='" + path + '\'' + ", name='" + name + '\'' + ", created='" + created + '\''
					+ '}';
		}
	}

	/** Helper class for deserializing the JSON response of an AQL search call. */
	private static class ItemQueryResultData {
		private static final String RESULTS_PROPERTY = "results";

		@JsonProperty(RESULTS_PROPERTY)
		public final List<ItemData> results;

		@JsonCreator
		public ItemQueryResultData(@JsonProperty(RESULTS_PROPERTY) List<ItemData> results) {
			this.results = results;
		}
	}

	/** Helper class for deserializing the JSON response of a repositories call. */
	private static class RepositoryData {
		/**
		 * Only the key is mapped; other fields of the repositories response are assumed to be
		 * ignored by the deserializer.
		 */
		public String key;
	}
}
