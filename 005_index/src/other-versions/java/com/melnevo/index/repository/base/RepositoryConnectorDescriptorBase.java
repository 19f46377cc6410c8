package com.melnevo.index.repository.base;

import eu.cqse.check.framework.scanner.ELanguage;

import java.nio.charset.Charset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.solmerio.engine.core.pattern.StringTransformation;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.ConfigExposed;
import org.solmerio.engine.index.configuration.model.ConnectorDescriptorBase;
import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.index.configuration.model.EConfigVisibility;
import org.solmerio.engine.index.configuration.model.EConnectorType;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.configuration.project.ConnectorUtils;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ESchedulingParameter;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.repository.RepositoryChangeIndex;
import org.solmerio.engine.index.repository.RepositoryCommitIssueMappingSynchronizer;
import org.solmerio.engine.index.repository.RepositoryOriginalPathIndex;
import org.solmerio.engine.index.repository.base.CommitTreeConnectorDescriptor;
import org.solmerio.engine.index.repository.base.RepositoryToTriggerMappingIndex;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.shared.EReportFormat;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.filesystem.AntPatternUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** Base class for repository connectors. */
public abstract class RepositoryConnectorDescriptorBase extends ConnectorDescriptorBase implements CommitTreeConnectorDescriptor {

	/** Field name for specifying language mapping. */
	public static final String LANGUAGE_MAPPING_PARAMETER = "Language mapping";

	/** Field name for specifying the start revision or date to be analyzed. */
	public static final String START_REVISION_PARAMETER_NAME = "Start revision";

	/** Field name for specifying the end revision or date to be analyzed. */
	public static final String END_REVISION_PARAMETER_NAME = "End revision";

	/** Field name for specifying report imports. */
	public static final String ANALYSIS_REPORT_MAPPING_NAME = "Analysis report mapping";
	
	/** Name of the parameter for the repository identifier */
	public static final String REPOSITORY_IDENTIFIER_PARAMETER_NAME = "Repository identifier";

	/** Name of the parameter for the default branch name. */
	public static final String DEFAULT_BRANCH_NAME_PARAMETER_NAME = "Default branch name";
	
	/** Name of the parameter for the code include patterns. */
	public static final String INCLUDED_FILE_NAMES_PARAMETER_NAME = "Included file names";
	
	/** Name of the parameter for the code exclude patterns. */
	public static final String EXCLUDED_FILE_NAMES_PARAMETER_NAME = "Excluded file names";
	
	/**
	 * This message is shared by the assertion in getDefaultBranchName and by
	 * validateDefaultBranchName, so users see the same text from both.
	 */
	private static final String CONFIGURE_DEFAULT_BRANCH_ERROR_MESSAGE = "The default branch name must not be empty.";
	/**
	 * Use a system property (pattern) to configure the extraction of an issue ID
	 * from the commit message. This configuration is deployment specific and thus
	 * not part of the UI configuration.
	 */
	private static final String ISSUE_CSV_COMMIT_MESSAGE_MAPPING = System
			.getProperty("com.melnevo.issue-csv.pattern", "(\\d+)");

	/** Name of the parameter for the branches to include. */
	public static final String INCLUDED_BRANCHES_PARAMETER_NAME = "Included branches";

	/** Name of the parameter for the branches to exclude. */
	public static final String EXCLUDED_BRANCHES_PARAMETER_NAME = "Excluded branches";

	/** Name of the parameter for the test code include patterns. */
	public static final String TEST_CODE_INCLUDE_PARAMETER_NAME = "Test-code path pattern";

	/** Name of the parameter for the test code exclude patterns. */
	public static final String TEST_CODE_EXCLUDE_PARAMETER_NAME = "Test-code path exclude pattern";

	/** Name for parameter that enables branch analysis. */
	public static final String ENABLE_BRANCH_ANALYSIS_PARAMETER_NAME = "Enable branch analysis";

	/** Name for parameter specifying at which file size files should be excluded from loading. */
	public static final String FILE_SIZE_EXCLUDE_PARAMETER_NAME = "File-size exclude";

	private static final Pattern REPOSITORY_IDENTIFIER_PATTERN = Pattern.compile("[a-zA-Z0-9_-]+");
	/**
	 * This hint is appended to the descriptions of the text filter and content exclude options,
	 * because both take Java regular expressions separated by commas.
	 */
	private static final String ESCAPE_IN_JAVA_REGEX_HINT = "\nMake sure to escape reserved characters like '(', ')' or '.' as well as commas "
			+ "properly with the escape character '\\'. ";

	/** A unique identifier used to reference the repository. This is also shown in the UI. */
	@ConfigExposed(name = REPOSITORY_IDENTIFIER_PARAMETER_NAME, description = "A unique identifier used to reference the repository. "
			+ "This is also shown in the UI and should have a meaningful value.")
	protected String repositoryIdentifier = "repository1";

