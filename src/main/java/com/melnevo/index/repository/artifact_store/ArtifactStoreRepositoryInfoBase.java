package com.melnevo.index.repository.artifact_store;

import com.google.common.base.Preconditions;
import com.melnevo.index.repository.artifact_store.ERevisionInterpretationFactory.IRevisionInterpretation;
import com.melnevo.index.repository.artifact_store.ERevisionInterpretationFactory.RevisionInterpretationParameters;
import com.melnevo.index.repository.artifact_store.SimpleArtifactStoreClientBase.ItemData;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.configuration.project.ConnectorUtils;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.repository.committree.ICommitTree;
import org.solmerio.engine.index.run.progress.BranchAnalysisStateIndex;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.filesystem.AntPatternUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** Base class for the repository info of artifact store connectors. */
public abstract class ArtifactStoreRepositoryInfoBase {

	/** Parameter that defines the identifier of the other repository to get timestamps from. */
	public static final String FOREIGN_REPOSITORY_IDENTIFIER = "foreign-repository-identifier";

	/** Name of the index with the commit tree of a foreign repository. */
	public static final String FOREIGN_COMMIT_TREE_INDEX_NAME = "foreign-commit-tree";

	/** Parameter name. */
	public static final String BRANCH_EXTRACTION_PATTERN_PARAMETER = "branch-extraction-pattern";

	/** Parameter name. */
	public static final String TIMESTAMP_EXTRACTION_PATTERN_PARAMETER = "timestamp-extraction-pattern";

	/** Parameter name. */
	public static final String TIMESTAMP_INTERPRETATION_PARAMETER = "timestamp-interpretation";

	/** Parameter name. */
	public static final String PREFIX_EXTRACTION_PATTERN_PARAMETER = "prefix-extraction-pattern";

	/** Parameter name. */
	public static final String IGNORE_EXTRACTION_FAILURES_PARAMETER = "ignore-extraction-failures";

	/** Parameter name. */
	public static final String IGNORE_CHANGES_OLDER_THAN_DAYS_PARAMETER = "ignore-changes-older-than-days";

	/** Parameter name. */
	public static final String FILTER_DUPLICATE_ARCHIVES_PER_REVISION = "filter-duplicate-archives-per-revision";

	/** Pattern to extract branch name. */
	@StepParameter(value = BRANCH_EXTRACTION_PATTERN_PARAMETER, optional = true)
	private String branchExtractionPattern;

	/** Compiled pattern to extract branch names. */
	private PatternBasedItemPathExtractor branchExtractor;

	/** Pattern to extract timestamps or version names. */
	@StepParameter(value = TIMESTAMP_EXTRACTION_PATTERN_PARAMETER, optional = true)
	private String timestampExtractionPattern;

	/** Describes how to interpret extracted revision information. */
	@StepParameter(value = TIMESTAMP_INTERPRETATION_PARAMETER, optional = true)
	private String timestampInterpretation;

	/** Pattern to extract a prefix placed before the file name for the file on disk. */
	@StepParameter(value = PREFIX_EXTRACTION_PATTERN_PARAMETER, optional = true)
	private String prefixExtractionPattern;

	/** Compiled pattern to extract prefixes. */
	private PatternBasedItemPathExtractor prefixExtractor;

	/** Whether to ignore errors extracting artifact timestamps. */
	@StepParameter(value = IGNORE_EXTRACTION_FAILURES_PARAMETER, optional = true)
	private boolean ignoreExtractionFailures;

	/** The branch analysis state index. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private BranchAnalysisStateIndex branchAnalysisStateIndex;

	/** Controls if only the newest archive per revision is kept. */
	@StepParameter(value = FILTER_DUPLICATE_ARCHIVES_PER_REVISION, optional = true)
	private boolean filterDuplicateArchivesPerRevision = false;

	/**
	 * Controls if changes further in the past then the given amount of days are
	 * ignored.
	 */
	@StepParameter(value = IGNORE_CHANGES_OLDER_THAN_DAYS_PARAMETER, optional = true)
	private Integer ignoreChangesOlderThanDays = null;

	/** The credentials for the configured account. */
	private ExternalCredentials externalCredentials;

	/** The path suffix configured in the connector, or {@code null} if empty. */
	private String pathSuffix;

	/** All configured credentials. */
	private ExternalCredentialsIndex externalCredentialsIndex;

	/** The configuration of the project. */
	private ProjectConfiguration projectConfiguration;

	/** Identifier of the repository to interpret timestamps in. */
	@StepParameter(value = FOREIGN_REPOSITORY_IDENTIFIER, optional = true)
	private String foreignRepositoryIdentifier;

	/** Commit tree index from which to get timestamps. */
	@IndexAccess(value = EIndexAccessMode.READ_ONLY, indexName = FOREIGN_COMMIT_TREE_INDEX_NAME)
	private CommitTreeIndex foreignCommitTreeIndex;

	/** Loaded commit tree. */
	private ICommitTree loadedTree;

	/** Sets project configuration for referenced connectors. */
	public void setProjectConfiguration(ProjectConfiguration projectConfiguration) {
		this.projectConfiguration = projectConfiguration;
	}

