/*
 * Describes how an Artifactory connector is configured, checked and wired into the analysis. The
 * user sets the exposed fields. validate() compiles the extraction patterns, checks the timestamp
 * interpretation and contacts the server. setCommonParameters() turns the fields into named block
 * parameters and binds logical index names to per-repository index names. createIndexes() creates
 * those same indexes, so both methods must derive identical names from repositoryIdentifier. The
 * parameter names written here are the ones ArtifactoryRepositoryInfo reads through its
 * @StepParameter fields.
 */
package com.melnevo.index.repository.artifactory;

import com.melnevo.index.repository.base.CredentialsBasedRepositoryConnectorDescriptorBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.solmerio.engine.index.accounts.IExternalCredentialsProvider;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.ConfigExposed;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.index.configuration.model.EConfigVisibility;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.string.StringUtils;

/** Configuration of the Artifactory repository connector. */
public class ArtifactoryRepositoryConnectorDescriptor extends CredentialsBasedRepositoryConnectorDescriptorBase {

	/** Branch name used for all commits, since Artifactory has no branches. */
	public static final String DEFAULT_BRANCH_NAME = "master";

	/** Default public context path. */
	public static final String DEFAULT_ARTIFACTORY_PUBLIC_CONTEXT_PATH = "artifactory";

	// SUPPRESS_CHECKSTYLE No Javadoc for constants
	public static final String REPOSITORY_OPTION = "Repository";
	// SUPPRESS_CHECKSTYLE No Javadoc for constants
	public static final String BRANCH_EXTRACTION_PATTERN_OPTION = "Branch Extraction Pattern";
	// SUPPRESS_CHECKSTYLE No Javadoc for constants
	public static final String TIME_EXTRACTION_PATTERN_OPTION = "Timestamp Extraction Pattern";
	// SUPPRESS_CHECKSTYLE No Javadoc for constants
	public static final String PREFIX_EXTRACTION_PATTERN_OPTION = "Prefix Extraction Pattern";
	// SUPPRESS_CHECKSTYLE No Javadoc for constants
	public static final String TIMESTAMP_INTERPRETATION_OPTION = "Timestamp Interpretation";
	// SUPPRESS_CHECKSTYLE No Javadoc for constants
	public static final String NAME_SEARCH_PATTERN_OPTION = "Name Search Pattern";
	// SUPPRESS_CHECKSTYLE No Javadoc for constants
	public static final String PATH_SEARCH_PATTERN_OPTION = "Path Search Pattern";
	// SUPPRESS_CHECKSTYLE No Javadoc for constants
	public static final String PUBLIC_CONTEXT_PATH_OPTION = "Public Context Path";

	/**
	 * Required: checkConnection rejects an empty value before any server call, and the repository
	 * must exist and be readable with the configured credentials.
	 */
	@ConfigExposed(name = REPOSITORY_OPTION, description = "The name of the repository to read from.")
	/* package */ String repositoryName;

	/** Comma-separated wildcard patterns by which to search for archive files. */
	@ConfigExposed(name = NAME_SEARCH_PATTERN_OPTION,
			description = "The pattern on the simple name used for finding archive files. Supported wildcards are '*' and '?'. Separate multiple patterns with comma or newline.")
	/* package */ List<String> nameSearchPatterns = new ArrayList<>(Arrays.asList("*.zip"));

	/**
	 * Starts empty. Empty entries are dropped by ArtifactoryRepositoryInfo.getPathSearchPatterns,
	 * so a blank line in the setting adds no pattern.
	 */
	@ConfigExposed(name = PATH_SEARCH_PATTERN_OPTION,
			description = "The pattern on the full path used for finding archive files. Supported wildcards are '*' and '?'. Separate multiple patterns with comma or newline.")
	/* package */ List<String> pathSearchPatterns = new ArrayList<>();

	/**
	 * Defaults to "artifactory". It is handed to SimpleArtifactoryClient by checkConnection here
	 * and, on the step side, by ArtifactoryRepositoryInfo.createClient.
	 */
	@ConfigExposed(name = PUBLIC_CONTEXT_PATH_OPTION, description = "The path which will be publicly used to access Artifactory. If Artifactory is accessible on the root of the server leave empty.")
	/* package */ String publicContextPath = DEFAULT_ARTIFACTORY_PUBLIC_CONTEXT_PATH;

	/**
	 * Null by default. ArtifactoryRepositoryInfo turns an empty value into null and then uses the
	 * default branch name "master" for every archive.
	 */
	@ConfigExposed(name = BRANCH_EXTRACTION_PATTERN_OPTION, description = "Pattern used to extract the branch name from "
			+ "the full path. A regex pattern with exactly one capturing group. The group is used to find the branch "
			+ "name from the archive's path.", visibility = EConfigVisibility.ADVANCED)
	/* package */ String branchExtractionPattern;

