package com.melnevo.index.repository.artifact_store.artifactory;

import com.melnevo.index.repository.artifact_store.ArchiveIndexBase;
import com.melnevo.index.repository.artifact_store.ArtifactStoreCommitResolutionCacheIndexBase;
import com.melnevo.index.repository.artifact_store.ArtifactStoreRepositoryInfoBase;
import com.melnevo.index.repository.artifact_store.GlobalArchiveContentIndexBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.GlobalIndexAccess;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** Contains all (configuration properties and external/internal attributes) of a Artifactory repository. */
public class ArtifactoryRepositoryInfo extends ArtifactStoreRepositoryInfoBase {

	/** {@link #publicContextPath} */
	public static final String PUBLIC_CONTEXT_PATH_PARAMETER = "public-context-path";

	/**
	 * Optional, so this may stay null; the client then appends it to the base URL as its context
	 * path.
	 */
	@StepParameter(value = PUBLIC_CONTEXT_PATH_PARAMETER, optional = true)
	private String publicContextPath;

	/** The public context path of the artifactory repository. */
	public String getPublicContextPath() {
		return publicContextPath;
	}

	/** Setter for {@link #publicContextPath} */
	public void setPublicContextPath(String publicContextPath) {
		this.publicContextPath = publicContextPath;
	}

	/** {@link #nameSearchPatterns}. */
	public static final String NAME_SEARCH_PATTERN_PARAMETER = "name-search-pattern";
	/** {@link #pathSearchPatterns}. */
	public static final String PATH_SEARCH_PATTERN_PARAMETER = "path-search-pattern";

	/**
	 * Filled either by step parameter injection or by setIncludeAndExcludePatterns; both add to
	 * the same list.
	 */
	@StepParameter(value = NAME_SEARCH_PATTERN_PARAMETER, optional = true)
	private final List<String> nameSearchPatterns = new ArrayList<>();

	/** Returns the non-empty AQL name search patterns to filter the search results. */
	public List<String> getNameSearchPatterns() {
		// Blank entries are filtered here so an empty option never becomes an empty $match clause
		// in the AQL query. The result is a new list, so callers cannot add to the stored patterns
		// through it.
		return CollectionUtils.filter(nameSearchPatterns, s -> !StringUtils.isEmpty(s));
	}

	@StepParameter(value = PATH_SEARCH_PATTERN_PARAMETER, optional = true)
	private final List<String> pathSearchPatterns = new ArrayList<>();

	/** Returns the non-empty AQL path search patterns to filter the search results. */
	public List<String> getPathSearchPatterns() {
		return CollectionUtils.filter(pathSearchPatterns, s -> !StringUtils.isEmpty(s));
	}

	/**
	 * {@link #zipExcludePatterns}.
	 */
	public static final String ZIP_EXCLUDE_PATTERN_PARAMETER = "zip-exclude-pattern";

	@StepParameter(value = ZIP_EXCLUDE_PATTERN_PARAMETER, optional = true)
	private final List<String> zipExcludePatterns = new ArrayList<>();

	/**
	 * The exclude patterns for choosing which entries in zip archives
	 * to skip.
	 */
	@Override
	public List<String> getExcludePatterns() {
		// Unlike the search-pattern getters, this returns the live list unfiltered, so it may
		// contain empty strings from the split of a blank option.
		return zipExcludePatterns;
	}

	/**
	 * {@link #artifactoryArchiveIndex}.
	 */
	@IndexAccess(value = EIndexAccessMode.READ_WRITE, indexName = "artifactory-archive-content")
	protected ArtifactoryArchiveIndex artifactoryArchiveIndex;

	/** {@link #artifactoryGlobalArchiveContentIndex} */
	@GlobalIndexAccess(EIndexAccessMode.READ_WRITE)
	private ArtifactoryGlobalArchiveContentIndex artifactoryGlobalArchiveContentIndex;