	/** The name of the default branch. */
	@ConfigExposed(name = DEFAULT_BRANCH_NAME_PARAMETER_NAME, visibility = EConfigVisibility.ADVANCED, description =
			"The name of the default branch. This branch is used as the default in the Web UI "
					+ "and as the target for external uploads, if no other branch is chosen/specified. "
					+ "This setting needs to be identical over all repository connectors configured "
					+ "for this project. Must not be empty, but can be set to any value if branching is "
					+ "disabled.")
	protected String defaultBranchName;

	/** Patterns for test code. */
	@ConfigExposed(name = TEST_CODE_INCLUDE_PARAMETER_NAME, visibility = EConfigVisibility.EXPERT, multilineText = true, description = "Ant patterns describing the"
			+ " file paths to be considered test code. Files that match one of the given patterns are considered"
			+ " to be test code unless also matched by a pattern in `" + TEST_CODE_EXCLUDE_PARAMETER_NAME + "`. Patterns can be separated by"
			+ " comma or newline. Files matched as test code will be excluded from test gap tree maps.\n" + "Lines starting with '##' are ignored.")
	public final List<String> testCodeIncludePatterns = new ArrayList<>();

	/** Patterns for excluding files from the test-code paths. */
	@ConfigExposed(name = TEST_CODE_EXCLUDE_PARAMETER_NAME, visibility = EConfigVisibility.EXPERT, multilineText = true, description = "Ant patterns describing the"
			+ " file paths that should be excluded from the test-code files matched by option `" + TEST_CODE_INCLUDE_PARAMETER_NAME + "`. Files that match"
			+ " one of the given patterns will not be considered test code. Patterns can be separated by comma or newline\n"
			+ "Lines starting with '##' are ignored.")
	public final List<String> testCodeExcludePatterns = new ArrayList<>();

	/** Whether to prepend the repository identifier to the created file paths */
	@ConfigExposed(name = "Prepend repository identifier", visibility = EConfigVisibility.EXPERT, description = "Whether to include the repository identifier as a prefix for the created file paths.")
	public boolean prependRepositoryIdentifier = false;

	/** Patterns for code files. */
	@ConfigExposed(name = INCLUDED_FILE_NAMES_PARAMETER_NAME, multilineText = true, description = "Ant patterns describing the"
			+ " files to be read from the repository. Files will be matched case-insensitively. Patterns can be inserted in two ways:\n1. Multiple lines where each pattern is inserted in a new line, e.g.:\n    **.java\n    **/*.js\n2. Single line with patterns separated by a comma, e.g. **.java, **/*.js\nLines starting with '##' are "
			+ "ignored.")
	public final List<String> codeIncludePatterns = new ArrayList<>();

	/** Pattern for excluding files from analysis. */
	@ConfigExposed(name = EXCLUDED_FILE_NAMES_PARAMETER_NAME, multilineText = true, description = "Ant patterns describing the"
			+ " files to be excluded from the repository. Files will be matched case-insensitively. Patterns can be inserted in two ways:\n1. Multiple lines where each pattern is inserted in a new line, e.g.:\n    **/*test/*\n    **/*Test*\n2. Single line with patterns separated by a comma, e.g. **/*test/*, **/*Test*\nLines starting with '##' are "
			+ "ignored.")
	public final List<String> codeExcludePatterns = new ArrayList<>();

	/**
	 * Indicates whether the repository should be analyzed as just a main line or
	 * whether programmers also create branches.
	 */
	@ConfigExposed(name = ENABLE_BRANCH_ANALYSIS_PARAMETER_NAME, visibility = EConfigVisibility.ADVANCED, dependentOptions = {
			INCLUDED_BRANCHES_PARAMETER_NAME, EXCLUDED_BRANCHES_PARAMETER_NAME }, description = "Whether not only the main line but "
			+ "also branches should be analyzed.")
	public boolean branchingEnabled = branchingEnabledDefaultValue();

	/** Patterns for branches to be included in analysis. */
	@ConfigExposed(name = INCLUDED_BRANCHES_PARAMETER_NAME, visibility = EConfigVisibility.ADVANCED, multilineText = true, description = "Regex patterns describing the"
			+ " branches to be read from the repository. Patterns can be separated by comma or newline. Leave empty to include all branches.\n"
			+ "Lines starting with '##' are ignored.")
	public final List<String> branchIncludePatterns = new ArrayList<>(Collections.singletonList(".*"));

	/** Patterns for excluding branches from analysis. */
	@ConfigExposed(name = EXCLUDED_BRANCHES_PARAMETER_NAME, visibility = EConfigVisibility.ADVANCED, multilineText = true, description = "Regex patterns describing the"
			+ " branches to be excluded from the repository. Patterns can be separated by comma or newline\n" + "Lines starting with '##' are ignored.")
	public final List<String> branchExcludePatterns = new ArrayList<>();

	/** The first date or revision to be read. */
	@ConfigExposed(name = START_REVISION_PARAMETER_NAME, visibility = EConfigVisibility.ADVANCED, description = "The first date or revision"
			+ " to be read. If left empty, the entire history will be read.")
	protected String startRevision = "1 year ago";