	/** Completes the info block using the info from the connector. */
	public void completeInfo(ExternalCredentials externalCredentials, String pathSuffix,
			ExternalCredentialsIndex externalCredentialsIndex) {
		this.externalCredentials = externalCredentials;
		this.externalCredentialsIndex = externalCredentialsIndex;
		// Empty strings are turned into null because the extraction methods treat only null as
		// "not configured".
		branchExtractionPattern = StringUtils.nullIfEmpty(branchExtractionPattern);
		timestampExtractionPattern = StringUtils.nullIfEmpty(timestampExtractionPattern);
		prefixExtractionPattern = StringUtils.nullIfEmpty(prefixExtractionPattern);

		// An empty suffix is stored as null so hasPathSuffix reports false for both null and "".
		if (StringUtils.isEmpty(pathSuffix)) {
			this.pathSuffix = null;
		} else {
			this.pathSuffix = pathSuffix;
		}
	}

	/** Returns the credentials for artifact store access. */
	public ExternalCredentials getExternalCredentials() {
		return externalCredentials;
	}

	/**
	 * Returns <code>true</code> if the path suffix is not <code>null</code>
	 */
	public boolean hasPathSuffix() {
		return pathSuffix != null;
	}

	/** Returns only the path suffix configured in the connector. */
	public String getPathSuffix() {
		return pathSuffix;
	}

	/** Initializes necessary in-memory indexes. */
	public abstract void initializeInMemoryIndexes();

	/** Determines the branch that this item should be assigned to. */
	public Optional<String> determineBranchName(String fullPath, String defaultBranchName) throws RepositoryException {
		// Without a pattern every item goes to the given default branch, so the result is never
		// empty in this case.
		if (branchExtractionPattern == null) {
			return Optional.of(defaultBranchName);
		}

		// The extractor is compiled lazily on first use and then reused, so a setter call after
		// that doesn't replace it.
		if (branchExtractor == null) {
			branchExtractor = PatternBasedItemPathExtractor.create(branchExtractionPattern, "branch name");
		}

		// Empty when the path doesn't match, so callers can skip items outside any branch.
		return branchExtractor.extractFrom(fullPath);
	}

	/** Creates a timestamp interpreter based on the configured properties. */
	public IArtifactStoreTimestampResolver createTimestampResolver(String repositoryIdentifier)
			throws RepositoryException {
		// A null pattern falls back to the artifact store's creation date, and the interpretation
		// descriptor is not used.
		if (timestampExtractionPattern == null) {
			return new RevisionFromItemCreationTimestampResolver();
		} else {
			// A new extractor is compiled on every call, unlike the cached branch and prefix
			// extractors.
			PatternBasedItemPathExtractor revisionExtractor = PatternBasedItemPathExtractor.create(
					timestampExtractionPattern, "timestamp");
			return new ItemPathInterpretingTimestampResolver(revisionExtractor,
					compileRevisionInterpretation(repositoryIdentifier), ignoreExtractionFailures);
		}
	}

	/**
	 * Determines any prefix that should be placed before the file name for the file
	 * extracted from the given artifact. Returns {@link Optional#empty()} if no
	 * prefix extraction pattern is configured.
	 */
	public Optional<String> determineFilePrefix(String fullPath) throws RepositoryException {
		if (prefixExtractionPattern == null) {
			return Optional.empty();
		}

		// Compiled lazily once and then cached, like the branch extractor.
		if (prefixExtractor == null) {
			prefixExtractor = PatternBasedItemPathExtractor.create(prefixExtractionPattern, "prefix");
		}

		return prefixExtractor.extractFrom(fullPath);
	}

	private IRevisionInterpretation compileRevisionInterpretation(String repositoryIdentifier)
			throws RepositoryException {
		// Interpretation is only needed when values come from paths; createTimestampResolver calls
		// this only with a pattern set.
		Preconditions.checkNotNull(timestampExtractionPattern);

		try {
			// The foreign tree is loaded once per instance and reused; it is never reloaded
			// afterwards.
			if (loadedTree == null) {
				loadedTree = foreignCommitTreeIndex.loadTree();
			}

			List<ConnectorConfiguration> connectors = getConnectorConfigurations();

			ERepositoryConnector foreignRepositoryConnectorType = null;
			// Without a foreign identifier the connector type stays null, which the parameters
			// accept for interpretations that need no other connector.
			if (foreignRepositoryIdentifier != null) {
				// A referenced identifier that doesn't name a repository connector in the project
				// stops interpretation with an error.
				foreignRepositoryConnectorType = ConnectorUtils.getRepositoryConnectorType(connectors,
						foreignRepositoryIdentifier).orElseThrow(
						() -> new RepositoryException(
								"Connector with repository identifier " + foreignRepositoryIdentifier
										+ " must be a repository connector."));
			}

			RevisionInterpretationParameters parameters = new RevisionInterpretationParameters(externalCredentialsIndex,
					foreignRepositoryConnectorType, foreignRepositoryIdentifier, loadedTree,
					getArtifactStoreCommitResolutionCacheIndex());
			IRevisionInterpretation revisionInterpretation = ERevisionInterpretationFactory.createFromDescriptor(
					timestampInterpretation, parameters);
			// Wraps the interpretation using all project connectors and this connector's
			// identifier.
			return CommitTimestampAdjustingDecorator.create(revisionInterpretation, connectors, repositoryIdentifier);
		} catch (StorageException e) {
			throw new RepositoryException(e);
		}
	}

