package com.melnevo.index.repository.artifactory;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.configuration.project.ConnectorUtils;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.GlobalIndexAccess;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.repository.committree.ICommitTree;
import org.solmerio.engine.index.run.progress.BranchAnalysisStateIndex;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Data required for repository access.
 */
public class ArtifactoryRepositoryInfo {

	// SUPPRESS_CHECKSTYLE No Javadoc for constants
	/* package */ static final String FOREIGN_REPOSITORY_IDENTIFIER = "foreign-repository-identifier";
	// SUPPRESS_CHECKSTYLE No Javadoc for constants
	/* package */ static final String FOREIGN_COMMIT_TREE_INDEX_NAME = "foreign-commit-tree";
	// SUPPRESS_CHECKSTYLE No Javadoc for constants
	/* package */ static final String PUBLIC_CONTEXT_PATH_PARAMETER = "public-context-path";
	// SUPPRESS_CHECKSTYLE No Javadoc for constants
	/* package */ static final String BRANCH_EXTRACTION_PATTERN_PARAMETER = "branch-extraction-pattern";
	// SUPPRESS_CHECKSTYLE No Javadoc for constants
	/* package */ static final String TIMESTAMP_EXTRACTION_PATTERN_PARAMETER = "timestamp-extraction-pattern";
	// SUPPRESS_CHECKSTYLE No Javadoc for constants
	/* package */ static final String TIMESTAMP_INTERPRETATION_PARAMETER = "timestamp-interpretation";
	// SUPPRESS_CHECKSTYLE No Javadoc for constants
	/* package */ static final String PREFIX_EXTRACTION_PATTERN_PARAMETER = "prefix-extraction-pattern";
	// SUPPRESS_CHECKSTYLE No Javadoc for constants
	/* package */ static final String IGNORE_EXTRACTION_FAILURES_PARAMETER = "ignore-extraction-failures";
	// SUPPRESS_CHECKSTYLE No Javadoc for constants
	/* package */ static final String IGNORE_CHANGES_OLDER_THAN_DAYS_PARAMETER = "ignore-changes-older-than-days";
	// SUPPRESS_CHECKSTYLE No Javadoc for constants
	/* package */ static final String NAME_SEARCH_PATTERN_PARAMETER = "name-search-pattern";
	// SUPPRESS_CHECKSTYLE No Javadoc for constants
	/* package */ static final String PATH_SEARCH_PATTERN_PARAMETER = "path-search-pattern";
	// SUPPRESS_CHECKSTYLE No Javadoc for constants
	/* package */ static final String HAS_EXTERNAL_REPORT_MAPPING = "has-external-report-mapping";

	/**
	 * Required. It is the only non-optional string parameter besides the report-mapping flag.
	 */
	@StepParameter("repository-name")
	/* package */ String repositoryName;

	/** @see ArtifactoryRepositoryConnectorDescriptor#pathSearchPatterns */
	@StepParameter(value = PATH_SEARCH_PATTERN_PARAMETER, optional = true)
	/* package */ final List<String> pathSearchPatterns = new ArrayList<>();

	/** @see ArtifactoryRepositoryConnectorDescriptor#publicContextPath */
	@StepParameter(value = PUBLIC_CONTEXT_PATH_PARAMETER, optional = true)
	private String publicContextPath;

	/** @see ArtifactoryRepositoryConnectorDescriptor#branchExtractionPattern */
	@StepParameter(value = BRANCH_EXTRACTION_PATTERN_PARAMETER, optional = true)
	String branchExtractionPattern;

	/**
	 * Built lazily on first use and then reused for every later path.
	 */
	private PatternBasedItemPathExtractor branchExtractor;

	/** @see ArtifactoryRepositoryConnectorDescriptor#timestampExtractionPattern */
	@StepParameter(value = TIMESTAMP_EXTRACTION_PATTERN_PARAMETER, optional = true)
	/* package */ String timestampExtractionPattern;

