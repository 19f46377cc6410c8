/*
 * Lists and reads objects in an S3-compatible store and turns them into item records and branch
 * names for the artifact store base class. The client uses the base URL as its endpoint and the
 * username and password as access credentials. findItems and fetchBranches both get their objects
 * from getAvailableObjectSummaries, which runs one listing per configured key prefix. Object paths
 * are written as bucket/key, so forEachEntryInArchive drops the first segment to get the key back,
 * then hands the object's content stream to the inherited archive walker.
 */
package com.melnevo.index.repository.artifact_store.s3;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.melnevo.index.repository.artifact_store.SimpleArtifactStoreClientBase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.core.step.IProfilingMonitor;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.filesystem.AntPatternUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** Simple artifact store client for interacting with S3-compatible storages. */
public class SimpleS3Client extends SimpleArtifactStoreClientBase<S3RepositoryInfo> {

	/** Constructor */
	public SimpleS3Client(String baseUrl, String username, String password) {
		super(baseUrl, username, password);
	}

	/** Creates a new {@link AmazonS3Client} connected to the S3 endpoint. */
	/* package */ AmazonS3Client createAmazonS3Client() {
		//@formatter:off
		return new AmazonS3Client(
				new BasicAWSCredentials(getUsername(), getPassword()))
						.withEndpoint(getBaseUrl());
		//@formatter:on
	}

	@Override
	public void forEachEntryInArchive(String bucketName, String fullPath,
			CollectionUtils.BiConsumerWithTwoExceptions<ArchiveInputStream, ArchiveEntry, IOException, StorageException> consumer)
			throws RepositoryException,
			StorageException,
			ProjectConfigurationException {
		try {
			// fullPath starts with the bucket name, as findItems builds it, so removing one
			// segment leaves the key; for example "builds/rel/app.zip" gives the key
			// "rel/app.zip".
			String key = UniformPathUtils.removeFirstSegments(fullPath, 1);
			forEachEntryInArchiveStream(key,
					createAmazonS3Client().getObject(bucketName, key).getObjectContent(),
					consumer);
		} catch (IOException e) {
			// Only I/O failures are wrapped here; a StorageException thrown by the consumer passes
			// through unchanged.
			throw new RepositoryException(e);
		}
	}

	@Override
	public List<ItemData> findItems(S3RepositoryInfo info, IProfilingMonitor profilingMonitor)
			throws RepositoryException, ProjectConfigurationException {
		String bucketName = info.getRepositoryOrBucketName();
		List<String> includedKeyPatterns = info.getIncludedKeyPatterns();
		List<S3ObjectSummary> availableObjectSummaries = getAvailableObjectSummaries(info);

		List<ItemData> result = new ArrayList<>();
		for (S3ObjectSummary objectSummary : availableObjectSummaries) {
			// Instant.toString renders the timestamp as ISO-8601 text in UTC.
			String lastModifiedDate = objectSummary.getLastModified().toInstant().toString();
			// Example: bucket "b" and key "rel/x/app.jar" give "b/rel/x/app.jar", then itemPath
			// "b/rel/x" and itemName "app.jar".
			String fullObjectPath = UniformPathUtils.concatenate(bucketName, objectSummary.getKey());
			String itemPath = UniformPathUtils.removeLastSegments(fullObjectPath, 1);
			String itemName = StringUtils.getLastPart(fullObjectPath, "/");

			result.add(new ItemData(itemPath, itemName, lastModifiedDate));
		}

		// With no included patterns every listed object is kept; otherwise the patterns are tested
		// against the item name only, that is, the last path segment, not the full key.
		if (!includedKeyPatterns.isEmpty()) {
			List<Pattern> compiledNameSearchPatterns = CollectionUtils.map(includedKeyPatterns,
					keyPattern -> AntPatternUtils.convertPattern(keyPattern, false));
			// An item is kept if its name matches any one of the included patterns.
			result = CollectionUtils.filter(result, item -> compiledNameSearchPatterns.stream()
					.anyMatch(pattern -> pattern.matcher(item.name).matches()));
		}

		return result;
	}

	@Override
	public Set<String> fetchBranches(S3RepositoryInfo info) throws RepositoryException, ProjectConfigurationException {
		// The pattern must match the whole bucket/key path, and only its first capturing group is
		// taken as the branch name. Paths that do not match, and patterns with no group, add
		// nothing.
		Pattern compiledBranchExtractionPattern = Pattern.compile(info.getBranchExtractionPattern());
		// A set, so many objects under the same branch yield that branch once.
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

	/**
	 * Returns a list of all S3 object summaries in the configured path within the configured bucket that are compatible
	 * with the configured filters.
	 */
	private List<S3ObjectSummary> getAvailableObjectSummaries(S3RepositoryInfo info) {
		List<String> keyPrefixes = info.getKeyPrefixes();
		// An empty prefix lists the whole bucket.
		if (keyPrefixes.isEmpty()) {
			keyPrefixes = List.of("");
		}

		// One client serves every prefix listing in this call.
		AmazonS3Client client = createAmazonS3Client();
		return keyPrefixes.stream()
				.map(prefix -> client.listObjectsV2(info.getRepositoryOrBucketName(), prefix.trim())
						.getObjectSummaries())
				.flatMap(Collection::stream)
				.collect(Collectors.toList());
	}
}