	/**
	 * {@link #artifactoryCommitResolutionCacheIndex}
	 */
	@IndexAccess(value = EIndexAccessMode.READ_WRITE, indexName = "artifactory-commit-resolution-cache")
	protected ArtifactoryCommitResolutionCacheIndex artifactoryCommitResolutionCacheIndex;

	/**
	 * Provides access to the artifactory archive index of this artifactory repository.
	 */
	@Override
	protected ArchiveIndexBase getArchiveIndex() {
		return artifactoryArchiveIndex;
	}

	/**
	 * Provides access to the global artifactory archive content index.
	 */
	@Override
	protected GlobalArchiveContentIndexBase getGlobalArchiveContentIndex() {
		return artifactoryGlobalArchiveContentIndex;
	}

	/**
	 * Provides access to the artifactory commit resolution cache index of this
	 * artifactory repository.
	 */
	@Override
	protected ArtifactStoreCommitResolutionCacheIndexBase getArtifactStoreCommitResolutionCacheIndex() {
		return artifactoryCommitResolutionCacheIndex;
	}

	/**
	 * Required step parameter; setRepositoryOrBucketName can overwrite it from the connector's
	 * "Repository" option, which may be null if that option is absent.
	 */
	@StepParameter(value = "repository-name")
	private String repositoryName;

	/** Returns the repository name. {@link #repositoryName} */
	@Override
	public String getRepositoryOrBucketName() {
		return repositoryName;
	}

	@Override
	public void setRepositoryOrBucketName(ConnectorConfiguration connectorConfiguration) {
		repositoryName = connectorConfiguration.getOptionValue("Repository");
	}

	@Override
	public void setIncludeAndExcludePatterns(ConnectorConfiguration connectorConfiguration) {
		// A missing option becomes the empty string, so the split below never sees null and yields
		// one empty entry instead.
		String nameSearchPattern = StringUtils.emptyIfNull(connectorConfiguration.getOptionValue("Name Search Pattern"));
		String pathSearchPattern = StringUtils.emptyIfNull(connectorConfiguration.getOptionValue("Path Search Pattern"));
		String zipExcludePattern = StringUtils.emptyIfNull(connectorConfiguration.getOptionValue("Zip Exclude Pattern"));
		// Splitting on commas and newlines, with the whitespace around them, keeps empty pieces
		// from blank input or doubled separators, which the AQL pattern getters later drop. These
		// calls append, so calling this method twice duplicates every pattern.
		nameSearchPatterns.addAll(Arrays.asList(nameSearchPattern.trim().split("\\s*[,\\n]\\s*")));
		pathSearchPatterns.addAll(Arrays.asList(pathSearchPattern.trim().split("\\s*[,\\n]\\s*")));
		zipExcludePatterns.addAll(Arrays.asList(zipExcludePattern.trim().split("\\s*[,\\n]\\s*")));
	}

	/** Allows setting of {@link #artifactoryArchiveIndex}. */
	private void setArtifactoryArchiveIndex(ArtifactoryArchiveIndex artifactoryArchiveIndex) {
		this.artifactoryArchiveIndex = artifactoryArchiveIndex;
	}

	/**
	 * Allows setting of {@link #artifactoryCommitResolutionCacheIndex}.
	 */
	private void setArtifactoryCommitResolutionCacheIndex(
			ArtifactoryCommitResolutionCacheIndex artifactoryCommitResolutionCacheIndex) {
		this.artifactoryCommitResolutionCacheIndex = artifactoryCommitResolutionCacheIndex;
	}

	/**
	 * Initializes the artifactory repository with an in memory artifactory archive
	 * index and an in memory commit resolution cache index.
	 */
	@Override
	public void initializeInMemoryIndexes() {
		// Both indexes are backed by fresh in-memory stores, so anything written to them is lost
		// with this object. The global archive content index is not set here and keeps whatever
		// value it already had.
		setArtifactoryArchiveIndex(new ArtifactoryArchiveIndex(new InMemoryStore()));
		setArtifactoryCommitResolutionCacheIndex(new ArtifactoryCommitResolutionCacheIndex(new InMemoryStore()));
	}
}
