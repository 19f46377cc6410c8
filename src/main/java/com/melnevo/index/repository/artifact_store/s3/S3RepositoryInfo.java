package com.melnevo.index.repository.artifact_store.s3;

import com.melnevo.index.repository.artifact_store.ArchiveIndexBase;
import com.melnevo.index.repository.artifact_store.ArtifactStoreCommitResolutionCacheIndexBase;
import com.melnevo.index.repository.artifact_store.ArtifactStoreRepositoryInfoBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.GlobalIndexAccess;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.lib.commons.string.StringUtils;

/** API to retrieve data from a S3 repository. */
public class S3RepositoryInfo extends ArtifactStoreRepositoryInfoBase {

	/** Step parameter name of the bucket name */
	protected static final String BUCKET_NAME = "bucket-name";

	/** Step parameter name of the key prefixes */
	protected static final String KEY_PREFIX_PARAMETER = "key-prefix";

	/** Step parameter name of the included key patterns */
	protected static final String INCLUDED_KEY_PATTERN_PARAMETER = "key-include-pattern";

	/** Step parameter name of the excluded key patterns */
	protected static final String EXCLUDED_KEY_PATTERN_PARAMETER = "key-exclude-pattern";

	/** Name of the requested S3 bucket */
	@StepParameter(BUCKET_NAME)
	private String bucketName;

	/** S3 key prefix for the relevant files */
	@StepParameter(value = KEY_PREFIX_PARAMETER, optional = true)
	private final List<String> keyPrefixes = new ArrayList<>();

	/** S3 file patterns to include in the {@link S3ArchiveIndex} */
	@StepParameter(value = INCLUDED_KEY_PATTERN_PARAMETER, optional = true)
	private final List<String> includedKeyPatterns = new ArrayList<>();

	/** S3 file patterns to exclude from any analysis */
	@StepParameter(value = EXCLUDED_KEY_PATTERN_PARAMETER, optional = true)
	private final List<String> excludedKeyPatterns = new ArrayList<>();

	/**
	 * Index name here is the base name; the actual per-connector name is assigned at project
	 * creation.
	 */
	@IndexAccess(value = EIndexAccessMode.READ_WRITE, indexName = S3ArchiveIndex.BASE_NAME)
	/** {@link org.solmerio.engine.persistence.index.Index} for cached S3 archives/artifacts */
	protected S3ArchiveIndex s3ArchiveIndex;

	/** Cache index for already resolved commits for the given repository to avoid duplicated requests. */
	@IndexAccess(value = EIndexAccessMode.READ_WRITE, indexName = S3CommitResolutionCacheIndex.BASE_NAME)
	protected S3CommitResolutionCacheIndex s3CommitResolutionCacheIndex;

	/**
	 * Global index, shared across connectors and projects.
	 */
	@GlobalIndexAccess(EIndexAccessMode.READ_WRITE)
	/** Global item index between S3 commits and artifacts */
	private S3GlobalArchiveContentIndex s3GlobalArchiveContentIndex;

	@Override
	public void initializeInMemoryIndexes() {
		setS3ArchiveIndex(new S3ArchiveIndex(new InMemoryStore()));
		setS3CommitResolutionCacheIndex(new S3CommitResolutionCacheIndex(new InMemoryStore()));
	}

	@Override
	protected ArtifactStoreCommitResolutionCacheIndexBase getArtifactStoreCommitResolutionCacheIndex() {
		return s3CommitResolutionCacheIndex;
	}

	@Override
	protected ArchiveIndexBase getArchiveIndex() {
		return s3ArchiveIndex;
	}

	@Override
	public S3GlobalArchiveContentIndex getGlobalArchiveContentIndex() {
		return s3GlobalArchiveContentIndex;
	}

	@Override
	public String getRepositoryOrBucketName() {
		return bucketName;
	}

	@Override
	public List<String> getExcludePatterns() {
		return excludedKeyPatterns;
	}

	@Override
	public void setRepositoryOrBucketName(ConnectorConfiguration connector) {
		bucketName = connector.getOptionValue(S3RepositoryConnectorDescriptor.BUCKET_OPTION);
	}

	@Override
	public void setIncludeAndExcludePatterns(ConnectorConfiguration connector) {
		// Null options become empty strings, so split never sees null.
		String includedKeysPattern = StringUtils.emptyIfNull(
				connector.getOptionValue(S3RepositoryConnectorDescriptor.INCLUDED_KEYS_PATTERN_OPTION));
		String excludedKeysPattern = StringUtils.emptyIfNull(
				connector.getOptionValue(S3RepositoryConnectorDescriptor.EXCLUDED_KEYS_PATTERN_OPTION));
		String includedKeyPrefixes = StringUtils.emptyIfNull(
				connector.getOptionValue(S3RepositoryConnectorDescriptor.KEY_PREFIXES_OPTION));
		// Values are appended to whatever the lists already hold, so calling this twice duplicates
		// entries. Splitting an empty string yields one empty element, e.g. "" gives [""], and
		// "a,b\nc" gives [a, b, c]. Whitespace around patterns is dropped, e.g. "a, b" gives [a, b];
		// around key prefixes it is kept, as they are trimmed when listing.
		if (!includedKeysPattern.isEmpty()) {
			includedKeyPatterns.addAll(Arrays.asList(includedKeysPattern.trim().split("\\s*[,\\n]\\s*")));
		}
		excludedKeyPatterns.addAll(Arrays.asList(excludedKeysPattern.trim().split("\\s*[,\\n]\\s*")));
		keyPrefixes.addAll(Arrays.asList(includedKeyPrefixes.split("[,\\n]")));
	}

	private void setS3ArchiveIndex(S3ArchiveIndex s3ArchiveIndex) {
		this.s3ArchiveIndex = s3ArchiveIndex;
	}

	private void setS3CommitResolutionCacheIndex(S3CommitResolutionCacheIndex commitResolutionCacheIndex) {
		s3CommitResolutionCacheIndex = commitResolutionCacheIndex;
	}

	/**
	 * Returns the S3 file patterns to include in this Repository.
	 */
	public List<String> getIncludedKeyPatterns() {
		return includedKeyPatterns;
	}

	/** Returns the S3 key prefix for the relevant files */
	public List<String> getKeyPrefixes() {
		return keyPrefixes;
	}
}