	/** @see ArtifactoryRepositoryConnectorDescriptor#timestampInterpretation */
	@StepParameter(value = TIMESTAMP_INTERPRETATION_PARAMETER, optional = true)
	/* package */ String timestampInterpretation;

	/** @see ArtifactoryRepositoryConnectorDescriptor#prefixExtractionPattern */
	@StepParameter(value = PREFIX_EXTRACTION_PATTERN_PARAMETER, optional = true)
	/* package */ String prefixExtractionPattern;

	/**
	 * Built lazily on first use, like branchExtractor.
	 */
	private PatternBasedItemPathExtractor prefixExtractor;

	/** Stores the content of the downloaded archive files. */
	@IndexAccess(value = EIndexAccessMode.READ_WRITE, indexName = "artifactory-archive-content")
	/* package */ ArtifactoryArchiveIndex archiveIndex;

	/** @see ArtifactoryRepositoryConnectorDescriptor#ignoreExtractionFailures */
	@StepParameter(value = IGNORE_EXTRACTION_FAILURES_PARAMETER, optional = true)
	/* package */ boolean ignoreExtractionFailures;

	/**
	 * Access to the branch analysis state index of the project.
	 */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	BranchAnalysisStateIndex branchAnalysisStateIndex;

	/** Global index of the archive contents. */
	@GlobalIndexAccess(EIndexAccessMode.READ_WRITE)
	ArtifactoryGlobalArchiveContentIndex globalArchiveContentIndex;

	/**
	 * Not optional, so the trigger must always supply it. The descriptor always does.
	 */
	@StepParameter(value = HAS_EXTERNAL_REPORT_MAPPING)
	/* package */ boolean hasExternalReportMapping = false;

	/**
	 * @see ArtifactoryRepositoryConnectorDescriptor#ignoreChangesOlderThanDays
	 */
	@StepParameter(value = IGNORE_CHANGES_OLDER_THAN_DAYS_PARAMETER, optional = true)
	/* package */ Integer ignoreChangesOlderThanDays = null;

	/** Credentials from account service. */
	private ExternalCredentials externalCredentials;

	/**
	 * Path suffix from account service.
	 * 
	 * @see ArtifactoryRepositoryConnectorDescriptor#pathSuffix
	 */
	private String pathSuffix;

	/** Account service with external credentials. */
	private ExternalCredentialsIndex externalCredentialsIndex;

	/**
	 * @see ArtifactoryRepositoryConnectorDescriptor#nameSearchPatterns
	 */
	@StepParameter(value = NAME_SEARCH_PATTERN_PARAMETER, optional = true)
	/* package */ final List<String> nameSearchPatterns = new ArrayList<>();

	/**
	 * Stays null unless injected. In that case getConnectorConfigurations returns an empty list.
	 */
	private ProjectConfiguration projectConfiguration;

	/**
	 * Optional identifier of the repository referenced by
	 * {@link ArtifactoryRepositoryConnectorDescriptor#timestampInterpretation}.
	 */
	@StepParameter(value = FOREIGN_REPOSITORY_IDENTIFIER, optional = true)
	/* package */ String foreignRepositoryIdentifier;

	/**
	 * Always bound: either to the referenced connector's tree or to an empty dummy tree.
	 */
	@IndexAccess(value = EIndexAccessMode.READ_ONLY, indexName = FOREIGN_COMMIT_TREE_INDEX_NAME)
	CommitTreeIndex foreignCommitTreeIndex;

	/** Cache of resolved commits. */
	@IndexAccess(value = EIndexAccessMode.READ_WRITE, indexName = "artifactory-commit-resolution-cache")
	/* package */ ArtifactoryCommitResolutionCacheIndex artifactoryCommitResolutionCacheIndex;

	/** Local cache of the commit tree for the {@link #foreignCommitTreeIndex}. */
	private ICommitTree loadedTree;