	/**
	 * When unset or empty, the step uses RevisionFromItemCreationTimestampResolver instead of
	 * interpreting a value from the path.
	 */
	@ConfigExposed(name = TIME_EXTRACTION_PATTERN_OPTION, description = "Pattern used to extract the timestamp or "
			+ "revision from the full path. A regex pattern with exactly one capturing group. The group is used to "
			+ "find the timestamp name from the archive's path. If this is empty, the creation date from Artifactory will be used.",
			visibility = EConfigVisibility.ADVANCED)
	/* package */ String timestampExtractionPattern;

	/**
	 * Kept as text and forwarded only when non-empty. The step reads it as an Integer, and with no
	 * parameter its getIgnoreChangesOlderThanDays returns empty, meaning no age limit.
	 */
	@ConfigExposed(name = "Max Change Detection Age", description = "Normally Melnevo will detect "
			+ "changes to the history of the artifactory downloads for an unlimited amount of days. Add a number of days "
			+ "here, after which Melnevo will stop looking for changes in commits that are older "
			+ "than the given amout of days. Defaults to 14 days.", visibility = EConfigVisibility.ADVANCED, changeRequiresReAnalysis = false)
	/* package */ String ignoreChangesOlderThanDays = "14";

	/**
	 * Parsed by ERevisionInterpretationFactory. When that factory yields a referenced connector
	 * id, the foreign connector's commit tree is bound instead of the dummy one.
	 */
	@ConfigExposed(name = TIMESTAMP_INTERPRETATION_OPTION,
			description = "Describes how to interpret the value from timestamp extraction. Possible values are "
					+ "'date:pattern', where pattern is a Java time format descriptor, 'timestamp:seconds' and "
					+ "'timestamp:millis' for unix timestamps in seconds or milliseconds, 'connector:repository-identifier' "
					+ "to interpret the value as a revision of a connector in the same project, 'svn:account-name' "
					+ "to interpret the value as a Subversion revision, and 'git:account-name' to interpret the "
					+ "value as a git commit hash for a repository using the 'File System' connector.", visibility = EConfigVisibility.ADVANCED)
	/* package */ String timestampInterpretation = "date:yyyyMMdd-HHmmss";

	/**
	 * When unset or empty, ArtifactoryRepositoryInfo.determineFilePrefix returns an empty Optional
	 * and no prefix is prepended.
	 */
	@ConfigExposed(name = PREFIX_EXTRACTION_PATTERN_OPTION, description = "Pattern used to extract an additional "
			+ "prefix that is placed before the name of files extracted from the ZIP files. A regex pattern with "
			+ "exactly one capturing group. The group is used to find the prefix from the archive's path. If this "
			+ "is empty, no prefix will be used.",
			visibility = EConfigVisibility.ADVANCED)
	/* package */ String prefixExtractionPattern;

	/**
	 * Forwarded as the string "true" or "false" and passed on to
	 * ItemPathInterpretingTimestampResolver when a timestamp extraction pattern is set.
	 */
	@ConfigExposed(name = "Ignore extraction failures", description = "When checked, Melnevo will try to ignore "
			+ "errors during timestamp extraction according to the given extraction pattern. This can be useful when "
			+ "many non-conforming paths are expected to be analyzed alongside the conforming paths. When this is "
			+ "unchecked, such errors will stop the import until they are corrected (to avoid importing inconsistent "
			+ "data), when checked the non-conforming path will be skipped but all conforming paths will still be imported.",
			visibility = EConfigVisibility.EXPERT, changeRequiresReAnalysis = false)
	/* package */ boolean ignoreExtractionFailures;

	/**
	 * Null until init runs, so validate and validateRevision must only be called after init; both
	 * hand it to RevisionInterpretationParameters.
	 */
	private transient IExternalCredentialsProvider externalCredentialsProvider;

	/** Constructor. */
	public ArtifactoryRepositoryConnectorDescriptor() {
		// Every commit is placed on DEFAULT_BRANCH_NAME unless a branch extraction pattern yields
		// another name.
		super(ERepositoryConnector.ARTIFACTORY, DEFAULT_BRANCH_NAME);
		autoExpose();
	}

	@Override
	public void init(ConfigurationInitializationContext context) throws ProjectConfigurationException {
		super.init(context);
		// Stored for the revision interpretation checks, which run after configuration has been
		// initialized.
		externalCredentialsProvider = context.getExternalCredentialsProvider();
	}

	/** {@inheritDoc} */
	@Override
	protected String getChangeRetrieverBlockName() {
		return ArtifactoryChangeRetriever.class.getName();
	}

