/*
 * Talks to S3 or an S3-compatible endpoint through the AWS SDK, building a fresh AmazonS3 client
 * on each use from the base URL, a region guessed from that URL, and either static or
 * process-based credentials. Listing goes through getAvailableObjectSummaries, which pages through
 * every configured key prefix. findItems turns the listed objects into items filtered by name
 * patterns, and fetchBranches extracts branch names from the same listing with a regex.
 * forEachEntryInArchive downloads one object and hands its entries to the base class's archive
 * stream walker.
 */
package com.melnevo.index.repository.artifact_store.s3;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.auth.ProcessCredentialsProvider;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.ListObjectsV2Request;
import com.amazonaws.services.s3.model.ListObjectsV2Result;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.melnevo.index.repository.artifact_store.SimpleArtifactStoreClientBase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.solmerio.engine.core.configuration.ConfigurationException;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.core.step.IProfilingMonitor;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.filesystem.AntPatternUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Simple S3 client.
 */
public class SimpleS3Client extends SimpleArtifactStoreClientBase<S3RepositoryInfo> {

	/**
	 * Name of the Java system property with a command that the AWS SDK is to use as a credentials source
	 */
	/* package */ static final String CREDENTIALS_PROCESS_COMMAND_PROPERTY_NAME = "com.melnevo.s3.credentials-process-command";

	/** Optional command to get credentials from */
	private final String credentialsProcess = System.getProperty(CREDENTIALS_PROCESS_COMMAND_PROPERTY_NAME, null);

	public SimpleS3Client(String baseUrl, String username, String password) {
		super(baseUrl, username, password);
	}

	/* package */ AmazonS3 createAmazonS3Client() {
		// Path-style access puts the bucket in the URL path rather than the host name. Each call
		// builds a new client, so code that issues several requests keeps one instance.
		return AmazonS3Client.builder().withCredentials(createCredentialsProvider())
				.withPathStyleAccessEnabled(true)
				.withEndpointConfiguration(
						new AwsClientBuilder.EndpointConfiguration(getBaseUrl(), extractRegionFromUrl().getName()))
				.build();
	}

	private AWSCredentialsProvider createCredentialsProvider() {
		// When the system property is set, it wins over the configured username and password,
		// which are then ignored.
		if (credentialsProcess != null) {
			// Credentials are obtained by running the configured command
			return ProcessCredentialsProvider.builder().withCommand(credentialsProcess).build();
		} else {
			return new AWSStaticCredentialsProvider(new BasicAWSCredentials(getUsername(), getPassword()));
		}
	}

	/** {@inheritDoc} */
	@Override
	public void forEachEntryInArchive(String bucketName, String fullPath,
									  CollectionUtils.BiConsumerWithTwoExceptions<ArchiveInputStream, ArchiveEntry, IOException, StorageException> consumer)
			throws RepositoryException, StorageException {
		try {
			// Paths handed in carry the bucket as their first segment, as findItems builds them,
			// so dropping it leaves the object key; for example, "b/x/a.zip" gives key "x/a.zip".
			String key = UniformPathUtils.removeFirstSegments(fullPath, 1);
			// IOExceptions from fetching or reading the object are wrapped as RepositoryException,
			// and anything else propagates unchanged.
			forEachEntryInArchiveStream(key, createAmazonS3Client().getObject(bucketName, key).getObjectContent(),
					consumer);
		} catch (IOException e) {
			throw new RepositoryException(e);
		}

	}

	/** {@inheritDoc} */
	@Override
	public List<ItemData> findItems(S3RepositoryInfo info, IProfilingMonitor profilingMonitor) {
		String bucketName = info.getRepositoryOrBucketName();
		List<String> includedKeyPatterns = info.getIncludedKeyPatterns();
		List<S3ObjectSummary> availableObjectSummaries = getAvailableObjectSummaries(info);
		List<ItemData> result = new ArrayList<>();
		for (S3ObjectSummary objectSummary : availableObjectSummaries) {
			// The last-modified time is stored as an ISO-8601 UTC instant string.
			String lastModifiedDate = objectSummary.getLastModified().toInstant().toString();

			// With bucket "b" and key "x/y/a.zip" the full path is "b/x/y/a.zip", which gives item
			// path "b/x/y" and name "a.zip".
			String fullObjectPath = UniformPathUtils.concatenate(bucketName, objectSummary.getKey());
			final String itemPath = UniformPathUtils.removeLastSegments(fullObjectPath, 1);
			final String itemName = StringUtils.getLastPart(fullObjectPath, "/");
			result.add(new ItemData(itemPath, itemName, lastModifiedDate));
		}

		// Patterns are matched against the item name alone, not the key's folders, so "*.zip"
		// keeps "a.zip" at any depth. With no patterns, every listed object is kept.
		if (!includedKeyPatterns.isEmpty()) {
			List<Pattern> compiledNameSearchPatterns = CollectionUtils.map(includedKeyPatterns,
					includedKeyPattern -> AntPatternUtils.convertPattern(includedKeyPattern, false));
			// an item is kept if it matches any of the included patterns
			result = CollectionUtils.filter(result, item -> compiledNameSearchPatterns.stream()
					.anyMatch(pattern -> pattern.matcher(item.name).matches()));
		}

		return result;
	}