	/**
	 * Injects the current project configuration. May be left unset, in which case no connectors are known.
	 */
	/* package */ void setProjectConfiguration(ProjectConfiguration projectConfiguration) {
		this.projectConfiguration = projectConfiguration;
	}

	/**
	 * Injects the external credentials from the account service.
	 * 
	 * @param pathSuffix
	 *            path suffix from the account service.
	 */
	/* package */ void completeInfo(ExternalCredentials externalCredentials, String pathSuffix,
			ExternalCredentialsIndex externalCredentialsIndex) {
		this.externalCredentials = externalCredentials;
		this.externalCredentialsIndex = externalCredentialsIndex;

		// Empty strings become null, because the determine and create methods test for null to
		// mean "not configured". Extractors must not be built before this call.
		branchExtractionPattern = StringUtils.nullIfEmpty(branchExtractionPattern);
		timestampExtractionPattern = StringUtils.nullIfEmpty(timestampExtractionPattern);
		prefixExtractionPattern = StringUtils.nullIfEmpty(prefixExtractionPattern);
		// An empty suffix becomes null, so hasPathSuffix is false for both null and empty.
		if (StringUtils.isEmpty(pathSuffix)) {
			this.pathSuffix = null;
		} else {
			this.pathSuffix = pathSuffix;
		}
	}

	/**
	 * Returns the external credentials as provided by the account service.
	 */
	public ExternalCredentials getExternalCredentials() {
		return externalCredentials;
	}

	/**
	 * Checks if a path suffix has been provided from the account service.
	 */
	public boolean hasPathSuffix() {
		return pathSuffix != null;
	}

	/**
	 * Returns the path suffix from the account service.
	 * 
	 * @see ArtifactoryRepositoryConnectorDescriptor#pathSuffix
	 */
	public String getPathSuffix() {
		return pathSuffix;
	}

	/**
	 * Returns a connected client using the account data provided by the account service. Artifactory will be accessed
	 * through the configured {@link #publicContextPath}
	 */
	public SimpleArtifactoryClient createClient() {
		// Defaults to the standard context path when empty, and stores that default in the field.
		// This differs from the descriptor, where an empty value means the server root.
		if (StringUtils.isEmpty(publicContextPath)) {
			publicContextPath = ArtifactoryRepositoryConnectorDescriptor.DEFAULT_ARTIFACTORY_PUBLIC_CONTEXT_PATH;

		}
		return new SimpleArtifactoryClient(externalCredentials.uri, externalCredentials.username,
				externalCredentials.password, publicContextPath);
	}

	/**
	 * Determines the branch name from the given archive path. Uses the {@link #branchExtractionPattern} configured by
	 * the user. If no such pattern is configured, the {@code defaultBranchName} is returned.
	 */
	public Optional<String> determineBranchName(String fullPath, String defaultBranchName) throws RepositoryException {
		// With no pattern, a value is always present. With a pattern, the result is empty when the
		// path does not match.
		if (branchExtractionPattern == null) {
			return Optional.of(defaultBranchName);
		}

		if (branchExtractor == null) {
			branchExtractor = PatternBasedItemPathExtractor.create(branchExtractionPattern);
		}
		return branchExtractor.extractFrom(fullPath);
	}

	/**
	 * Creates a timestamp resolver based on the {@link #timestampExtractionPattern} and
	 * {@link #timestampInterpretation} extraction settings. If no timestamp extraction pattern is configured, the
	 * revision is counted from the artifact creation timestamp based on Artifactory information.
	 */
	public IArtifactoryTimestampResolver createTimestampResolver(String repositoryIdentifier)
			throws RepositoryException {
		// With no pattern, the resolver uses the creation time. The interpretation setting is then
		// ignored, and the foreign tree is never loaded.
		if (timestampExtractionPattern == null) {
			return new RevisionFromItemCreationTimestampResolver();
		}

		// A new extractor is created on every call, unlike the cached branch and prefix
		// extractors.
		PatternBasedItemPathExtractor revisionExtractor = PatternBasedItemPathExtractor
				.create(timestampExtractionPattern);

		return new ItemPathInterpretingTimestampResolver(revisionExtractor,
				compileRevisionInterpretation(repositoryIdentifier), ignoreExtractionFailures);
	}