	/** {@inheritDoc} */
	@Override
	protected String getContentUpdaterBlockName() {
		return ArtifactoryContentUpdater.class.getName();
	}

	/** {@inheritDoc} */
	@Override
	protected void setCommonParameters(TriggerBuilder trigger) throws ProjectConfigurationException {
		// Each name here matches a @StepParameter value in ArtifactoryRepositoryInfo; renaming one
		// side without the other leaves the step field unset.
		trigger.addBlockParameter("repository-name", repositoryName);
		trigger.addBlockParameters("name-search-pattern", nameSearchPatterns);
		trigger.addBlockParameters("path-search-pattern", pathSearchPatterns);
		trigger.addBlockParameter("public-context-path", publicContextPath);
		trigger.addBlockParameter("branch-extraction-pattern", branchExtractionPattern);
		trigger.addBlockParameter("timestamp-extraction-pattern", timestampExtractionPattern);
		trigger.addBlockParameter("timestamp-interpretation", timestampInterpretation);
		trigger.addBlockParameter("prefix-extraction-pattern", prefixExtractionPattern);
		// The boolean is written as the text "true" or "false".
		trigger.addBlockParameter("ignore-extraction-failures", Boolean.toString(ignoreExtractionFailures));
		// Sends "true" when reportMapping holds any entry.
		trigger.addBlockParameter("has-external-report-mapping", Boolean.toString(!reportMapping.isEmpty()));
		// Skipping an empty value keeps the step's Integer field null rather than feeding it empty
		// text.
		if (!StringUtils.isEmpty(ignoreChangesOlderThanDays)) {
			trigger.addBlockParameter("ignore-changes-older-than-days", ignoreChangesOlderThanDays);
		}

		// Binds the logical index name used by ArtifactoryRepositoryInfo.archiveIndex to the
		// per-repository name that createIndexes creates.
		trigger.renameIndex("artifactory-archive-content",
				ArtifactoryArchiveIndex.createIndexName(repositoryIdentifier));
		// Must equal the name built in createIndexes; for repositoryIdentifier "builds" both give
		// "builds-artifactory-commit-resolution-cache".
		trigger.renameIndex("artifactory-commit-resolution-cache",
				repositoryIdentifier + "-artifactory-commit-resolution-cache");
		try {
			Optional<String> repositoryId = ERevisionInterpretationFactory
					.getReferencedConnectorId(timestampInterpretation);
			// With a referenced connector id, the step reads that connector's commit tree and also
			// learns its identifier, which ArtifactoryRepositoryInfo uses to look up the connector
			// type.
			if (repositoryId.isPresent()) {
				trigger.renameIndex(ArtifactoryRepositoryInfo.FOREIGN_COMMIT_TREE_INDEX_NAME,
						getCommitTreeName(repositoryId.get()));
				trigger.addBlockParameter(ArtifactoryRepositoryInfo.FOREIGN_REPOSITORY_IDENTIFIER, repositoryId.get());
			} else {
				// With no referenced connector the foreign tree name still needs a target, because
				// ArtifactoryRepositoryInfo.compileRevisionInterpretation loads
				// foreignCommitTreeIndex whenever a timestamp pattern is set; createIndexes
				// creates this dummy index in exactly this case.
				trigger.renameIndex(ArtifactoryRepositoryInfo.FOREIGN_COMMIT_TREE_INDEX_NAME,
						getDummyCommitTreeName());
			}
		} catch (RepositoryException e) {
			throw new ProjectConfigurationException(e);
		}

		// Runs after the renames and parameters above, so the base class adds its own parameters
		// last.
		super.setCommonParameters(trigger);
	}

	/** {@inheritDoc} */
	@Override
	protected void createIndexes(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// The base indexes come first, then the connector's own indexes under the names bound in
		// setCommonParameters.
		super.createIndexes(proxy);

		proxy.createProjectIndex(ArtifactoryCommitResolutionCacheIndex.class,
				repositoryIdentifier + "-artifactory-commit-resolution-cache");
		proxy.createProjectIndex(ArtifactoryArchiveIndex.class,
				ArtifactoryArchiveIndex.createIndexName(repositoryIdentifier));

		try {
			// Uses the same check as setCommonParameters, so the dummy tree is created exactly
			// when the foreign tree name is bound to it.
			boolean shouldCreateDummyCommitTree = ERevisionInterpretationFactory
					.getReferencedConnectorId(timestampInterpretation).isEmpty();
			if (shouldCreateDummyCommitTree) {
				proxy.createProjectIndex(CommitTreeIndex.class, getDummyCommitTreeName());
			}
		} catch (RepositoryException e) {
			throw new ProjectConfigurationException(e);
		}
	}