	/** The last date or revision to be read. */
	@ConfigExposed(name = END_REVISION_PARAMETER_NAME, visibility = EConfigVisibility.EXPERT, description = "The last date or revision to be read."
			+ " If left empty, the history up to the latest revision is read.")
	protected String endRevision = null;
	
	/**
	 * Defines regular expressions for parts of a file that should be excluded from
	 * analysis. Default empty list means no parts of a file will be excluded.
	 */
	@ConfigExposed(name = "Text filter", visibility = EConfigVisibility.EXPERT, multilineText = true, description = "A list of regular expressions describing what parts"
			+ " of a file should be excluded from analysis, e.g. generated code. The syntax conforms to Java regular expressions. "
			+ "Multiple patterns can be separated by line break or comma."
			+ ESCAPE_IN_JAVA_REGEX_HINT
			+ "\nLines starting with '##' are ignored.")
	private final List<String> textFilter = new ArrayList<>();

	/** Mapping from ant pattern to language used to override default. */
	@ConfigExposed(name = LANGUAGE_MAPPING_PARAMETER, visibility = EConfigVisibility.EXPERT, description = "Mapping from ant pattern to language used to override"
			+ " default language mapping. Example: **.jav -> JAVA, **/code/*.sql -> PLSQL")
	private final PairList<String, String> languageMapping = new PairList<>();

	/** Mapping from ant pattern to report format. */
	@ConfigExposed(name = ANALYSIS_REPORT_MAPPING_NAME, visibility = EConfigVisibility.EXPERT, description = "Mapping from ant pattern to report format to be imported. "
			+ "Example: **/junit.xml -> JUNIT, **/jacoco.xml -> JACOCO")
	private final PairList<String, String> reportMapping = new PairList<>();

	/** Pattern for extraction of partition name for a file. */
	@ConfigExposed(name = "Partition Pattern", visibility = EConfigVisibility.EXPERT, description = "A regular expression to extract the partition"
			+ " from the path of the artifacts. The first non-null group is used as partition e.g. "
			+ " use sub-folders of coverage as partition \"coverage/([^/]+)/\"")
	public String partitionPattern = "";

	/**
	 * Defines regular expressions matched against the file content; the complete
	 * content of matching files is excluded from analysis.
	 */
	@ConfigExposed(name = "Content exclude", visibility = EConfigVisibility.ADVANCED, multilineText = true, description = "A comma-separated list of filters that removes"
			+ " the complete content of an file (i.e., content is shown in grey and not analyzed) based on a regular expression"
			+ " matched against the file's content. The syntax conforms to Java regular expressions."
			+ "The provided regex must match a substring of the file's content, i.e. 'generated' (without quotes)"
			+ " will exclude all files containing the substring 'generated'. "
			+ ESCAPE_IN_JAVA_REGEX_HINT
			+ "\nLines starting with '##' are ignored.")
	private final List<String> contentExclude = new ArrayList<>();

	/** Pattern for files to exclude because of their file size. */
	@ConfigExposed(name = FILE_SIZE_EXCLUDE_PARAMETER_NAME, visibility = EConfigVisibility.EXPERT, description = "A file size limit (i.e., contents of larger files are "
			+ "shown in grey and not analyzed). The file size is given in bytes with units (B, KB, KiB, ...). The default limit is 1MB which corresponds to about 20-30 kLOC.")
	private String fileSizeExclude = "1MB";

	/** Delay (in seconds) for polling the repository. */
	@ConfigExposed(name = "Polling interval", visibility = EConfigVisibility.ADVANCED, description = "Delay used for polling the repository in seconds (default is 60 seconds).", changeRequiresReAnalysis = false)
	public int pollingIntervalSeconds = 60;

	/**
	 * Indicates that this connector is for source library files and should not be
	 * visible.
	 */
	@ConfigExposed(name = "Source library connector", visibility = EConfigVisibility.EXPERT, description = "If this is true, the contained files will only"
			+ " be used for source library lookup, but not for analysis. Library files will also not be visible in Melnevo. "
			+ "For example, this can be used for third-party C/C++ header files that are required for compilation.")
	public boolean sourceLibraryConnector = false;

	/** Indicates that the repository should not be polled when HEAD is reached. */
	@ConfigExposed(name = "Run to exhaustion", visibility = EConfigVisibility.EXPERT, description = "If this is true, the repository will not be polled"
			+ " after the current head is reached.")
	public boolean runToExhaustion = false;

	/**
	 * If true, the connector reads all commits, even if they do not contain any
	 * relevant changes.
	 */
	@ConfigExposed(name = "Preserve empty commits", visibility = EConfigVisibility.EXPERT, description = "If this is true, Melnevo also reads and processes commits "
			+ "without relevant changes. This can be useful for showing these in the activity stream as well or for "
			+ "post-processing empty commits (e.g. for Gerrit voting). Disabling this can improve performance. "
			+ "Please note that all fork commits will be preserved in any case, even if they are empty and this option is not set.")
	public boolean keepEmptyCommits = true;