	/** Determines the filename prefix to prepend to the contents of the given archive. */
	public Optional<String> determineFilePrefix(String fullPath) throws RepositoryException {
		if (prefixExtractionPattern == null) {
			return Optional.empty();
		}

		if (prefixExtractor == null) {
			prefixExtractor = PatternBasedItemPathExtractor.create(prefixExtractionPattern);
		}
		return prefixExtractor.extractFrom(fullPath);
	}

	/**
	 * Creates the revision interpretation which interprets the timestamp or revision extracted from the artifact path
	 * according to {@link #timestampInterpretation} user configuration.
	 */
	private ERevisionInterpretationFactory.IRevisionInterpretation compileRevisionInterpretation(String repositoryIdentifier)
			throws RepositoryException {
		// Callers reach this only after the null check in createTimestampResolver.
		Preconditions.checkNotNull(timestampExtractionPattern);

		ERevisionInterpretationFactory.IRevisionInterpretation revisionInterpretation;
		try {
			// The foreign tree is loaded once per instance. Later changes to that tree are not
			// seen by this instance.
			if (loadedTree == null) {
				loadedTree = foreignCommitTreeIndex.loadTree();
			}

			List<ConnectorConfiguration> connectors = getConnectorConfigurations();
			ERepositoryConnector foreignRepositoryConnectorType = null;
			// A foreign identifier that is missing from the project's connectors, or is not a
			// repository connector, fails here. Without a project configuration every identifier
			// fails, because the connector list is empty.
			if (foreignRepositoryIdentifier != null) {
				foreignRepositoryConnectorType = ConnectorUtils.getRepositoryConnectorType(connectors,
								foreignRepositoryIdentifier)
						.orElseThrow(() -> new RepositoryException(
								"Connector with repository identifier " + foreignRepositoryIdentifier
										+ " must be a repository connector."));
			}
			ERevisionInterpretationFactory.RevisionInterpretationParameters revisionInterpretationParameters = new ERevisionInterpretationFactory.RevisionInterpretationParameters(
					externalCredentialsIndex, foreignRepositoryConnectorType, foreignRepositoryIdentifier, loadedTree,
					artifactoryCommitResolutionCacheIndex);
			revisionInterpretation = ERevisionInterpretationFactory.createFromDescriptor(timestampInterpretation,
					revisionInterpretationParameters);
			// The result is wrapped so that timestamps can be adjusted against the project's
			// connectors.
			return ArtifactoryCommitTimestampAdjustingDecorator.create(revisionInterpretation, connectors,
					repositoryIdentifier);
		} catch (StorageException e) {
			throw new RepositoryException(e);
		}
	}

	private List<ConnectorConfiguration> getConnectorConfigurations() throws StorageException {
		if (projectConfiguration == null) {
			return Collections.emptyList();
		}

		return projectConfiguration.getConnectors();
	}

	/** Returns the list of wildcard search patterns for the archive name. */
	public List<String> getNameSearchPatterns() {
		// Blank entries left by comma or newline splitting are dropped. A new filtered list is
		// returned on each call.
		return CollectionUtils.filter(nameSearchPatterns, s -> !StringUtils.isEmpty(s));
	}

	/** Returns the list of wildcard search patterns for the archive full path. */
	public List<String> getPathSearchPatterns() {
		return CollectionUtils.filter(pathSearchPatterns, s -> !StringUtils.isEmpty(s));
	}

	/** Return the number of days, or empty if changes of any age will be analyzed. */
	public Optional<Integer> getIgnoreChangesOlderThanDays() {
		// Empty means no age limit. This is the case when the descriptor left the value empty.
		return Optional.ofNullable(ignoreChangesOlderThanDays);
	}
}
