package com.melnevo.index.repository.base;

import com.melnevo.index.requirements_tracing.connectors.RequirementsManagementToolConnectorDescriptorBase;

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

/**
 * Base class for repository connectors.
 */
public abstract class RepositoryConnectorDescriptorBase extends ConnectorDescriptorBase
		implements CommitTreeConnectorDescriptor {

	/** Language mapping parameter name */
	public static final String LANGUAGE_MAPPING_PARAMETER_NAME = "Language mapping";

	/** Start Revision parameter name */
	public static final String START_REVISION_PARAMETER_NAME = "Start revision";

	/** End Revision parameter name */
	public static final String END_REVISION_PARAMETER_NAME = "End revision";

	/**
	 * Maps code paths to report formats. Is also used by the commit tree indexer
	 * block to import test results and coverage paths into a separate commit tree
	 * index.
	 */
	public static final String ANALYSIS_REPORT_MAPPING_NAME = "Analysis report mapping";

	/** Repository identifier parameter name */
	public static final String REPOSITORY_IDENTIFIER_PARAMETER_NAME = "Repository identifier";

	/** Default branch parameter name */
	public static final String DEFAULT_BRANCH_NAME_PARAMETER_NAME = "Default branch name";

	/** Included file path pattern parameter name */
	public static final String INCLUDED_FILE_NAMES_PARAMETER_NAME = "Included file names";

	/** Excluded file path pattern parameter name */
	public static final String EXCLUDED_FILE_NAMES_PARAMETER_NAME = "Excluded file names";

	/** Patter for the partition of all included files parameter name */
	public static final String PARTITION_PATTERN_PARAMETER_NAME = "Partition Pattern";

	/** Source lib connector parameter name */
	public static final String SOURCE_LIBRARY_CONNECTOR_PARAMETER_NAME = "Source library connector";

	/** Path transformation parameter name */
	public static final String PATH_TRANSFORMATION_PARAMETER_NAME = "Path transformation";

	/** Encoding parameter name */
	public static final String ENCODING_PARAMETER_NAME = "Encoding";

	/** Text Filter parameter name */
	public static final String TEXT_FILTER_PARAMETER_NAME = "Text filter";

	/** Branch transformation parameter name */
	public static final String BRANCH_TRANSFORMATION_PARAMETER_NAME = "Branch transformation";

	/**
	 * Content-exclude parameter name
	 */
	public static final String CONTENT_EXCLUDE_PARAMETER_NAME = "Content exclude";

	/** Error message for an empty default branch name */
	private static final String CONFIGURE_DEFAULT_BRANCH_ERROR_MESSAGE = "The default branch name must not be empty.";

	/**
	 * by default match digits
	 */
	private static final String ISSUE_CSV_COMMIT_MESSAGE_MAPPING = System
			.getProperty("com.melnevo.issue-csv.pattern", "(\\d+)");

	/**
	 * by default match digits
	 */
	private static final String REQUIREMENTS_CSV_ID_PATTERN = System
			.getProperty("com.melnevo.requirements-csv.pattern", "(\\d+)");

	/** Included branches parameter name */
	public static final String INCLUDED_BRANCHES_PARAMETER_NAME = "Included branches";

	/** Excluded branches parameter name */
	public static final String EXCLUDED_BRANCHES_PARAMETER_NAME = "Excluded branches";

	/** Test code parameter name */
	public static final String TEST_CODE_INCLUDE_PARAMETER_NAME = "Test-code path pattern";

	/** Test code exclude parameter name */
	public static final String TEST_CODE_EXCLUDE_PARAMETER_NAME = "Test-code path exclude pattern";

	/** Enable branch analysis parameter name. */
	public static final String ENABLE_BRANCH_ANALYSIS_PARAMETER_NAME = "Enable branch analysis";

	/** File-size exclude parameter name */
	public static final String FILE_SIZE_EXCLUDE_PARAMETER_NAME = "File-size exclude";

	/** Polling interval parameter name */
	public static final String POLLING_INTERVAL_PARAMETER_NAME = "Polling interval";

	/** Defines the valid characters for the repository identifier */
	private static final Pattern REPOSITORY_IDENTIFIER_PATTERN = Pattern.compile("[a-zA-Z0-9_-]+");

	/** Repository identifier of this repository */
	@ConfigExposed(name = REPOSITORY_IDENTIFIER_PARAMETER_NAME, description = "A unique identifier used to reference the repository." + " This is also shown in the UI and should have a meaningful value.")
	protected String repositoryIdentifier = "repository1";

	/** The name of the default branch for this repository. */
	@ConfigExposed(name = DEFAULT_BRANCH_NAME_PARAMETER_NAME, visibility = EConfigVisibility.ADVANCED, description = "The name of the default branch. This branch is used as the default in the Web UI and as the target for external uploads, if no other branch is chosen/specified. This setting needs to be identical over all repository connectors configured for this project. Must not be empty, but can be set to any value if branching is disabled.")
	protected String defaultBranchName;

	/** Patterns for test-code files */
	@ConfigExposed(name = TEST_CODE_INCLUDE_PARAMETER_NAME, visibility = EConfigVisibility.EXPERT, multilineText = true, description = "Ant patterns describing the file paths to be considered test code. "
			+ "Files that match one of the given patterns are considered to be test code unless also matched by a pattern in "
			+ "`" + TEST_CODE_EXCLUDE_PARAMETER_NAME + "`" + ". Patterns can be separated by comma or newline. "
			+ "Files matched as test code will be excluded from test gap tree maps.\n" + "Lines starting with '##' are ignored.")
	public final List<String> testCodeIncludePatterns = new ArrayList<>();

	/** Patterns for excluding some of the test code files described above */
	@ConfigExposed(name = TEST_CODE_EXCLUDE_PARAMETER_NAME, visibility = EConfigVisibility.EXPERT, multilineText = true, description = "Ant patterns describing the file paths that should be excluded from the test-code files matched by option "
			+ "`" + TEST_CODE_INCLUDE_PARAMETER_NAME + "`" + ". Files that match one of the given patterns will not be considered test code. "
			+ "Patterns can be separated by comma or newline\n" + "Lines starting with '##' are ignored.")
	public final List<String> testCodeExcludePatterns = new ArrayList<>();

	/** Prepend repository identifier */
	@ConfigExposed(name = "Prepend repository identifier", visibility = EConfigVisibility.EXPERT, description = "Whether to include the repository identifier as a prefix for the created file paths.")
	public boolean prependRepositoryIdentifier = false;

	/** Pattern of files / directories to include from the repository */
	@ConfigExposed(name = INCLUDED_FILE_NAMES_PARAMETER_NAME, multilineText = true, description = "Ant patterns describing the files to be read from the repository. "
			+ "Files will be matched case-insensitively. Patterns can be inserted in two ways:\n"
			+ "1. Multiple lines where each pattern is inserted in a new line, e.g.:\n"
			+ "    **.java\n" + "    **/*.js\n" + "2. Single line with patterns separated by a comma, e.g. **.java, **/*.js\n"
			+ "Lines starting with '##' are ignored.")
	public final List<String> codeIncludePatterns = new ArrayList<>();

	/** Pattern of files / directories to exclude from repository */
	@ConfigExposed(name = EXCLUDED_FILE_NAMES_PARAMETER_NAME, multilineText = true, description = "Ant patterns describing the files to be excluded from the repository. "
			+ "Files will be matched case-insensitively. Patterns can be inserted in two ways:\n"
			+ "1. Multiple lines where each pattern is inserted in a new line, e.g.:\n"
			+ "    **/*test/*\n" + "    **/*Test*\n" + "2. Single line with patterns separated by a comma, e.g. **/*test/*, **/*Test*\n"
			+ "Lines starting with '##' are ignored.")
	public final List<String> codeExcludePatterns = new ArrayList<>();

	/** Enable branch analysis. */
	@ConfigExposed(name = ENABLE_BRANCH_ANALYSIS_PARAMETER_NAME, visibility = EConfigVisibility.ADVANCED, description = "Whether not only the main line but also branches should be analyzed.", dependentOptions = {
			INCLUDED_BRANCHES_PARAMETER_NAME, EXCLUDED_BRANCHES_PARAMETER_NAME })
	public boolean branchingEnabled = branchingEnabledDefaultValue();

	/** Pattern of branches to include from the repository */
	@ConfigExposed(name = INCLUDED_BRANCHES_PARAMETER_NAME, visibility = EConfigVisibility.ADVANCED, multilineText = true, description = "Regex patterns describing the branches to be read from the repository. "
			+ "Patterns can be separated by comma or newline. Leave empty to include all branches.\n"
			+ "Lines starting with '##' are ignored.")
	public final List<String> branchIncludePatterns = new ArrayList<>(Collections.singletonList(".*"));

	/** Pattern of branches to exclude from repository */
	@ConfigExposed(name = EXCLUDED_BRANCHES_PARAMETER_NAME, visibility = EConfigVisibility.ADVANCED, multilineText = true, description = "Regex patterns describing the branches to be excluded from the repository. "
			+ "Patterns can be separated by comma or newline\n" + "Lines starting with '##' are ignored.")
	public final List<String> branchExcludePatterns = new ArrayList<>();

	/**
	 * The first date or revision to read files from or <code>null</code> if the
	 * entire history should be read.
	 */
	@ConfigExposed(name = START_REVISION_PARAMETER_NAME, visibility = EConfigVisibility.ADVANCED, description = "The first date or revision to be read. If left empty, the entire history will be read.")
	protected String startRevision = "1 year ago";

	/**
	 * The last date or revision to read files until or <code>null</code> if the
	 * history up to the head should be read.
	 */
	@ConfigExposed(name = END_REVISION_PARAMETER_NAME, visibility = EConfigVisibility.EXPERT, description = "The last date or revision to be read. If left empty, the history up to the latest revision is read.")
	protected String endRevision = null;

	/** The exclude filters */
	@ConfigExposed(name = TEXT_FILTER_PARAMETER_NAME, visibility = EConfigVisibility.EXPERT, description = "A list of regular expressions describing what parts of a file should be excluded from analysis, e.g. generated code. The syntax conforms to Java regular expressions. "
			+ "Multiple patterns can be separated by line break or comma.\n"
			+ "Make sure to escape reserved characters like '(', ')' or '.' as well as commas properly with the escape character '\\'. \n"
			+ "Lines starting with '##' are ignored.", multilineText = true)
	protected final List<String> textFilter = new ArrayList<>();

	/**
	 * Mapping from ant pattern to language
	 */
	@ConfigExposed(name = LANGUAGE_MAPPING_PARAMETER_NAME, visibility = EConfigVisibility.EXPERT, description = "Mapping from ant pattern to language used to override default language mapping. Example: **.jav -> JAVA, **/code/*.sql -> PLSQL")
	private final PairList<String, String> languageMapping = new PairList<>();

	/**
	 * Mapping from ant pattern to report reader
	 */
	@ConfigExposed(name = ANALYSIS_REPORT_MAPPING_NAME, visibility = EConfigVisibility.EXPERT, description = "Mapping from ant pattern to report format "
			+ "to be imported. Example: **/junit.xml -> JUNIT, **/jacoco.xml -> JACOCO")
	protected final PairList<String, String> reportMapping = new PairList<>();

	/**
	 * A regular Expression to determine the partition name of the files. e.g.:
	 * "partition name ist the name of the top most directory" ([^\/]+)\/
	 */
	@ConfigExposed(name = PARTITION_PATTERN_PARAMETER_NAME, visibility = EConfigVisibility.EXPERT, description = "A regular expression to extract the partition from the path of the artifacts. "
			+ "The first non-null group is used as partition e.g.  use sub-folders of coverage as partition \"coverage/([^/]+)/\"")
	public String partitionPattern = "";

	/**
	 * Filters based on content. Content of such files will be skipped during
	 * import.
	 */
	@ConfigExposed(name = CONTENT_EXCLUDE_PARAMETER_NAME, visibility = EConfigVisibility.ADVANCED, multilineText = true, description = "A comma-separated list of filters that removes the complete content of an file (i.e., content is shown in grey and not analyzed) based on a regular expression matched against the file's content. "
			+ "The syntax conforms to Java regular expressions."
			+ "The provided regex must match a substring of the file's content, i.e. 'generated' (without quotes) will exclude all files containing the substring 'generated'. \n"
			+ "Make sure to escape reserved characters like '(', ')' or '.' as well as commas properly with the escape character '\\'. \n"
			+ "Lines starting with '##' are ignored.")
	protected final List<String> contentExclude = new ArrayList<>();

	/**
	 * File size limit. Content of such files will be skipped during import.
	 */
	@ConfigExposed(name = FILE_SIZE_EXCLUDE_PARAMETER_NAME, visibility = EConfigVisibility.EXPERT, description = "A file size limit (i.e., contents of larger"
			+ " files are shown in grey and not analyzed). The file size is given in bytes with units (B, KB, KiB, ...)."
			+ " The default limit is 1MB which corresponds to about 20-30 kLOC.")
	private String fileSizeExclude = "1MB";

	/**
	 * The number of seconds between two repository poll.
	 */
	@ConfigExposed(name = POLLING_INTERVAL_PARAMETER_NAME, visibility = EConfigVisibility.ADVANCED, description = "Delay used for polling the repository in seconds "
			+ "(default is 60 seconds).", changeRequiresReAnalysis = false)
	public int pollingIntervalSeconds = 60;

	/** Switch to mark this repository as the source library */
	@ConfigExposed(name = SOURCE_LIBRARY_CONNECTOR_PARAMETER_NAME, visibility = EConfigVisibility.EXPERT, description = "If this is true, the contained files will only be used for source library lookup, but not for analysis. Library files "
			+ "will also not be visible in Melnevo. For example, this can be used for third-party C/C++ header files that are required for compilation.")
	public boolean sourceLibraryConnector = false;

	/** Switch for mark that Melnevo should read the repository to exhaustion */
	@ConfigExposed(name = "Run to exhaustion", visibility = EConfigVisibility.EXPERT, description = "If this is true, the repository will not be "
			+ "polled after the current head is reached.")
	public boolean runToExhaustion = false;

	/** Switch for keeping empty commits */
	@ConfigExposed(name = "Preserve empty commits", visibility = EConfigVisibility.EXPERT, description = "If this is true, Melnevo also reads and " +
			"processes commits without relevant changes. This can be useful for showing these in the activity stream as well or for post-processing " +
			"empty commits (e.g. for Gerrit voting). Disabling this can improve performance. Please note that all fork commits will be " +
			"preserved in any case, even if they are empty and this option is not set.")
	public boolean keepEmptyCommits = true;

	/**
	 * The number of files that are retrieved in a single pass of the change
	 * retriever.
	 */
	@ConfigExposed(name = "Delta size", visibility = EConfigVisibility.EXPERT, description = "Adjusts the size of deltas produced"
			+ " by this connector (experts only, default is 500).", changeRequiresReAnalysis = false)
	public int deltaSize = 500;

	/** Prefix transformations applied to the source-code paths */
	@ConfigExposed(name = "Path prefix transformation", visibility = EConfigVisibility.EXPERT, description = "Prefix transformations that are applied to the "
			+ "paths from the repository. So a path that matches a given prefix has this "
			+ "prefix replaced by the matched value. Example: 'some_project/trunk -> some_project, other_project/trunk -> the_project'")
	private final PairList<String, String> pathPrefixTransformation = new PairList<>();

	/** This is used to transform the source-code paths in the end */
	@ConfigExposed(name = PATH_TRANSFORMATION_PARAMETER_NAME, visibility = EConfigVisibility.EXPERT, description = "Regex transformations that are applied to the "
			+ "paths from the repository. Example: '/trunk/ -> /'")
	private final PairList<String, String> pathTransformation = new PairList<>();

	/** The encoding used when reading files */
	@ConfigExposed(name = ENCODING_PARAMETER_NAME, visibility = EConfigVisibility.EXPERT, description = "This can be used to set the encoding used (e.g. UTF-8, latin1) "
			+ "when reading files. Leave this empty to use the platform's default encoding.")
	public String encodingName = "";

	/** This can be used to normalize authors across multiple SCMs */
	@ConfigExposed(name = "Author transformation", visibility = EConfigVisibility.EXPERT, description = "Regex transformations that are applied to the authors of the repository. Example: 'Bob -> Robert'")
	private final PairList<String, String> authorTransformation = new PairList<>();

	/**
	 * Transformations that are applied to the branch names. This can be used to
	 * generate consistent default branch names in Melnevo or for repository
	 * analysis imports to unify branch names.
	 */
	@ConfigExposed(name = BRANCH_TRANSFORMATION_PARAMETER_NAME, visibility = EConfigVisibility.EXPERT, description = "Regex transformations that are applied to the branch"
			+ " names of the repository. The mapping should be one-to-one. Note that include/exclude patterns for branch names are evaluated before the transformation. Example: 'master -> main'")
	private final PairList<String, String> branchTransformation = new PairList<>();

	/** The change-retriever trigger name. */
	protected String changeRetrieverTriggerName;

	/**
	 * Configures the given connector.
	 */
	protected RepositoryConnectorDescriptorBase(ERepositoryConnector connectorType, String defaultBranchName) {
		super(connectorType, EConnectorType.SOURCE_CODE_REPOSITORY);
		// Subclasses set a default branch name here. It may be null, in which case validation will
		// fail unless it is configured.
		this.defaultBranchName = defaultBranchName;
	}

	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// The identifier must be set before any index or trigger name is built from it.
		checkNotEmpty(repositoryIdentifier, REPOSITORY_IDENTIFIER_PARAMETER_NAME);
		// The indexes are created before the triggers that rename their index slots to them, such
		// as the commit tree and the change index.
		createIndexes(proxy);
		createChangeRetrieverTrigger(proxy);
		createContentUpdateTrigger(proxy);
		createIssueCsvTrigger(proxy);
		createRequirementCsvTrigger(proxy);
	}

	private void createIssueCsvTrigger(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// Report formats are compared without regard to case, as in validateReportMapping. The
		// trigger is created at most once, however many mappings use ISSUE_CSV.
		if (CollectionUtils.anyMatch(reportMapping.extractSecondList(),
				reportFormat -> reportFormat.equalsIgnoreCase(EReportFormat.ISSUE_CSV.name()))) {
			TriggerBuilder issueMappingSynchronizer = new TriggerBuilder(RepositoryCommitIssueMappingSynchronizer.class,
					ETriggerConcurrency.PARALLEL);
			// The pattern comes from a system property and defaults to a group of digits.
			issueMappingSynchronizer.addBlockParameter("issue-in-commit-pattern", ISSUE_CSV_COMMIT_MESSAGE_MAPPING);
			proxy.createTrigger(issueMappingSynchronizer);
		}
	}

	private void createRequirementCsvTrigger(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		if (CollectionUtils.anyMatch(reportMapping.extractSecondList(),
				reportFormat -> reportFormat.equalsIgnoreCase(EReportFormat.REQUIREMENTS_CSV.name()))) {
			// The ID pattern comes from a system property and defaults to a group of digits.
			RequirementsManagementToolConnectorDescriptorBase.appendRequirementReferencesSynchronizer(proxy,
					REQUIREMENTS_CSV_ID_PATTERN);
		}
	}

	/**
	 * Creates all indexes.
	 */
	protected void createIndexes(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		proxy.createProjectIndex(RepositoryOriginalPathIndex.class);
		// The same name is used in setCommonParameters to rename the trigger's change index.
		proxy.createProjectIndex(RepositoryChangeIndex.class, repositoryIdentifier + "-repositorychanges");
		proxy.createProjectIndex(CommitTreeIndex.class, CommitTreeIndex.getIndexNameForRepository(repositoryIdentifier));
	}

	/**
	 * Creates the change retriever trigger.
	 */
	private void createChangeRetrieverTrigger(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// The change retriever runs output-isolated, while the content updater and the CSV
		// synchronizers run in parallel.
		TriggerBuilder trigger = new TriggerBuilder(getChangeRetrieverBlockName(), ETriggerConcurrency.OUTPUT_ISOLATED);
		setCommonParameters(trigger);
		setChangeRetrieverParameters(trigger);
		// The returned name is kept so that storeConfigurationData can map the repository URL to
		// this trigger.
		changeRetrieverTriggerName = proxy.createTrigger(trigger, repositoryIdentifier);
	}

	/**
	 * Creates the content updater trigger.
	 */
	private void createContentUpdateTrigger(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		TriggerBuilder trigger = new TriggerBuilder(getContentUpdaterBlockName(), ETriggerConcurrency.PARALLEL);
		setCommonParameters(trigger);
		setContentUpdaterParameters(trigger, proxy.getConfiguredLanguages());
		proxy.createTrigger(trigger, repositoryIdentifier);
	}

	/**
	 * Sets the values for parameters that are shared between change retriever and
	 * content updater.
	 */
	protected void setCommonParameters(TriggerBuilder trigger) throws ProjectConfigurationException {
		trigger.addBlockParameter("connection-identifier", repositoryIdentifier);
		trigger.addBlockParameter("hidden-element-connector", Boolean.toString(sourceLibraryConnector));
		// The trigger's "commit-tree" slot is pointed at the index created for this repository.
		// This name must equal the one CommitTreeIndex.getIndexNameForRepository gives, or the
		// trigger uses a different index.
		trigger.renameIndex("commit-tree", getCommitTreeName());

		trigger.addBlockParameters("code-include-pattern",
				CollectionUtils.unionSet(codeIncludePatterns, reportMapping.extractFirstList()));
		trigger.addBlockParameters("code-exclude-pattern", codeExcludePatterns);

		// The start revision defaults to "1 year ago". Relative dates like this are turned into
		// absolute ones here, at configuration time, and not when the trigger runs.
		if (!isEmptyRevision(startRevision)) {
			trigger.addBlockParameter("start-revision", ConnectorUtils.replaceRelativeDate(startRevision));
		}

		if (!isEmptyRevision(endRevision)) {
			trigger.addBlockParameter("end-revision", ConnectorUtils.replaceRelativeDate(endRevision));
		}

		// an empty include list means that all branches are included
		if (branchIncludePatterns.isEmpty()) {
			// An empty include list is filled with the match-all pattern before it is handed to
			// the trigger, so an empty setting includes every branch. This changes the field
			// itself, so a second call finds the list non-empty and adds nothing more.
			branchIncludePatterns.add(".*");
		}

		trigger.addBlockParameter("default-branch-name", getDefaultBranchName());
		trigger.addBlockParameter("branching", Boolean.toString(branchingEnabled));
		trigger.addBlockParameters("branch-include-pattern", branchIncludePatterns);
		trigger.addBlockParameters("branch-exclude-pattern", branchExcludePatterns);

		trigger.addBlockParameters("test-code-include-pattern", testCodeIncludePatterns);
		trigger.addBlockParameters("test-code-exclude-pattern", testCodeExcludePatterns);

		trigger.addPairListStepParameter("branch-rename-pattern", branchTransformation);

		// Use the repository-specific change index
		trigger.renameIndex("single-repositorychanges", repositoryIdentifier + "-repositorychanges");
	}

	/**
	 * @return the name the {@link CommitTreeIndex} will have for this connector.
	 *         Note that the index may or may not exist.
	 */
	public String getCommitTreeName() {
		return getCommitTreeName(repositoryIdentifier);
	}

	/**
	 * Returns the name the {@link CommitTreeIndex} will have for a given repository
	 * identifier.
	 */
	protected static String getCommitTreeName(String repositoryIdentifier) {
		// The same identifier always gives the same name, whether or not the index exists. For
		// example, "repository1" gives "repository1-commit-tree".
		return repositoryIdentifier + "-commit-tree";
	}

	/**
	 * @return name for the default branch of the repository
	 */
	public String getDefaultBranchName() {
		// This assertion holds only after validation. It fails with the same message for a null or
		// empty name, for example if configuration runs on a descriptor that was never validated.
		CCSMAssert.isTrue(!StringUtils.isEmpty(defaultBranchName), CONFIGURE_DEFAULT_BRANCH_ERROR_MESSAGE);

		return defaultBranchName;
	}

	/**
	 * Returns the default branch name, transformed with
	 * {@link #getBranchTransformation()}.
	 */
	public String getTransformedDefaultBranchName() {
		// A new transformation is compiled from the pairs on every call.
		return getBranchTransformation().apply(getDefaultBranchName());
	}

	/**
	 * Tells whether the given start/end revision or date string is considered
	 * empty.
	 */
	private static boolean isEmptyRevision(String revisionOrDate) {
		// The value "0" counts as empty, just like null or "". In both cases no start or end
		// revision parameter is passed, and the block reads the full history or reads up to the
		// head.
		return StringUtils.isEmpty(revisionOrDate) || "0".equals(revisionOrDate);
	}

	/**
	 * Sets the parameters for the change retriever block separate.
	 */
	protected void setChangeRetrieverParameters(TriggerBuilder trigger) throws ProjectConfigurationException {

		// The change retriever needs at least one include pattern. Report mapping paths are added
		// to the include patterns, so report mappings alone are enough, as validate() accepts.
		if (reportMapping.isEmpty()) {
			checkNotEmpty(codeIncludePatterns, INCLUDED_FILE_NAMES_PARAMETER_NAME);
		}

		trigger.addBlockParameter("keep-empty-commits", Boolean.toString(keepEmptyCommits));

		checkNonNegative(deltaSize, "Delta size");
		trigger.setSchedulingParameter(ESchedulingParameter.MAX_DELTA_SIZE, Integer.toString(deltaSize));

		checkNonNegative(pollingIntervalSeconds, POLLING_INTERVAL_PARAMETER_NAME);
		trigger.setSchedulingParameter(ESchedulingParameter.PERIOD_SECONDS,
				Integer.toString(pollingIntervalSeconds));

		trigger.setSchedulingParameter(ESchedulingParameter.RUN_TO_EXHAUSTION, Boolean.toString(runToExhaustion));
	}

	/**
	 * Sets the parameters for the content updater block separate.
	 */
	protected void setContentUpdaterParameters(TriggerBuilder trigger, Collection<ELanguage> configuredLanguages) {
		trigger.addBlockParameter("prepended-repository-identifier", Boolean.toString(prependRepositoryIdentifier));
		trigger.addPairListStepParameter("path-transformation", pathTransformation);
		// Prefix transformations are added after the regex path transformations. If the block
		// applies them in order, a prefix is matched against the path after the regex rules have
		// already run.
		trigger.addPairListStepParameter("path-transformation",
				pathPrefixTransformation.mapFirst(prefix -> "^" + Pattern.quote(prefix)));
		trigger.addPairListStepParameter("author-transformation", authorTransformation);

		trigger.addBlockParameters("text-filter-pattern", textFilter);
		trigger.addBlockParameters("content-exclude-pattern", contentExclude);
		trigger.addBlockParameter("max-file-size", fileSizeExclude);

		// An empty encoding passes no parameter, so the platform default encoding is used.
		if (!StringUtils.isEmpty(encodingName)) {
			trigger.addBlockParameter("encoding", encodingName.trim());
		}
		trigger.addPairListStepParameter("report-mapping", reportMapping);
		trigger.addBlockParameter("partition-pattern", partitionPattern);

		trigger.addPairListStepParameter("language-mapping", languageMapping);
		// The languages configured for the project are passed as strings.
		trigger.addBlockParameters("configured-language", StringUtils.toStrings(configuredLanguages));
	}

	/**
	 * Returns the block name for the change retriever block to use
	 */
	protected abstract String getChangeRetrieverBlockName();

	/**
	 * Returns the block name for the content updater trigger to use.
	 */
	protected abstract String getContentUpdaterBlockName();

	/**
	 * Gets the location string used in error messages.
	 */
	protected String getErrorLocation() {
		// The repository identifier is used as the error location.
		return repositoryIdentifier;
	}

	@Override
	public void validate() throws ConnectorValidationException {

		// A value of zero is rejected here. The check done while configuring the project tests
		// only for a negative value.
		if (deltaSize <= 0) {
			throw new ConnectorValidationException("Delta size must be greather than 0");
		}

		if (pollingIntervalSeconds <= 0) {
			throw new ConnectorValidationException("Polling interval must be greather than 0");
		}

		// The identifier becomes part of index and trigger names ("-repositorychanges",
		// "-commit-tree"). Only ASCII letters, digits, "_" and "-" are allowed. The "+" in the
		// pattern also rejects an empty identifier.
		if (!REPOSITORY_IDENTIFIER_PATTERN.matcher(repositoryIdentifier).matches()) {
			throw new ConnectorValidationException(
					"Repository identifier may not be empty or contain invalid characters. Must match "
							+ REPOSITORY_IDENTIFIER_PATTERN.pattern());
		}

		// Either list is enough to configure a connector, because report mapping paths are added
		// to the include patterns when the trigger is set up.
		if (codeIncludePatterns.isEmpty() && reportMapping.isEmpty()) {
			throw new ConnectorValidationException(
					"You must provide at least one include pattern or report mapping. For example: **.java");
		}

		validateAntPattern(INCLUDED_FILE_NAMES_PARAMETER_NAME, codeIncludePatterns);
		validateAntPattern(EXCLUDED_FILE_NAMES_PARAMETER_NAME, codeExcludePatterns);
		validateAntPattern(TEST_CODE_INCLUDE_PARAMETER_NAME, testCodeIncludePatterns);
		validateAntPattern(TEST_CODE_EXCLUDE_PARAMETER_NAME, testCodeExcludePatterns);

		if (!StringUtils.isEmpty(encodingName)) {
			// The name is trimmed before the check, just as it is trimmed before being passed to
			// the content updater. Surrounding whitespace in the setting is therefore accepted.
			if (!Charset.isSupported(encodingName.trim())) {
				throw new ConnectorValidationException(
						"Unsupported charset on this platform: " + encodingName);
			}
		}

		// This is overridable, so subclasses can relax or extend the check. getDefaultBranchName
		// still asserts that the name is not empty.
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
		ConnectorUtils.validateRegexPattern("path transformation (first part)", pathTransformation.extractFirstList());
		ConnectorUtils.validateRegexPattern("author transformation (first part)",
				authorTransformation.extractFirstList());
		ConnectorUtils.validateRegexPattern("branch transformation (first part)",
				branchTransformation.extractFirstList());
	}

	/**
	 * Validate the configured default. This method enforces that the default branch
	 * name must not be empty. It can be overridden if any other validation is
	 * required.
	 */
	protected void validateDefaultBranchName() throws ConnectorValidationException {
		if (StringUtils.isEmpty(defaultBranchName)) {
			throw new ConnectorValidationException(CONFIGURE_DEFAULT_BRANCH_ERROR_MESSAGE);
		}
	}

	/** Validates that the list contains a valid Ant pattern. */
	private static void validateAntPattern(String parameterName, List<String> patterns)
			throws ConnectorValidationException {
		for (String pattern : patterns) {
			try {
				// The pattern is converted only to check it, and the result is not used. A syntax
				// error is reported together with the pattern and the parameter name.
				AntPatternUtils.convertPattern(pattern, false);
			} catch (PatternSyntaxException e) {
				throw new ConnectorValidationException(String.format("Problem parsing pattern '%s' in parameter '%s': %s",
						pattern, parameterName, e.getMessage()), e);
			}
		}
	}

	/** Verifies that the languages are valid. */
	private void validateLanguageMapping() throws ConnectorValidationException {
		validateAntPattern("Language mapping (first part)", languageMapping.extractFirstList());

		for (String language : languageMapping.extractSecondList()) {
			// The language names are case-insensitive enum names. An unknown name stops validation
			// at the first bad entry.
			if (EnumUtils.valueOfIgnoreCase(ELanguage.class, language) == null) {
				throw new ConnectorValidationException(
						"Unknown language '" + language + "' found in language mapping!");
			}
		}
	}

	/**
	 * Verifies that the report formats are valid.
	 */
	private void validateReportMapping() throws ConnectorValidationException {
		validateAntPattern("Report mapping (first part)", reportMapping.extractFirstList());

		for (String format : reportMapping.extractSecondList()) {
			if (EnumUtils.valueOfIgnoreCase(EReportFormat.class, format) == null) {
				throw new ConnectorValidationException(
						"Unknown report format '" + format + "' found in report format mapping!");
			}
		}
	}

	/**
	 * Verifies that the data size configuration is valid.
	 */
	private void validateFileSizeExclude() throws ConnectorValidationException {
		// An empty size skips the check, and the empty value is still passed as "max-file-size".
		if (StringUtils.isEmpty(fileSizeExclude)) {
			return;
		}

		try {
			// The result is not used. Only whether the value parses matters, for example "1MB" or
			// "512KiB".
			FileSystemUtils.parseDataSize(fileSizeExclude);
		} catch (NumberFormatException e) {
			throw new ConnectorValidationException("File-size exclude is not a valid size.");
		}
	}

	/**
	 * Tests whether the patterns in the text filter are all valid.
	 */
	private void validateTextFilters() throws ConnectorValidationException {
		ConnectorUtils.validateRegexPattern("text filter", textFilter);
	}

	/**
	 * Verifies whether the given entry is either a valid date or a valid revision.
	 * Empty strings are also allowed, otherwise a
	 * {@link ConnectorValidationException} is thrown.
	 */
	protected void validateRevisionOrDate(String revisionOrDate, String displayName) throws ConnectorValidationException {
		// An empty value is allowed because it means reading from the start or up to the head. A
		// "0" is not skipped here and must pass the date or revision check.
		if (StringUtils.isEmpty(revisionOrDate)) {
			return;
		}

		// A value is rejected only if it is neither a parseable date nor a revision that the
		// subclass accepts. Dates are tried first.
		if (ConnectorUtils.parseDate(revisionOrDate).isEmpty() && !validateRevision(revisionOrDate)) {
			throw new ConnectorValidationException(displayName + " is not a valid date or revision");
		}
	}

	/** Check whether the given revision is valid for this repository type */
	protected abstract boolean validateRevision(String revisionOrDate);

	/**
	 * Verifies that the start date is before the end date. Throws a
	 * {@link ConnectorValidationException} if the start date is set, the end date is
	 * set and the start is after or identical to the end date.
	 */
	private static void validateStartEndDateOrder(String startDate, String endDate, String displayName) throws ConnectorValidationException {
		// A missing start or end date means the range is open, so there is nothing to compare.
		if (StringUtils.isEmpty(startDate) || StringUtils.isEmpty(endDate)) {
			return;
		}

		Optional<ZonedDateTime> start = ConnectorUtils.parseDate(startDate);
		// The end date is parsed to the end of its day, so a start date and an end date on the
		// same calendar day still pass. For example, start "2020-01-01" against end "2020-01-01"
		// compares midnight with the end of that day. If either value is not a date, for example a
		// revision id, the order is not checked.
		Optional<ZonedDateTime> end = ConnectorUtils.parseDateGetEndOfDay(endDate);
		if (start.isPresent() && end.isPresent() && !start.get().isBefore(end.get())) {
			throw new ConnectorValidationException(displayName + ": the start date is not before the end date");
		}
	}

	@Override
	public void storeConfigurationData(SchemaAwareStorageSystem projectStorageSystem) throws StorageException {
		RepositoryToTriggerMappingIndex mappingIndex = getIndexFromProjectStorageSystem(projectStorageSystem);
		String repositoryUrl = getRepositoryUrl();
		// A connector with no repository URL never gets a mapping entry. The same applies to a
		// blank URL in deleteConfigurationData.
		if (!StringUtils.isEmpty(repositoryUrl)) {
			// The trigger name is only set while the project is being configured. Without this
			// fallback, a descriptor used only to store data would insert a null trigger name.
			setChangeRetrieverNameIfEmpty();
			mappingIndex.insertMapping(repositoryUrl, changeRetrieverTriggerName);
		}
	}

	@Override
	public void deleteConfigurationData(SchemaAwareStorageSystem projectStorageSystem, String url) throws StorageException{
		RepositoryToTriggerMappingIndex mappingIndex = getIndexFromProjectStorageSystem(projectStorageSystem);
		if (!StringUtils.isEmpty(url)) {
			// The same fallback is used here, so removeMapping looks for the same trigger name
			// that storeConfigurationData inserted.
			setChangeRetrieverNameIfEmpty();
			mappingIndex.removeMapping(url, changeRetrieverTriggerName);
		}
	}

	private void setChangeRetrieverNameIfEmpty() {
		if(StringUtils.isEmpty(changeRetrieverTriggerName)) {
			// This rebuilds the name that createChangeRetrieverTrigger would have produced when
			// configureProject has not run on this instance. It uses the repository identifier and
			// the last dot-separated part of the block name. It has to stay in step with how
			// TriggerBuilder names triggers, or the mapping index gets entries under a name no
			// trigger has.
			changeRetrieverTriggerName = TriggerBuilder.buildTriggerName(repositoryIdentifier, StringUtils.getLastPart(getChangeRetrieverBlockName(), '.'));
		}
	}

	/**
	 * Retrieves the {@link RepositoryToTriggerMappingIndex} from the provided
	 * {@link SchemaAwareStorageSystem}
	 */
	private static RepositoryToTriggerMappingIndex getIndexFromProjectStorageSystem(
			SchemaAwareStorageSystem projectStorageSystem) throws StorageException {
		// The mapping index is opened with a null name.
		return projectStorageSystem.openProjectIndex(RepositoryToTriggerMappingIndex.class, null);
	}

	/**
	 * Defines whether the branch analysis is enabled by default by the
	 * implementation, if no explicit value is provided as option.
	 */
	protected boolean branchingEnabledDefaultValue() {
		// This is called from a field initializer, so it runs before subclass fields are set.
		// Overrides must not depend on subclass state.
		return false;
	}

	/**
	 * Returns the repository url to be used by the
	 * {@link RepositoryToTriggerMappingIndex}
	 */
	protected abstract String getRepositoryUrl() throws StorageException;

	/** Returns the branch name transformation to be used by this repository. */
	public StringTransformation getBranchTransformation() {
		// The first part of each pair is compiled as a regex. An invalid pattern throws
		// PatternSyntaxException here unless validate() has already rejected it.
		return new StringTransformation(branchTransformation.mapFirst(Pattern::compile));
	}

	/**
	 * Returns a repository identifier
	 */
	public String getRepositoryIdentifier() {
		return repositoryIdentifier;
	}

	/**
	 * Set a repository identifier
	 */
	public void setRepositoryIdentifier(String repositoryIdentifier) {
		this.repositoryIdentifier = repositoryIdentifier;
	}

	/**
	 * This bypasses validation. Values set here are checked only when validate() runs.
	 */
	public void setStartRevisionForTesting(String startRevision) {
		this.startRevision = startRevision;
	}

	public void setEndRevisionForTesting(String endRevision) {
		this.endRevision = endRevision;
	}

	public void setDefaultBranchNameForTesting(String defaultBranchName) {
		this.defaultBranchName = defaultBranchName;
	}

}