	/**
	 * The name of an empty commit tree used for revision interpretation when no foreign connector is referenced.
	 */
	private String getDummyCommitTreeName() {
		// Prefixes the connector's own commit tree name, so each repository identifier gets a
		// distinct dummy tree.
		return "dummy-" + getCommitTreeName();
	}

	/** {@inheritDoc} */
	@Override
	public void validate() throws ConnectorValidationException {
		super.validate();

		// Local checks run before checkConnection, so a malformed pattern or interpretation is
		// reported without contacting the server.
		checkExtractionPattern("branch", branchExtractionPattern);
		checkExtractionPattern("timestamp", timestampExtractionPattern);
		checkExtractionPattern("prefix", prefixExtractionPattern);

		checkTimestampInterpretation();

		checkConnection();
	}

	/** Checks whether the given extraction pattern is a valid regular expression. */
	private static void checkExtractionPattern(String patternName, String pattern)
			throws ConnectorValidationException {
		// Null and empty mean "not configured", matching ArtifactoryRepositoryInfo, which turns
		// empty patterns into null.
		if (StringUtils.isEmpty(pattern)) {
			return;
		}
		try {
			// Only the regex syntax is checked here; the compiled pattern is discarded.
			Pattern.compile(pattern);
		} catch (PatternSyntaxException e) {
			// The message names the setting, for example "Invalid branch pattern '(': ", followed
			// by the parser's text.
			throw new ConnectorValidationException("Invalid " + patternName + " pattern '" + pattern + "': "
					+ e.getMessage(), e);
		}
	}

	/**
	 * Checks if it is a valid revision interpretation
	 */
	private void checkTimestampInterpretation() throws ConnectorValidationException {
		try {
			// Another connector's revisions can only be resolved against its commit tree, which is
			// not available during validation.
			if(ERevisionInterpretationFactory.getReferencedConnectorId(timestampInterpretation).isPresent()) {
				// A revision interpretation referencing another connector can't be checked here.
				return;
			}

			// Revision interpreter throws an exception at creation time if it is an invalid revision pattern.
			ERevisionInterpretationFactory.RevisionInterpretationParameters revisionInterpretationParameters =
					new ERevisionInterpretationFactory.RevisionInterpretationParameters(externalCredentialsProvider);
			// The result is discarded; only the RepositoryException thrown for a malformed
			// descriptor matters.
			ERevisionInterpretationFactory.createFromDescriptor(timestampInterpretation, revisionInterpretationParameters);
		} catch (RepositoryException e) {
			throw new ConnectorValidationException(e);
		}
	}

	/** Checks access to the Artifactory server. */
	private void checkConnection() throws ConnectorValidationException {
		if (StringUtils.isEmpty(repositoryName)) {
			throw new ConnectorValidationException("Repository name not provided!");
		}

		try {
			// A fresh client is built from the base class's url, username and password; a false
			// result and a RepositoryException are reported with different messages.
			if (!new SimpleArtifactoryClient(url, username, password, publicContextPath)
					.repositoryExists(repositoryName)) {
				throw new ConnectorValidationException(
						"Repository '" + repositoryName + "' does not exist or is not readable for user '" + username
								+ "'!");
			}
		} catch (RepositoryException e) {
			throw new ConnectorValidationException("Could not connect to artifactory: " + e.getMessage(), e);
		} catch (ProjectConfigurationException e) {
			throw new ConnectorValidationException(e);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected boolean validateRevision(String revision) {
		try {
			// An exception from getReferencedConnectorId itself also lands in the catch below and
			// makes the revision invalid.
			if(ERevisionInterpretationFactory.getReferencedConnectorId(timestampInterpretation).isPresent()) {
				// A revision interpretation referencing another connector can't be checked here.
				return true;
			}

			// Revision interpreter throws an exception at parsing time if it is an invalid revision pattern.
			ERevisionInterpretationFactory.RevisionInterpretationParameters revisionInterpretationParameters =
					new ERevisionInterpretationFactory.RevisionInterpretationParameters(externalCredentialsProvider);
			// Interprets the revision on the default branch; any RepositoryException, whether from
			// creation or interpretation, turns into false instead of propagating.
			ERevisionInterpretationFactory.createFromDescriptor(timestampInterpretation, revisionInterpretationParameters)
					.interpretRevision(revision, defaultBranchName);
			return true;
		} catch (RepositoryException e) {
			return false;
		}
	}

	/** {@inheritDoc} */
	@Override
	public String getRepositoryUrl() {
		// The URL combines the server url, the repository name and pathSuffix.
		return concatenateAllNonEmpty(url, repositoryName, pathSuffix);
	}

	/** {@inheritDoc} */
	@Override
	protected void handlePathSuffix() {
		// Nothing, no use of path suffix
	}
}