	/**
	 * Optional field to adjust the delta size produced by change retrieval blocks.
	 */
	@ConfigExposed(name = "Delta size", visibility = EConfigVisibility.EXPERT, description = "Adjusts the size of deltas produced by this connector (experts only, default is 500).", changeRequiresReAnalysis = false)
	public int deltaSize = 500;

	/** Patterns used to transform path prefixes. */
	@ConfigExposed(name = "Path prefix transformation", visibility = EConfigVisibility.EXPERT, description = "Prefix transformations that are applied to the paths from the repository. "
			+ "So a path that matches a given prefix has this prefix replaced by the matched value. "
			+ "Example: 'some_project/trunk -> some_project, other_project/trunk -> the_project'")
	private final PairList<String, String> pathPrefixTransformation = new PairList<>();

	/** Patterns used to transform paths. */
	@ConfigExposed(name = "Path transformation", visibility = EConfigVisibility.EXPERT, description = "Regex transformations that are applied to the paths from the repository."
			+ " Example: '/trunk/ -> /'")
	private final PairList<String, String> pathTransformation = new PairList<>();

	/**
	 * The charset to read the repository with. If empty, the platform default is
	 * used.
	 */
	@ConfigExposed(name = "Encoding", visibility = EConfigVisibility.EXPERT, description = "This can be used to set the encoding used (e.g. UTF-8, latin1) when reading files. "
			+ "Leave this empty to use the platform's default encoding.")
	public String encodingName = "";

	/** Patterns used to transform authors. */
	@ConfigExposed(name = "Author transformation", visibility = EConfigVisibility.EXPERT, description = "Regex transformations that are applied to the authors of the repository."
			+ " Example: 'Bob -> Robert'")
	private final PairList<String, String> authorTransformation = new PairList<>();

	/** Patterns used to transform branches. */
	@ConfigExposed(name = "Branch transformation", visibility = EConfigVisibility.EXPERT, description = "Regex transformations that are applied to the branch names of "
			+ "the repository. The mapping should be one-to-one. Note that include/exclude patterns for branch names are evaluated before the transformation. Example: 'master -> main'")
	private final PairList<String, String> branchTransformation = new PairList<>();

	/**
	 * The name of the trigger of this connector that handles the commit tree. Name
	 * matches scheme provided by
	 * {@link TriggerBuilder#buildTriggerName(String, String)}.
	 */
	protected String changeRetrieverTriggerName;

	/** Constructor. */
	protected RepositoryConnectorDescriptorBase(ERepositoryConnector connectorType, String defaultBranchName) {
		super(connectorType, EConnectorType.SOURCE_CODE_REPOSITORY);
		// The subclass supplies the default branch name, and the user may override it later
		// through the option.
		this.defaultBranchName = defaultBranchName;
	}

	/** {@inheritDoc} */
	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// Every index and trigger name created below is derived from the identifier, so it is
		// checked before anything is created.
		checkNotEmpty(repositoryIdentifier, REPOSITORY_IDENTIFIER_PARAMETER_NAME);