	/**
	 * Returns the {@link ArtifactStoreCommitResolutionCacheIndexBase} associated with
	 * this connector, if any.
	 */
	protected abstract ArtifactStoreCommitResolutionCacheIndexBase getArtifactStoreCommitResolutionCacheIndex();

	protected abstract ArchiveIndexBase getArchiveIndex();

	protected abstract GlobalArchiveContentIndexBase getGlobalArchiveContentIndex();

	/**
	 * Returns the configurations of all connectors in the current project (or empty
	 * if not yet available).
	 */
	private List<ConnectorConfiguration> getConnectorConfigurations() {
		// Before setProjectConfiguration is called, an empty list is used, so no foreign connector
		// type can be resolved and a foreign identifier then fails in
		// compileRevisionInterpretation.
		if (projectConfiguration == null) {
			return Collections.emptyList();
		}

		return projectConfiguration.getConnectors();
	}

	/** Returns a predicate that selects archives that should be ignored. */
	public Predicate<ItemData> getZipExcludePredicate() {
		// Empty patterns are dropped so a blank entry can't exclude anything.
		List<String> filteredPatterns = CollectionUtils.filter(getExcludePatterns(),
				s -> !StringUtils.isEmpty(s));

		if (filteredPatterns.isEmpty()) {
			// With no patterns, nothing is excluded and no pattern is compiled.
			return x -> false;
		}

		List<Pattern> excludePatterns = CollectionUtils.map(filteredPatterns,
				pattern -> AntPatternUtils.convertPattern(pattern, false));
		// An item is excluded when any pattern matches its whole path, not just part of it.
		return (ItemData item) -> {
			String fullPath = item.getFullPath();
			for (Pattern pattern : excludePatterns) {
				if (pattern.matcher(fullPath).matches()) {
					return true;
				}
			}
			return false;
		};
	}

	/** If set, changes further in the past then the given amount of days are ignored. */
	public Optional<Integer> getIgnoreChangesOlderThanDays() {
		// Null means the parameter was not passed, and changes of any age are then detected.
		return Optional.ofNullable(ignoreChangesOlderThanDays);
	}

	/** Returns the repository or bucket name. */
	public abstract String getRepositoryOrBucketName();

	/** Returns the list of exclude patterns. */
	public abstract List<String> getExcludePatterns();

	/** See {@link #branchExtractionPattern}. */
	public void setBranchExtractionPattern(String branchExtractionPattern) {
		this.branchExtractionPattern = branchExtractionPattern;
	}

	/** See {@link #timestampExtractionPattern}. */
	public void setTimestampExtractionPattern(String timestampExtractionPattern) {
		this.timestampExtractionPattern = timestampExtractionPattern;
	}

	/** See {@link #timestampInterpretation}. */
	public void setTimestampInterpretation(String timestampInterpretation) {
		this.timestampInterpretation = timestampInterpretation;
	}

	/** Returns {@link #timestampInterpretation}. */
	public String getTimestampInterpretation() {
		return timestampInterpretation;
	}

	/** See {@link #prefixExtractionPattern}. */
	public void setPrefixExtractionPattern(String prefixExtractionPattern) {
		this.prefixExtractionPattern = prefixExtractionPattern;
	}

	/** See {@link #ignoreExtractionFailures}. */
	public void setIgnoreExtractionFailures(boolean ignoreExtractionFailures) {
		this.ignoreExtractionFailures = ignoreExtractionFailures;
	}

	/**
	 * If activated, Melnevo will only keep the newest archive for all archives
	 * with the same simple name (without path) that are mapped to the same revision.
	 */
	public boolean isFilterDuplicateArchivesPerRevision() {
		return filterDuplicateArchivesPerRevision;
	}

	/** See {@link #branchAnalysisStateIndex}. */
	public BranchAnalysisStateIndex getBranchAnalysisStateIndex() {
		return branchAnalysisStateIndex;
	}

	/** See {@link #foreignCommitTreeIndex}. */
	public CommitTreeIndex getForeignCommitTreeIndex() {
		return foreignCommitTreeIndex;
	}

	/** See {@link #foreignCommitTreeIndex}. */
	public void setForeignCommitTreeIndex(CommitTreeIndex foreignCommitTreeIndex) {
		this.foreignCommitTreeIndex = foreignCommitTreeIndex;
	}

	/** See {@link #branchExtractionPattern}. */
	public String getBranchExtractionPattern() {
		return branchExtractionPattern;
	}

	/** Sets the repository or bucket name using the client's connector config. */
	public abstract void setRepositoryOrBucketName(ConnectorConfiguration parameters);

	/** Sets the include and exclude patterns using the client's connector config. */
	public abstract void setIncludeAndExcludePatterns(ConnectorConfiguration parameters);

}