	@Override
	public Set<String> fetchBranches(S3RepositoryInfo info) throws RepositoryException, ProjectConfigurationException {
		// The pattern must match the whole bucket-prefixed path, and only its first capturing
		// group is used. A pattern without groups, or a path that does not fully match, adds
		// nothing, and the set drops repeated branch names.
		Pattern compiledBranchExtractionPattern = Pattern.compile(info.getBranchExtractionPattern());

		Set<String> uniqueBranches = new HashSet<>();
		List<S3ObjectSummary> availableObjectSummaries = getAvailableObjectSummaries(info);

		for (S3ObjectSummary objectSummary : availableObjectSummaries) {
			String fullPath = UniformPathUtils.concatenate(info.getRepositoryOrBucketName(), objectSummary.getKey());
			Matcher matcher = compiledBranchExtractionPattern.matcher(fullPath);
			if (matcher.matches() && matcher.groupCount() > 0) {
				uniqueBranches.add(matcher.group(1));
			}
		}
		return uniqueBranches;
	}

	private List<S3ObjectSummary> getAvailableObjectSummaries(S3RepositoryInfo info) {
		List<String> keyPrefixes = info.getKeyPrefixes();
		// An empty prefix list falls back to a single empty prefix, which lists the entire bucket.
		if (keyPrefixes.isEmpty()) {
			keyPrefixes = List.of("");
		}
		AmazonS3 client = createAmazonS3Client();
		// One client serves all prefixes, and results are concatenated in prefix order, so a key
		// under two overlapping prefixes appears twice.
		return keyPrefixes.stream().flatMap(prefix -> getAllObjectSummaries(info, client, prefix.trim()).stream())
				.collect(Collectors.toList());
	}

	private static List<S3ObjectSummary> getAllObjectSummaries(S3RepositoryInfo info, AmazonS3 client, String prefix) {
		// No delimiter is provided when creating the request. If you do provide one, it acts like a virtual directory
		// and no objects within that directory/object will be returned.
		ListObjectsV2Request request = new ListObjectsV2Request().withBucketName(info.getRepositoryOrBucketName())
				.withPrefix(prefix.trim());

		// S3 returns listings page by page. While the response is truncated, the same request
		// object is re-sent with the next continuation token, and each page is appended.
		ListObjectsV2Result response = client.listObjectsV2(request);
		List<S3ObjectSummary> summaries = new ArrayList<>(response.getObjectSummaries());

		while (response.isTruncated()) {
			response = client.listObjectsV2(request.withContinuationToken(response.getNextContinuationToken()));
			summaries.addAll(response.getObjectSummaries());
		}
		return summaries;
	}

	/**
	 * Tries to figure out the AWS region from the URL. If no region name is contained in the URL, the current region
	 * or, if that is unknown, the default region is used.
	 */
	private Region extractRegionFromUrl() {
		String url = getBaseUrl();
		for (Regions region : Regions.values()) {
			if (StringUtils.containsIgnoreCase(url, region.getName())) {
				return Region.getRegion(region);
			}
		}
		// When the URL names no region, the SDK's current region is used if it reports one, and
		// otherwise the SDK default region.
		return Optional.ofNullable(Regions.getCurrentRegion())
				.orElse(Region.getRegion(Regions.DEFAULT_REGION));
	}

	/** Validates the S3 credentials */
	/* package */ void validateCredentials() throws ConfigurationException {
		try {
			// refresh makes the provider obtain its credentials now, so a failure surfaces here
			// rather than on the first S3 request.
			createCredentialsProvider().refresh();
		} catch (IllegalStateException e) {
			// The message mentions the system property only when it is set, pointing to the
			// command as the credentials source.
			String variableStatus = "";
			if (credentialsProcess != null) {
				variableStatus = String.format(" (%s property is set)", CREDENTIALS_PROCESS_COMMAND_PROPERTY_NAME);
			}
			throw new ConfigurationException(String.format("Failed to validate S3 credentials%s", variableStatus), e);
		}
	}
}