		// The indexes are created before the triggers that refer to them by their renamed names.
		// The change retriever is created first because it sets changeRetrieverTriggerName, which
		// storeConfigurationData later maps to the repository URL.
		createIndexes(proxy);
		createChangeRetrieverTrigger(proxy);
		createContentUpdateTrigger(proxy);
		createIssueCsvTrigger(proxy);
	}

	/**
	 * Creates the {@link RepositoryCommitIssueMappingSynchronizer} trigger if an
	 * issue CSV report mapping is configured.
	 */
	private void createIssueCsvTrigger(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// Report formats are compared by upper-casing them, which matches the case-insensitive
		// check in validateReportMapping. As a result, "issue_csv" also creates this trigger.
		if (CollectionUtils.anyMatch(reportMapping.extractSecondList(),
				reportFormat -> reportFormat.toUpperCase().equals(EReportFormat.ISSUE_CSV.name()))) {
			TriggerBuilder issueMappingSynchronizer = new TriggerBuilder(RepositoryCommitIssueMappingSynchronizer.class,
					ETriggerConcurrency.PARALLEL);
			// The pattern is a static value read from a system property once, when the class is
			// loaded. It is the same for every connector and cannot be set through the UI. The
			// default "(\d+)" captures a run of digits from the commit message.
			issueMappingSynchronizer.addBlockParameter("issue-in-commit-pattern", ISSUE_CSV_COMMIT_MESSAGE_MAPPING);
			proxy.createTrigger(issueMappingSynchronizer);
		}
	}

	/** Creates the {@link CommitTreeIndex}, among possibly others. */
	protected void createIndexes(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		proxy.createProjectIndex(RepositoryOriginalPathIndex.class);
		// The trigger's "single-repositorychanges" index is renamed to this same name in
		// setCommonParameters. Change both places together.
		proxy.createProjectIndex(RepositoryChangeIndex.class, repositoryIdentifier + "-repositorychanges");
		proxy.createProjectIndex(CommitTreeIndex.class, CommitTreeIndex.getIndexNameForRepository(repositoryIdentifier));
	}

	/**
	 * Creates the change retriever trigger (see {@link #getChangeRetrieverBlockName()}). It is always the first trigger
	 * of the block chain and writes the commit tree of a repository.
	 */
	private void createChangeRetrieverTrigger(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		TriggerBuilder trigger = new TriggerBuilder(getChangeRetrieverBlockName(), ETriggerConcurrency.OUTPUT_ISOLATED);

		// Both triggers receive the same common parameters, so the change retriever and the
		// content updater agree on the identifier, file patterns, revision range and branch
		// settings.
		setCommonParameters(trigger);
		setChangeRetrieverParameters(trigger);
		// The name returned by the proxy is kept for the URL-to-trigger mapping written in
		// storeConfigurationData.
		changeRetrieverTriggerName = proxy.createTrigger(trigger, repositoryIdentifier);
	}

	/** Creates content updater trigger (see {@link #getContentUpdaterBlockName()}). */
	private void createContentUpdateTrigger(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		TriggerBuilder trigger = new TriggerBuilder(getContentUpdaterBlockName(), ETriggerConcurrency.PARALLEL);
		setCommonParameters(trigger);
		setContentUpdaterParameters(trigger, proxy.getConfiguredLanguages());
		proxy.createTrigger(trigger, repositoryIdentifier);
	}

	/**
	 * Sets the common set of parameters needed by the change retriever (e.g. cloning
	 * Git repositories) and the content updater.
	 */
	protected void setCommonParameters(TriggerBuilder trigger) throws ProjectConfigurationException {
		trigger.addBlockParameter("connection-identifier", repositoryIdentifier);
		trigger.addBlockParameter("hidden-element-connector", Boolean.toString(sourceLibraryConnector));
		// The block's "commit-tree" index is redirected to this repository's own commit tree, so
		// several repository connectors in one project do not share one tree.
		trigger.renameIndex("commit-tree", getCommitTreeName());
		trigger.addBlockParameters("code-include-pattern",
				CollectionUtils.unionSet(codeIncludePatterns, reportMapping.extractFirstList()));
		trigger.addBlockParameters("code-exclude-pattern", codeExcludePatterns);
		if (!isEmptyRevision(startRevision)) {
			// Relative values, such as the default "1 year ago", are passed through
			// ConnectorUtils.replaceRelativeDate before they reach the block.
			trigger.addBlockParameter("start-revision", ConnectorUtils.replaceRelativeDate(startRevision));
		}
		if (!isEmptyRevision(endRevision)) {
			trigger.addBlockParameter("end-revision", ConnectorUtils.replaceRelativeDate(endRevision));
		}

		if (branchIncludePatterns.isEmpty()) {
			// An empty include list is replaced by ".*" so that all branches are included, as the
			// option text promises. This changes the stored field itself, and it happens on the
			// first of the two setCommonParameters calls.
			branchIncludePatterns.add(".*");
		}

		trigger.addBlockParameter("default-branch-name", getDefaultBranchName());
		trigger.addBlockParameter("branching", Boolean.toString(branchingEnabled));
		trigger.addBlockParameters("branch-include-pattern", branchIncludePatterns);

		trigger.addBlockParameters("branch-exclude-pattern", branchExcludePatterns);
		trigger.addBlockParameters("test-code-include-pattern", testCodeIncludePatterns);
		trigger.addBlockParameters("test-code-exclude-pattern", testCodeExcludePatterns);
		trigger.addPairListStepParameter("branch-rename-pattern", branchTransformation);
		// This must stay in step with the index name created in createIndexes. With the default
		// identifier, both are "repository1-repositorychanges".
		trigger.renameIndex("single-repositorychanges", repositoryIdentifier + "-repositorychanges");
	}

	/** Returns the name of the index used for storing the commit tree of the given repository. */
	public String getCommitTreeName() {
		return getCommitTreeName(repositoryIdentifier);
	}

	/** Returns the name of the index used for storing the commit tree of the given repository. */
	protected static String getCommitTreeName(String repositoryIdentifier) {
		// For the default identifier, this gives "repository1-commit-tree".
		return repositoryIdentifier + "-commit-tree";
	}

	/** Returns default branch name */
	public String getDefaultBranchName() {
		// This assertion does not depend on validateDefaultBranchName. A subclass that overrides
		// that validation to skip it must still supply a non-empty name, because
		// setCommonParameters calls this method while building both triggers.
		CCSMAssert.isTrue(!StringUtils.isEmpty(defaultBranchName), CONFIGURE_DEFAULT_BRANCH_ERROR_MESSAGE);
		return defaultBranchName;
	}

	/** Returns default branch name, taking the branch rename pattern into account */
	public String getTransformedDefaultBranchName() {
		// Applies the same regex rules as the branch-rename-pattern parameter. With the rule
		// "master -> main", a default branch "master" is returned as "main".
		return getBranchTransformation().apply(getDefaultBranchName());
	}

	/** True if the given start or end revision string is empty. */
	private static boolean isEmptyRevision(String revisionOrDate) {
		// "0" counts as empty, just like null or "". A start revision of "0" therefore adds no
		// start-revision parameter, and the entire history is read.
		return StringUtils.isEmpty(revisionOrDate) || "0".equals(revisionOrDate);
	}

	/**
	 * Assembles all parameters needed for the repository reader. This method should
	 * be overridden by subclasses for ERepositoryConnectors.
	 */
	protected void setChangeRetrieverParameters(TriggerBuilder trigger) throws ProjectConfigurationException {
		// The include list is checked here as well as in validate(), because configuration can run
		// on values that were not validated.
		checkNotEmpty(codeIncludePatterns, INCLUDED_FILE_NAMES_PARAMETER_NAME);

		trigger.addBlockParameter("keep-empty-commits", Boolean.toString(keepEmptyCommits));

		// The same field that validate() requires to be greater than 0 becomes the maximum delta
		// size for scheduling.
		checkNonNegative(deltaSize, "Delta size");
		trigger.setSchedulingParameter(ESchedulingParameter.MAX_DELTA_SIZE, Integer.toString(deltaSize));

		checkNonNegative(pollingIntervalSeconds, "Polling interval");
		// The polling interval becomes the trigger period in seconds. Changing it does not require
		// re-analysis, according to its option definition.
		trigger.setSchedulingParameter(ESchedulingParameter.PERIOD_SECONDS, Integer.toString(pollingIntervalSeconds));
		trigger.setSchedulingParameter(ESchedulingParameter.RUN_TO_EXHAUSTION, Boolean.toString(runToExhaustion));
	}

	/** Adds the content updater parameters. */
	protected void setContentUpdaterParameters(TriggerBuilder trigger, Collection<ELanguage> configuredLanguages) {
		trigger.addBlockParameter("prepended-repository-identifier", Boolean.toString(prependRepositoryIdentifier));
		trigger.addPairListStepParameter("path-transformation", pathTransformation);
		// Prefix transformations go into the same "path-transformation" parameter as the regex
		// transformations, added after them. Each prefix is quoted and anchored at the start. For
		// example, "some_project/trunk" becomes "^\Qsome_project/trunk\E", so dots and other regex
		// characters in the prefix are matched literally.
		trigger.addPairListStepParameter("path-transformation",
				pathPrefixTransformation.mapFirst(prefix -> "^" + Pattern.quote(prefix)));
		trigger.addPairListStepParameter("author-transformation", authorTransformation);

		trigger.addBlockParameters("text-filter-pattern", textFilter);
		trigger.addBlockParameters("content-exclude-pattern", contentExclude);
		// The size is passed as the raw configured string, for example "1MB", and is not converted
		// to bytes here.
		trigger.addBlockParameter("max-file-size", fileSizeExclude);
		if (!StringUtils.isEmpty(encodingName)) {
			// When the name is empty, no encoding parameter is added, so the platform default
			// applies.
			trigger.addBlockParameter("encoding", encodingName.trim());
		}
		trigger.addPairListStepParameter("report-mapping", reportMapping);

		trigger.addBlockParameter("partition-pattern", partitionPattern);
		trigger.addPairListStepParameter("language-mapping", languageMapping);
		// Languages are passed by name, one parameter value per language.
		trigger.addBlockParameters("configured-language", StringUtils.toStrings(configuredLanguages));
	}

	/** Name of the repository reader block to be used. */
	protected abstract String getChangeRetrieverBlockName();

	/** Name of the content updater block to be used. */
	protected abstract String getContentUpdaterBlockName();

	/** {@inheritDoc} */
	@Override
	protected String getErrorLocation() {
		// Validation and configuration errors are attributed to the repository identifier.
		return repositoryIdentifier;
	}

	/** {@inheritDoc} */
	@Override
	public void validate() throws ConnectorValidationException {
		// Zero is rejected as well as negative values. The scheduling parameters set from these
		// fields are therefore always at least 1 once validation has passed.
		if (deltaSize <= 0) {
			throw new ConnectorValidationException("Delta size must be greather than 0");
		}

		if (pollingIntervalSeconds <= 0) {
			throw new ConnectorValidationException("Polling interval must be greather than 0");
		}

		// The "+" means an empty identifier fails as well. The identifier becomes part of index
		// and trigger names, so "repository1" passes, while "my repo" or "a.b" is rejected.
		if (!REPOSITORY_IDENTIFIER_PATTERN.matcher(repositoryIdentifier).matches()) {
			throw new ConnectorValidationException(
					"Repository identifier may not be empty or contain invalid characters. Must match "
							+ REPOSITORY_IDENTIFIER_PATTERN.pattern());
		}

		// At least one include pattern is required, because without one no file would be read from
		// the repository.
		if (codeIncludePatterns.isEmpty()) {
			throw new ConnectorValidationException("You must provide at least one include pattern. For example: **.java");
		}

		validateAntPattern(INCLUDED_FILE_NAMES_PARAMETER_NAME, codeIncludePatterns);
		validateAntPattern(EXCLUDED_FILE_NAMES_PARAMETER_NAME, codeExcludePatterns);
		validateAntPattern(TEST_CODE_INCLUDE_PARAMETER_NAME, testCodeIncludePatterns);
		validateAntPattern(TEST_CODE_EXCLUDE_PARAMETER_NAME, testCodeExcludePatterns);

		// The charset is checked on the trimmed name, which is the same value passed as "encoding"
		// when the trigger is built. A name with surrounding spaces is therefore accepted and
		// used.
		if (!StringUtils.isEmpty(encodingName) && !Charset.isSupported(encodingName.trim())) {
			throw new ConnectorValidationException("Unsupported charset on this platform: " + encodingName);
		}

		validateDefaultBranchName();
		ConnectorUtils.validateRegexPattern("branch include", branchIncludePatterns);
		ConnectorUtils.validateRegexPattern("branch exclude", branchExcludePatterns);

		validateRevisionOrDate(startRevision, START_REVISION_PARAMETER_NAME);
		validateRevisionOrDate(endRevision, END_REVISION_PARAMETER_NAME);
		validateStartEndDateOrder(startRevision, endRevision, "Revision");
		validateTextFilters();
		validateFileSizeExclude();
		validateLanguageMapping();
		validateReportMapping();

		ConnectorUtils.validateRegexPattern("partition", partitionPattern);

		// Only the regex side of each transformation is checked. The replacement side is passed on
		// as given, and prefix transformations are quoted, so they need no regex check.
		ConnectorUtils.validateRegexPattern("path transformation (first part)", pathTransformation.extractFirstList());
		ConnectorUtils.validateRegexPattern("author transformation (first part)", authorTransformation.extractFirstList());
		ConnectorUtils.validateRegexPattern("branch transformation (first part)", branchTransformation.extractFirstList());
	}

	/**
	 * Validate the {@link #defaultBranchName} parameter. Can be overwritten to
	 * disable the validation.
	 * 
	 * @throws ConnectorValidationException Thrown if invalid.
	 */
	protected void validateDefaultBranchName() throws ConnectorValidationException {
		// This check can be overridden, but getDefaultBranchName still asserts the same rule.
		if (StringUtils.isEmpty(defaultBranchName)) {
			throw new ConnectorValidationException(CONFIGURE_DEFAULT_BRANCH_ERROR_MESSAGE);
		}
	}

	/** Validates the given list of Ant patterns and throws an error if they are not correct. */
	private static void validateAntPattern(String parameterName, List<String> patterns) throws ConnectorValidationException {
		for (String pattern : patterns) {
			try {
				AntPatternUtils.convertPattern(pattern, false);
			} catch (PatternSyntaxException e) {
				throw new ConnectorValidationException(
						String.format("Problem parsing pattern '%s' in parameter '%s': %s", pattern, parameterName, e.getMessage()),
						e);
			}
		}
	}

	/** Check language mapping. */
	private void validateLanguageMapping() throws ConnectorValidationException {
		validateAntPattern(LANGUAGE_MAPPING_PARAMETER + " (first part)", languageMapping.extractFirstList());
		for (String language : languageMapping.extractSecondList()) {
			// Language names match case-insensitively, so "java" is accepted. Unknown names are
			// rejected, so they never reach the "language-mapping" parameter.
			if (EnumUtils.valueOfIgnoreCase(ELanguage.class, language) == null) {
				throw new ConnectorValidationException("Unknown language '" + language + "' found in language mapping!");
			}
		}
	}

	/** Check report mapping. */
	private void validateReportMapping() throws ConnectorValidationException {
		validateAntPattern("Report mapping (first part)", reportMapping.extractFirstList());
		for (String format : reportMapping.extractSecondList()) {
			// The same case-insensitive lookup is used by createIssueCsvTrigger to detect the
			// issue CSV format.
			if (EnumUtils.valueOfIgnoreCase(EReportFormat.class, format) == null) {
				throw new ConnectorValidationException(
						"Unknown report format '" + format + "' found in report format mapping!");
			}
		}
	}

	/** Validates file-size exclude threshold. */
	private void validateFileSizeExclude() throws ConnectorValidationException {
		// An empty size skips validation, but the empty string is still passed as "max-file-size"
		// when the trigger is built.
		if (StringUtils.isEmpty(fileSizeExclude)) {
			return;
		}

		try {
			// Only NumberFormatException is turned into a validation error. Any other exception
			// from parsing propagates as is.
			FileSystemUtils.parseDataSize(fileSizeExclude);
		} catch (NumberFormatException e) {
			throw new ConnectorValidationException("File-size exclude is not a valid size.");
		}
	}

	/** Validates text filters. */
	private void validateTextFilters() throws ConnectorValidationException {
		ConnectorUtils.validateRegexPattern("text filter", textFilter);
	}

	/** Verifies that start and end revision/date entries are reasonable. */
	protected void validateRevisionOrDate(String revisionOrDate, String displayName) throws ConnectorValidationException {
		if (StringUtils.isEmpty(revisionOrDate)) {
			return;
		}

		// A value is accepted if it parses as a date or if the subclass accepts it as a revision.
		// Date parsing is tried first.
		if (ConnectorUtils.parseDate(revisionOrDate).isEmpty() && !validateRevision(revisionOrDate)) {
			throw new ConnectorValidationException(displayName + " is not a valid date or revision");
		}
	}

	/** Subclasses must validate that the string represents a valid revision value. */
	protected abstract boolean validateRevision(String revisionOrDate);

	/** If both are specified, make sure that end date is after start date. */
	private static void validateStartEndDateOrder(String startDate, String endDate, String displayName)
			throws ConnectorValidationException {
		// The order is checked only when both values are present. A missing end means the range
		// reaches up to the latest revision.
		if (StringUtils.isEmpty(startDate) || StringUtils.isEmpty(endDate)) {
			return;
		}

		Optional<ZonedDateTime> start = ConnectorUtils.parseDate(startDate);
		// The end is read as the end of its day, so an end on the same day as the start can still
		// lie after it.
		Optional<ZonedDateTime> end = ConnectorUtils.parseDateGetEndOfDay(endDate);

		// Equal instants are rejected. If either side is a revision rather than a date, the order
		// is not checked at all.
		if (start.isPresent() && end.isPresent() && !start.get().isBefore(end.get())) {
			throw new ConnectorValidationException(displayName + ": the start date is not before the end date");
		}
	}

	/** {@inheritDoc} */
	@Override
	public void storeConfigurationData(SchemaAwareStorageSystem projectStorageSystem) throws StorageException {
		RepositoryToTriggerMappingIndex mappingIndex = getIndexFromProjectStorageSystem(projectStorageSystem);

		String repositoryUrl = getRepositoryUrl();
		// No mapping is stored for a connector without a URL, so such a repository cannot be
		// looked up from a URL.
		if (!StringUtils.isEmpty(repositoryUrl)) {
			// The trigger name is set only when configureProject ran on this instance. Otherwise
			// it is derived from the identifier and the part of the block name after its last dot;
			// for "x.y.Retriever" that part is "Retriever".
			setChangeRetrieverNameIfEmpty();
			mappingIndex.insertMapping(repositoryUrl, changeRetrieverTriggerName);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void deleteConfigurationData(SchemaAwareStorageSystem projectStorageSystem, String url)
			throws StorageException {
		RepositoryToTriggerMappingIndex mappingIndex = getIndexFromProjectStorageSystem(projectStorageSystem);
		if (!StringUtils.isEmpty(url)) {
			// Removal uses the URL passed in, not getRepositoryUrl(). This lets an old URL be
			// unmapped after the configured one has changed.
			setChangeRetrieverNameIfEmpty();
			mappingIndex.removeMapping(url, changeRetrieverTriggerName);
		}
	}

	/** Derives the change retriever trigger name if it has not been set. */
	private void setChangeRetrieverNameIfEmpty() {
		if (StringUtils.isEmpty(changeRetrieverTriggerName)) {
			changeRetrieverTriggerName = TriggerBuilder.buildTriggerName(repositoryIdentifier,
					StringUtils.getLastPart(getChangeRetrieverBlockName(), '.'));
		}
	}

	private RepositoryToTriggerMappingIndex getIndexFromProjectStorageSystem(SchemaAwareStorageSystem projectStorageSystem)
			throws StorageException {
		return projectStorageSystem.openProjectIndex(RepositoryToTriggerMappingIndex.class, null);
	}

	/** The default value for if branching is enabled. Can be overwritten by subclasses. */
	protected boolean branchingEnabledDefaultValue() {
		// Called from the field initializer of branchingEnabled, which runs inside this class's
		// constructor before any subclass field initializers. An override must therefore not read
		// subclass fields, which still hold their default values at that point.
		return false;
	}

	/** Get the repository's URL. */
	protected abstract String getRepositoryUrl();

	/** Returns the branch transformation pattern. */
	public StringTransformation getBranchTransformation() {
		// The patterns are compiled again on every call. A first part that is not valid regex
		// throws here, which is why validate checks these first parts beforehand.
		return new StringTransformation(branchTransformation.mapFirst(Pattern::compile));
	}

	/**
	 * Get the unique repository's identifier within this configuration.
	 * This can be used to store externally derived data for this repository.
	 *
	 * @return The repository's unique identifier.
	 */
	public String getRepositoryIdentifier() {
		return repositoryIdentifier;
	}

	/** For testing purposes. */
	public void setStartRevisionForTesting(String startRevision) {
		this.startRevision = startRevision;
	}

	/** For testing purposes. */
	public void setEndRevisionForTesting(String endRevision) {
		this.endRevision = endRevision;
	}

	/** For testing purposes. */
	public void setDefaultBranchNameForTesting(String defaultBranchName) {
		this.defaultBranchName = defaultBranchName;
	}
}
