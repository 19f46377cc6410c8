/*
 * Describes a connector that reads archives from an artifact store: it holds the options a user
 * sets, checks them, and turns them into block parameters and index names for the analysis
 * pipeline. Project setup calls setCommonParameters to copy the options onto the trigger and
 * createIndexes to create indexes. Both methods read timestampInterpretation and decide the same
 * way whether it references another connector, so the dummy commit tree index that the trigger is
 * pointed at is also the one that gets created. init stores the credentials provider that validate
 * and validateRevision later use to build revision interpretations, so it must run before them.
 * Subclasses supply the archive index, the connection check, the repository or bucket name and the
 * exclude patterns.
 */
package com.melnevo.index.repository.artifact_store;

import com.melnevo.index.repository.artifact_store.ERevisionInterpretationFactory.RevisionInterpretationParameters;
import com.melnevo.index.repository.artifact_store.artifactory.ArtifactoryChangeRetriever;
import com.melnevo.index.repository.artifact_store.artifactory.ArtifactoryContentUpdater;
import com.melnevo.index.repository.base.CredentialsBasedRepositoryConnectorDescriptorBase;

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
import org.solmerio.lib.commons.filesystem.AntPatternUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** Base descriptor for a connector reading archives from an artifact store. */
public abstract class ArtifactStoreRepositoryConnectorDescriptorBase
		extends CredentialsBasedRepositoryConnectorDescriptorBase {

	/** Default branch name. */
	public static final String DEFAULT_BRANCH_NAME = "master";

	/** The extraction pattern name. */
	@ConfigExposed(name = BRANCH_EXTRACTION_PATTERN_OPTION, description = "Pattern used to extract the branch name from the full path. A regex pattern with exactly one capturing group. The group is used to find the branch name from the archive's path.", visibility = EConfigVisibility.ADVANCED)
	public String branchExtractionPattern;

	/** The timestamp extraction pattern name. */
	@ConfigExposed(name = TIME_EXTRACTION_PATTERN_OPTION, description = "Pattern used to extract the timestamp or revision from the full path. A regex pattern with exactly one capturing group. The group is used to find the timestamp name from the archive's path. If this is empty, the creation date from the artifact store will be used.", visibility = EConfigVisibility.ADVANCED)
	public String timestampExtractionPattern;

	/** Number of days after which changes are no longer detected. */
	@ConfigExposed(name = "Max Change Detection Age", description = "Normally Melnevo will detect changes to the history of the artifact store downloads for an unlimited amount of days. Add a number of days here, after which Melnevo will stop looking for changes in commits that are older than the given amout of days. Defaults to 14 days.", visibility = EConfigVisibility.ADVANCED, changeRequiresReAnalysis = false)
	String ignoreChangesOlderThanDays = "14";

	/** The timestamp interpretation name. */
	@ConfigExposed(name = TIMESTAMP_INTERPRETATION_OPTION, description = "Describes how to interpret the value from timestamp extraction. Possible values are 'date:pattern', where pattern is a Java time format descriptor, 'timestamp:seconds' and 'timestamp:millis' for unix timestamps in seconds or milliseconds, "
			+ "'connector:repository-identifier' to interpret the value as a revision of a connector in the same project, "
			+ "'svn:account-name' to interpret the value as a Subversion revision, "
			+ "and 'git:account-name' to interpret the value as a git commit hash for a repository using the 'File System' connector.", visibility = EConfigVisibility.ADVANCED)
	public String timestampInterpretation = "date:yyyyMMdd-HHmmss";

	/**
	 * The extraction pattern name for the file prefix (that will be placed before
	 * the name of the file on disk).
	 */
	@ConfigExposed(name = PREFIX_EXTRACTION_PATTERN_OPTION, description = "Pattern used to extract an "
			+ "additional prefix that is placed before the name of files extracted from the ZIP files. A regex pattern with exactly one capturing group. The "
			+ "group is used to find the prefix from the archive's path. If this is empty, no prefix will be used.", visibility = EConfigVisibility.ADVANCED)
	String prefixExtractionPattern;

	/** Option for ignoring extraction failures. */
	@ConfigExposed(name = "Ignore extraction failures", description = "When checked, Melnevo will try to ignore errors during timestamp extraction "
			+ "according to the given extraction pattern. This can be useful when many non-conforming paths are expected to be analyzed "
			+ "alongside the conforming paths. When this is unchecked, such errors will stop the import until they are corrected (to "
			+ "avoid importing inconsistent data), when checked the non-conforming path will be skipped but all conforming paths will "
			+ "still be imported.", visibility = EConfigVisibility.EXPERT, changeRequiresReAnalysis = false)
	boolean ignoreExtractionFailures;

	/**
	 * Option for keeping only the newest archive among archives with the same
	 * simple name that are mapped to the same revision.
	 */
	@ConfigExposed(name = "Filter duplicate archives per revision", description = "When activated, Melnevo will "
			+ "only keep the newest archive for all archives with the same simple name (without path) that are mapped "
			+ "to the same revision.", visibility = EConfigVisibility.EXPERT)
	boolean filterDuplicateArchivesPerRevision = false;

	/**
	 * Provider that allows to get credentials from our credentials connector, if
	 * needed.
	 */
	private transient IExternalCredentialsProvider externalCredentialsProvider;

	/** Extraction pattern option key. */
	public static final String BRANCH_EXTRACTION_PATTERN_OPTION = "Branch Extraction Pattern";

	/** Time extraction pattern option key. */
	public static final String TIME_EXTRACTION_PATTERN_OPTION = "Timestamp Extraction Pattern";

	/** Prefix extraction pattern option key. */
	public static final String PREFIX_EXTRACTION_PATTERN_OPTION = "Prefix Extraction Pattern";

	/** Timestamp interpretation option key. */
	public static final String TIMESTAMP_INTERPRETATION_OPTION = "Timestamp Interpretation";

	/** Public context path option key. */
	public static final String PUBLIC_CONTEXT_PATH_OPTION = "Public Context Path";

	/**
	 * Constructor.
	 *
	 * @param type the repository connector this descriptor represents
	 */
	protected ArtifactStoreRepositoryConnectorDescriptorBase(ERepositoryConnector type, String defaultBranch) {
		super(type, defaultBranch);
	}

	@Override
	public void init(ConfigurationInitializationContext context) throws ProjectConfigurationException {
		super.init(context);
		// Kept for checkTimestampInterpretation and validateRevision, which pass it into
		// RevisionInterpretationParameters; the field is transient, so Java serialization skips it
		// and it is set again on each init.
		externalCredentialsProvider = context.getExternalCredentialsProvider();
	}

	@Override
	protected String getChangeRetrieverBlockName() {
		// The block name is the fully qualified class name of the change retriever class.
		return ArtifactoryChangeRetriever.class.getName();
	}

	/** {@inheritDoc} */
	@Override
	protected String getContentUpdaterBlockName() {
		return ArtifactoryContentUpdater.class.getName();
	}

	@Override
	protected void setCommonParameters(TriggerBuilder trigger, ProjectCreationProxy proxy)
			throws ProjectConfigurationException {

		// Each option becomes a string block parameter under the key that the info class binds
		// through its StepParameter field; completeInfo on the info side turns empty patterns into
		// null, and a null pattern disables that extraction.
		trigger.addBlockParameter(
				ArtifactStoreRepositoryInfoBase.BRANCH_EXTRACTION_PATTERN_PARAMETER, branchExtractionPattern);
		trigger.addBlockParameter(
				ArtifactStoreRepositoryInfoBase.TIMESTAMP_EXTRACTION_PATTERN_PARAMETER, timestampExtractionPattern);
		trigger.addBlockParameter(
				ArtifactStoreRepositoryInfoBase.TIMESTAMP_INTERPRETATION_PARAMETER, timestampInterpretation);
		trigger.addBlockParameter(
				ArtifactStoreRepositoryInfoBase.PREFIX_EXTRACTION_PATTERN_PARAMETER, prefixExtractionPattern);
		// Booleans are sent as the strings "true" or "false".
		trigger.addBlockParameter(
				ArtifactStoreRepositoryInfoBase.IGNORE_EXTRACTION_FAILURES_PARAMETER,
				Boolean.toString(ignoreExtractionFailures));
		trigger.addBlockParameter(
				ArtifactStoreRepositoryInfoBase.FILTER_DUPLICATE_ARCHIVES_PER_REVISION,
				Boolean.toString(filterDuplicateArchivesPerRevision));
		// The day limit is only sent when set; the default is "14". Without this parameter the
		// info's Integer field stays null and getIgnoreChangesOlderThanDays returns empty.
		if (!StringUtils.isEmpty(ignoreChangesOlderThanDays)) {
			trigger.addBlockParameter(ArtifactStoreRepositoryInfoBase.IGNORE_CHANGES_OLDER_THAN_DAYS_PARAMETER,
					ignoreChangesOlderThanDays);
		}

		// Lets the subclass give its archive index a connector-specific name before the foreign
		// commit tree index is mapped.
		renameArchiveIndex(trigger);

		try {
			// When the interpretation refers to another connector, the foreign-commit-tree index
			// is bound to that connector's commit tree, and its id is passed so the info can look
			// up the connector's type.
			Optional<String> repositoryId = ERevisionInterpretationFactory
					.getReferencedConnectorId(timestampInterpretation);
			if (repositoryId.isPresent()) {
				trigger.renameIndex(ArtifactStoreRepositoryInfoBase.FOREIGN_COMMIT_TREE_INDEX_NAME,
						getCommitTreeName(repositoryId.get()));
				trigger.addBlockParameter(ArtifactStoreRepositoryInfoBase.FOREIGN_REPOSITORY_IDENTIFIER,
						repositoryId.get());
			} else {
				// Without a referenced connector the index name still has to be bound, so it
				// points at this connector's dummy tree, which createIndexes creates.
				trigger.renameIndex(ArtifactStoreRepositoryInfoBase.FOREIGN_COMMIT_TREE_INDEX_NAME,
						getDummyCommitTreeName());
			}
		} catch (RepositoryException e) {
			// Parsing the interpretation descriptor can fail with RepositoryException; the failure
			// is reported as a configuration error.
			throw new ProjectConfigurationException(e);
		}

		// Superclass parameters are added last, after all the artifact-store specific ones.
		super.setCommonParameters(trigger, proxy);
	}

	@Override
	protected void createIndexes(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		super.createIndexes(proxy);
		// The archive index comes from the subclass and is added to the superclass indexes.
		createArchiveIndex(proxy);

		// Without a referenced connector, the foreign commit tree index is renamed
		// to the dummy index in setCommonParameters(), so it has to exist
		try {
			if (ERevisionInterpretationFactory.getReferencedConnectorId(timestampInterpretation).isEmpty()) {
				// Created as a CommitTreeIndex because the info block reads the
				// foreign-commit-tree index into a CommitTreeIndex field.
				proxy.createProjectIndex(CommitTreeIndex.class, getDummyCommitTreeName());
			}
		} catch (RepositoryException e) {
			throw new ProjectConfigurationException(e);
		}
	}

	/** Creates the needed index for the archive. */
	protected abstract void createArchiveIndex(ProjectCreationProxy proxy) throws ProjectConfigurationException;

	/** Renames the archive index in the pipeline to ensure its uniqueness. */
	protected abstract void renameArchiveIndex(TriggerBuilder trigger);

	private String getDummyCommitTreeName() {
		// Example: a commit tree name "t" gives "dummy-t", so each connector's dummy index is
		// distinct whenever its commit tree name is.
		return "dummy-" + getCommitTreeName();
	}

	@Override
	public void validate() throws ConnectorValidationException {
		// Checks run in order and the first failure throws, so checkConnection only runs once all
		// patterns and the interpretation are valid.
		super.validate();

		checkExtractionPattern("branch", branchExtractionPattern);
		checkExtractionPattern("timestamp", timestampExtractionPattern);
		checkExtractionPattern("prefix", prefixExtractionPattern);
		checkTimestampInterpretation();
		checkConnection();
		checkZipExcludePattern();
	}

	/**
	 * Unset patterns pass; any other pattern must compile as a Java regex. Example: a branch
	 * pattern "(" fails with "Invalid branch pattern '(': " followed by the parser's message.
	 */
	private static void checkExtractionPattern(String patternName, String pattern)
			throws ConnectorValidationException {
		if (StringUtils.isEmpty(pattern)) {
			return;
		}

		try {
			Pattern.compile(pattern);
		} catch (PatternSyntaxException e) {
			throw new ConnectorValidationException("Invalid " + patternName + " pattern '" + pattern + "': "
					+ e.getMessage(), e);
		}
	}

	/** Checks if the timestamp interpretation property is valid. */
	private void checkTimestampInterpretation() throws ConnectorValidationException {
		try {
			// A connector reference is accepted without building an interpretation.
			if (ERevisionInterpretationFactory.getReferencedConnectorId(timestampInterpretation).isPresent()) {
				return;
			}

			// The interpretation is built only to see whether the descriptor parses; the result is
			// discarded, and a bad descriptor throws RepositoryException.
			RevisionInterpretationParameters parameters = new RevisionInterpretationParameters(
					externalCredentialsProvider);
			ERevisionInterpretationFactory.createFromDescriptor(timestampInterpretation, parameters);

			// Runs only after the descriptor has parsed. Example: "date:YYYYMMdd" starts with
			// "date" and contains "Y", so it is rejected; the default "date:yyyyMMdd-HHmmss" has
			// no uppercase Y and passes.
			if (timestampInterpretation.toLowerCase().startsWith(ERevisionInterpretationFactory.DATE.name()
					.toLowerCase()) && timestampInterpretation.contains("Y")) {
				throw new ConnectorValidationException("Found uppercase 'Y' in date pattern '"
						+ timestampInterpretation + "', which refers to the week year. You will probably want to "
						+ "use lowercase 'y' instead.");
			}
		} catch (RepositoryException e) {
			throw new ConnectorValidationException(e);
		}
	}

	/**
	 * Each exclude pattern must convert as an ant pattern; the first one that fails stops
	 * validation, and the error gives its text and the parser message.
	 */
	private void checkZipExcludePattern() throws ConnectorValidationException {
		for (String pattern : getExcludePatterns()) {
			try {
				AntPatternUtils.convertPattern(pattern, false);
			} catch (PatternSyntaxException e) {
				throw new ConnectorValidationException("Failed to parse ant pattern '" + pattern + "': "
						+ e.getMessage(), e);
			}
		}
	}

	/**
	 * Called from validate after the pattern and interpretation checks.
	 */
	protected abstract void checkConnection() throws ConnectorValidationException;

	/** Checks if the given revision can be interpreted by the connector. */
	@Override
	protected boolean validateRevision(String revision) {
		try {
			// With a referenced connector, any revision is accepted as is.
			if (ERevisionInterpretationFactory.getReferencedConnectorId(timestampInterpretation).isPresent()) {
				return true;
			}

			RevisionInterpretationParameters parameters = new RevisionInterpretationParameters(
					externalCredentialsProvider);
			// Interprets the revision against the default branch name, using an interpretation
			// built only from the credentials provider, so init must have run first.
			ERevisionInterpretationFactory.createFromDescriptor(timestampInterpretation, parameters).interpretRevision(
					revision, defaultBranchName);
		} catch (RepositoryException e) {
			// Any RepositoryException, whether from parsing the descriptor or from interpreting
			// the revision, marks the revision as invalid.
			return false;
		}
		return true;
	}

	/** Returns full URL to the repository. */
	@Override
	public String getRepositoryUrl() {
		// Joins the base URL, the repository or bucket name and the path suffix, in that order.
		return concatenateAllNonEmpty(url, getRepositoryOrBucketName(), pathSuffix);
	}

	@Override
	protected void handlePathSuffix() {
		// Path suffix is handled by repository URL, therefore ignore the inherited
		// behavior
	}

	/** Returns the name of the repository or bucket used by the connector. */
	protected abstract String getRepositoryOrBucketName();

	/** Returns the list of ant patterns that is used to exclude zip files. */
	protected abstract List<String> getExcludePatterns();

}
