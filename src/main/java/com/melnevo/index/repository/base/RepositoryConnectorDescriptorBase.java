/*
 * Describes one source control repository connector: it holds the user options as annotated
 * fields, checks them, and turns them into project indexes and analysis triggers. configureProject
 * first requires a repository identifier, then creates the indexes, a change retriever trigger and
 * a content update trigger. It also adds issue or requirement synchronizer triggers when the
 * report mapping names the matching CSV format. Both main triggers receive the shared parameters
 * from setCommonParameters, where start and end revisions are checked against the previous project
 * configuration, so an unchanged relative date keeps the value it was resolved to before.
 * storeConfigurationData and deleteConfigurationData keep a mapping from repository URL to the
 * change retriever trigger name, and derive that name when configureProject has not set it.
 * Subclasses supply the block names, revision checking, repository URL and default branch.
 */
package com.melnevo.index.repository.base;

import com.melnevo.index.issues.BugTrackerConnectorDescriptorBase;
import com.melnevo.index.requirements_tracing.connectors.RequirementsManagementToolConnectorDescriptorBase;

import eu.cqse.check.framework.scanner.ELanguage;

import java.io.IOException;
import java.nio.charset.Charset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.core.pattern.StringTransformation;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.ConfigExposed;
import org.solmerio.engine.index.configuration.model.ConnectorDescriptorBase;
import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.index.configuration.model.EConfigVisibility;
import org.solmerio.engine.index.configuration.model.EConnectorType;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.configuration.project.ConnectorUtils;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.AnalysisTrigger;
import org.solmerio.engine.index.core.trigger.ESchedulingParameter;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.repository.RepositoryChangeIndex;
import org.solmerio.engine.index.repository.RepositoryOriginalPathIndex;
import org.solmerio.engine.index.repository.base.CommitTreeConnectorDescriptor;
import org.solmerio.engine.index.repository.base.RepositoryToTriggerMappingIndex;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.shared.EReportFormat;
import org.solmerio.engine.index.util.PropertyUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.filesystem.AntPatternUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base class for connector descriptors for source control repositories (including changes, content and
 * activity-triggers).
 */
public abstract class RepositoryConnectorDescriptorBase extends ConnectorDescriptorBase implements
        CommitTreeConnectorDescriptor {

    /**
     * Used only by extractPreviousValue, to warn when a previous trigger or one of its parameter
     * values cannot be found and a fresh value is used instead.
     */
    private static final Logger LOGGER = LogManager.getLogger();

    /** Option name for the mapping from path patterns to languages */
    public static final String LANGUAGE_MAPPING_PARAMETER_NAME = "Language mapping";

    /** Option name prefix to set a start-revision for the repository */
    public static final String START_REVISION_PARAMETER_NAME = "Start revision";

    /** Option name prefix to set an end-revision for the repository */
    public static final String END_REVISION_PARAMETER_NAME = "End revision";

    /** Option name to define the mapping between report-path and report format */
    public static final String ANALYSIS_REPORT_MAPPING_NAME = "Analysis report mapping";

    /** Option name of the unique repository identifier */
    public static final String REPOSITORY_IDENTIFIER_PARAMETER_NAME = "Repository identifier";

    /**
     * Option name for defaultBranchName, which both validateDefaultBranchName and
     * getDefaultBranchName reject when empty.
     */
    public static final String DEFAULT_BRANCH_NAME_PARAMETER_NAME = "Default branch name";

    /**
     * Option name for codeIncludePatterns; checkNotEmpty and validateAntPattern also use it, so
     * their errors name this option.
     */
    public static final String INCLUDED_FILE_NAMES_PARAMETER_NAME = "Included file names";

    /**
     * Option name for codeExcludePatterns, also used as the parameter name in Ant pattern parse
     * errors.
     */
    public static final String EXCLUDED_FILE_NAMES_PARAMETER_NAME = "Excluded file names";

    /** The pattern to extract the partition out of a path */
    private static final String PARTITION_PATTERN_PARAMETER_NAME = "Partition Pattern";

    /** If this is true, the contained files will only be used for source library lookup, but not for analysis */
    public static final String SOURCE_LIBRARY_CONNECTOR_PARAMETER_NAME = "Source library connector";

    /** Regex transformations to apply to all paths in the repository */
    private static final String PATH_TRANSFORMATION_PARAMETER_NAME = "Path transformation";

    /** Encoding to use when reading files */
    public static final String ENCODING_PARAMETER_NAME = "Encoding";

    /**
     * Option name for textFilter, whose regexes reach the content updater as
     * "text-filter-pattern".
     */
    public static final String TEXT_FILTER_PARAMETER_NAME = "Text filter";

    /** Transformation to apply to all branch names in the repository */
    protected static final String BRANCH_TRANSFORMATION_PARAMETER_NAME = "Branch transformation";

    /**
     * Option name for contentExclude, whose regexes reach the content updater as
     * "content-exclude-pattern".
     */
    public static final String CONTENT_EXCLUDE_PARAMETER_NAME = "Content exclude";

    /** Error message thrown if the user tries to configure a repository with an empty default branch name */
    private static final String CONFIGURE_DEFAULT_BRANCH_ERROR_MESSAGE = "The default branch name must not be empty.";

    /**
     * The default Regex pattern that is used for matching IDs in commit messages to create CSV issue events. Use the
     * System propety 'com.melnevo.issue-csv.pattern' to override the default value.
     */
    private static final String ISSUE_CSV_COMMIT_MESSAGE_MAPPING = System.getProperty(
            "com.melnevo.issue-csv.pattern", "(\\d+)");

    /**
     * The default Regex pattern that is used for matching IDs in commit messages to create CSV Requirement events. Use
     * the System property 'com.melnevo.requirements-csv.pattern' to override the default value.
     */
    private static final String REQUIREMENTS_CSV_ID_PATTERN = System.getProperty(
            "com.melnevo.requirements-csv.pattern", "(\\d+)");

    /** The branches to include or exclude. */
    public static final String INCLUDED_BRANCHES_PARAMETER_NAME = "Included branches";

    /** The branches to include or exclude. */
    public static final String EXCLUDED_BRANCHES_PARAMETER_NAME = "Excluded branches";

    /** Comma-/newline-separated Ant patterns for test-code paths */
    private static final String TEST_CODE_INCLUDE_PARAMETER_NAME = "Test-code path pattern";

    /** Comma-/newline-separated Ant patterns for paths excluded from test code */
    private static final String TEST_CODE_EXCLUDE_PARAMETER_NAME = "Test-code path exclude pattern";

    /** Flag to enable branch analysis */
    public static final String ENABLE_BRANCH_ANALYSIS_PARAMETER_NAME = "Enable branch analysis";

    /** Parameter used to ignore files based on their size */
    public static final String FILE_SIZE_EXCLUDE_PARAMETER_NAME = "File-size exclude";

    /** Name of polling interval parameter */
    protected static final String POLLING_INTERVAL_PARAMETER_NAME = "Polling interval";

    /**
     * Initial identifier, which also prefixes the per-repository index names, giving for example
     * "repository1-repositorychanges" and "repository1-commit-tree".
     */
    public static final String DEFAULT_REPOSITORY_IDENTIFIER = "repository1";

    /**
     * Serves as the connector identifier and the error location. It prefixes the index and trigger
     * names and is the key used to find this connector in the previous configuration. If it
     * changes, that lookup finds nothing, so the revisions are treated as new and resolved again.
     */
    @ConfigExposed(name = REPOSITORY_IDENTIFIER_PARAMETER_NAME, description =
            "A unique identifier used to reference the repository. This is also shown in the UI and should have "
                    + "a meaningful value.")
    protected String repositoryIdentifier = DEFAULT_REPOSITORY_IDENTIFIER;

    /**
     * Set by the constructor from the subclass default. An empty value fails validate with a
     * ConnectorValidationException, and fails getDefaultBranchName with an assertion.
     */
    @ConfigExposed(name = DEFAULT_BRANCH_NAME_PARAMETER_NAME, visibility = EConfigVisibility.ADVANCED, description =
            "The name of the default branch. This branch is used as the default in the Web UI and as the target for "
                    + "external uploads, if no other branch is chosen/specified. This setting needs to be identical "
                    + "over all repository connectors configured for this project. Must not be empty, but can be set "
                    + "to any value if branching is disabled.")
    protected String defaultBranchName;

    /**
     * Passed to both triggers as "test-code-include-pattern" and checked as Ant patterns in
     * validate.
     */
    @ConfigExposed(name = TEST_CODE_INCLUDE_PARAMETER_NAME, visibility = EConfigVisibility.EXPERT, description =
            "Ant patterns describing the file paths to be considered test code. Files that match one of the given "
                    + "patterns are considered to be test code unless also matched by a pattern in `"
                    + TEST_CODE_EXCLUDE_PARAMETER_NAME + "`. "
                    + "Patterns can be separated by comma or newline. Files matched as test code will be excluded from "
                    + "test gap tree maps.\nLines starting with '##' are ignored.", multilineText = true)
    public final List<String> testCodeIncludePatterns = new ArrayList<>();

    /**
     * Passed to both triggers as "test-code-exclude-pattern" and checked as Ant patterns in
     * validate.
     */
    @ConfigExposed(name = TEST_CODE_EXCLUDE_PARAMETER_NAME, visibility = EConfigVisibility.EXPERT, description =
            "Ant patterns describing the file paths that should be excluded from the test-code files matched by "
                    + "option `" + TEST_CODE_INCLUDE_PARAMETER_NAME + "`. "
                    + "Files that match one of the given patterns will not be considered test code. "
                    + "Patterns can be separated by comma or newline\nLines starting with '##' are ignored.",
            multilineText = true)
    public final List<String> testCodeExcludePatterns = new ArrayList<>();

    /**
     * Reaches only the content updater, as "prepended-repository-identifier".
     */
    @ConfigExposed(name = "Prepend repository identifier", visibility = EConfigVisibility.EXPERT, description =
            "Whether to include the repository identifier as a prefix for the created file paths.")
    public boolean prependRepositoryIdentifier = false;

    /**
     * setCommonParameters merges these with the first parts of reportMapping, so report files are
     * read even when no include pattern covers them. validate accepts an empty list only if
     * reportMapping is not empty.
     */
    @ConfigExposed(name = INCLUDED_FILE_NAMES_PARAMETER_NAME,
            description = "Ant patterns describing the files to be read from the repository. "
                    + "Files will be matched case-insensitively. "
                    + "Patterns can be inserted in two ways:\n"
                    + "1. Multiple lines where each pattern is inserted in a new line, e.g.:\n"
                    + "    **.java\n"
                    + "    **/*.js\n"
                    + "2. Single line with patterns separated by a comma, e.g. **.java, **/*.js\n"
                    + "Lines starting with '##' are ignored.", multilineText = true)
    public final List<String> codeIncludePatterns = new ArrayList<>();

    /**
     * Passed unchanged as "code-exclude-pattern"; unlike the include list, no report paths are
     * merged in.
     */
    @ConfigExposed(name = EXCLUDED_FILE_NAMES_PARAMETER_NAME,
            description = "Ant patterns describing the files to be excluded from the repository. "
                    + "Files will be matched case-insensitively. "
                    + "Patterns can be inserted in two ways:\n"
                    + "1. Multiple lines where each pattern is inserted in a new line, e.g.:\n"
                    + "    **/*test/*\n"
                    + "    **/*Test*\n"
                    + "2. Single line with patterns separated by a comma, e.g. **/*test/*, **/*Test*\n"
                    + "Lines starting with '##' are ignored.", multilineText = true)
    public final List<String> codeExcludePatterns = new ArrayList<>();

    /**
     * The initializer calls the overridable branchingEnabledDefaultValue. It runs inside this
     * class's constructor, before any subclass field is initialized, so an override must not read
     * subclass fields.
     */
    @ConfigExposed(name = ENABLE_BRANCH_ANALYSIS_PARAMETER_NAME,
            description = "Whether not only the main line but also branches should be analyzed.",
            visibility = EConfigVisibility.ADVANCED,
            dependentOptions = {INCLUDED_BRANCHES_PARAMETER_NAME, EXCLUDED_BRANCHES_PARAMETER_NAME})
    public boolean branchingEnabled = branchingEnabledDefaultValue();

    /**
     * Starts as ".*". If a user clears it, setCommonParameters adds ".*" back into this same list,
     * so every branch is included.
     */
    @ConfigExposed(name = INCLUDED_BRANCHES_PARAMETER_NAME, visibility = EConfigVisibility.ADVANCED,
            description = "Regex patterns describing the branches to be read from the repository. "
                    + "Patterns can be separated by comma or newline. Leave empty to include all branches."
                    + "\nLines starting with '##' are ignored.",
            multilineText = true)
    public final List<String> branchIncludePatterns = new ArrayList<>(Collections.singletonList(".*"));

    /**
     * Each entry is checked as a Java regex in validate, then passed as "branch-exclude-pattern".
     */
    @ConfigExposed(name = EXCLUDED_BRANCHES_PARAMETER_NAME, visibility = EConfigVisibility.ADVANCED,
            description = "Regex patterns describing the branches to be excluded from the repository. "
                    + "Patterns can be separated by comma or newline\nLines starting with '##' are ignored.",
            multilineText = true)
    public final List<String> branchExcludePatterns = new ArrayList<>();

    /**
     * The default is a relative date that ConnectorUtils.replaceRelativeDate resolves when the
     * trigger is built. An empty value or "0" adds no start-revision parameter at all.
     */
    @ConfigExposed(name = START_REVISION_PARAMETER_NAME,
            description = "The first date or revision to be read. "
                    + "If left empty, the entire history will be read.",
            visibility = EConfigVisibility.ADVANCED)
    protected String startRevision = "1 year ago";

    /**
     * Null by default, so revisionIsSet is false and no end-revision parameter is added;
     * validateRevisionOrDate also skips an empty value.
     */
    @ConfigExposed(name = END_REVISION_PARAMETER_NAME,
            description = "The last date or revision to be read. "
                    + "If left empty, the history up to the latest revision is read.",
            visibility = EConfigVisibility.EXPERT)
    protected String endRevision = null;

    /**
     * Each entry is checked as a regex in validateTextFilters.
     */
    @ConfigExposed(name = TEXT_FILTER_PARAMETER_NAME, multilineText = true, description =
        "A list of regular expressions describing what parts of a file should be excluded from analysis, " +
            "e.g. generated code. " +
            "The syntax conforms to Java regular expressions. " +
            "Multiple patterns can be separated by line break or comma.\n" +
            "Make sure to escape reserved characters like '(', ')' or '.' as well as commas properly with the " +
            "escape character '\\'. \nLines starting with '##' are ignored.", visibility = EConfigVisibility.EXPERT)
    protected final List<String> textFilter = new ArrayList<>();

    /**
     * First parts are Ant patterns and second parts ELanguage names, matched case-insensitively in
     * validateLanguageMapping, then passed as "language-mapping".
     */
    @ConfigExposed(name = LANGUAGE_MAPPING_PARAMETER_NAME, description =
            "Mapping from ant pattern to language used to override default language mapping. "
                    + "Example: **.jav -> JAVA, **/code/*.sql -> PLSQL",
            visibility = EConfigVisibility.EXPERT)
    private final PairList<String, String> languageMapping = new PairList<>();

    /**
     * First parts join the code include patterns; second parts must name an EReportFormat. An
     * ISSUE_CSV or REQUIREMENTS_CSV entry causes an extra synchronizer trigger to be created.
     */
    @ConfigExposed(name = ANALYSIS_REPORT_MAPPING_NAME, description =
            "Mapping from ant pattern to report format to be imported. "
                    + "Example: **/junit.xml -> JUNIT, **/jacoco.xml -> JACOCO",
            visibility = EConfigVisibility.EXPERT)
    protected final PairList<String, String> reportMapping = new PairList<>();

    /**
     * Empty by default; validate checks it as a regex, and it is passed unchanged as
     * "partition-pattern".
     */
    @ConfigExposed(name = PARTITION_PATTERN_PARAMETER_NAME, description =
            "A regular expression to extract the partition from the path of the artifacts. " +
                    "The first non-null group is used as partition e.g.  use sub-folders of " +
                    "coverage as partition \"coverage/([^/]+)/\"", visibility = EConfigVisibility.EXPERT)
    public String partitionPattern = "";

    /**
     * Checked as regexes in validate and passed as "content-exclude-pattern".
     */
    @ConfigExposed(name = CONTENT_EXCLUDE_PARAMETER_NAME, multilineText = true, description =
        "A comma-separated list of filters that removes the complete content of an file (i.e., content is shown " +
            "in grey and not analyzed) based on a regular expression matched against the file's content. " +
            "The syntax conforms to Java regular expressions." +
            "The provided regex must match a substring of the file's content, i.e. 'generated' (without quotes) " +
            "will exclude all files containing the substring 'generated'. \n" +
            "Make sure to escape reserved characters like '(', ')' or '.' as well as commas properly with the " +
            "escape character '\\'. \nLines starting with '##' are ignored.", visibility = EConfigVisibility.ADVANCED)
    protected final List<String> contentExclude = new ArrayList<>();

    /**
     * Parsed only in validateFileSizeExclude to check its syntax; the trigger receives the raw
     * string as "max-file-size".
     */
    @ConfigExposed(name = FILE_SIZE_EXCLUDE_PARAMETER_NAME, description =
        "A file size limit (i.e., contents of larger files are shown in grey and not analyzed). " +
            "The file size is given in bytes with units (B, KB, KiB, ...). The default limit is 1MB which " +
            "corresponds to about 20-30 kLOC.", visibility = EConfigVisibility.EXPERT)
    private String fileSizeExclude = "1MB";

    /**
     * Time in seconds to wait between polling the underlying source of changes for the repository.
     */
    @ConfigExposed(name = POLLING_INTERVAL_PARAMETER_NAME, visibility = EConfigVisibility.ADVANCED, description =
            "Delay used for polling the repository in seconds (default is 60 seconds).",
            changeRequiresReAnalysis = false)
    public int pollingIntervalSeconds = 60;

    /**
     * Passed to both triggers as "hidden-element-connector".
     */
    @ConfigExposed(name = SOURCE_LIBRARY_CONNECTOR_PARAMETER_NAME, visibility = EConfigVisibility.EXPERT,
            description =
                    "If this is true, the contained files will only be used for source library lookup,"
                            + " but not for analysis. " +
                            "Library files will also not be visible in Melnevo. For example, " +
                            "this can be used for third-party C/C++ header files that are required for compilation.")
    public boolean sourceLibraryConnector = false;

    /**
     * Becomes the RUN_TO_EXHAUSTION scheduling parameter of the change retriever only.
     */
    @ConfigExposed(name = "Run to exhaustion", visibility = EConfigVisibility.EXPERT, description =
            "If this is true, the repository will not be polled after the current head is reached.")
    public boolean runToExhaustion = false;

    /**
     * Passed to the change retriever as "keep-empty-commits".
     */
    @ConfigExposed(name = "Preserve empty commits", visibility = EConfigVisibility.EXPERT, description =
            "If this is true, Melnevo also reads and processes commits without relevant changes. "
                    + "This can be useful for showing these in the activity stream as well or "
                    + "for post-processing empty commits (e.g. for Gerrit voting). Disabling this can improve "
                    + "performance. Please note that all fork commits will be preserved in any case, even if "
                    + "they are empty and this option is not set.")
    public boolean keepEmptyCommits = true;

    /**
     * Becomes the MAX_DELTA_SIZE scheduling parameter; validate requires a value above zero.
     */
    @ConfigExposed(name = "Delta size", visibility = EConfigVisibility.EXPERT,
            description = "Adjusts the size of deltas produced by this connector (experts only, default is 500).",
            changeRequiresReAnalysis = false)
    public int deltaSize = 500;

    /**
     * Each prefix is quoted and anchored with "^", then added under "path-transformation" after
     * the regex transformations. For example, "a.b" matches only a path starting with the literal
     * text "a.b", not "axb".
     */
    @ConfigExposed(name = "Path prefix transformation", visibility = EConfigVisibility.EXPERT, description =
            "Prefix transformations that are applied to the paths from the repository. So a path that matches " +
                    "a given prefix has this prefix replaced by the matched value. Example:"
                    + " 'some_project/trunk -> some_project, other_project/trunk -> the_project'")
    private final PairList<String, String> pathPrefixTransformation = new PairList<>();

    /**
     * Only the first parts are checked as regexes in validate; the replacement parts are passed
     * unchecked.
     */
    @ConfigExposed(name = PATH_TRANSFORMATION_PARAMETER_NAME, description =
            "Regex transformations that are applied to the paths from the repository. Example: '/trunk/ -> /'",
            visibility = EConfigVisibility.EXPERT)
    private final PairList<String, String> pathTransformation = new PairList<>();

    /**
     * Trimmed both in validation and when passed on. An empty value adds no "encoding" parameter.
     */
    @ConfigExposed(name = ENCODING_PARAMETER_NAME, description =
            "This can be used to set the encoding used (e.g. UTF-8, latin1) when reading "
                    + "files. Leave this empty to use the platform's default encoding.",
            visibility = EConfigVisibility.EXPERT)
    public String encodingName = "";

    /**
     * The first parts are checked as regexes; the pairs go only to the content updater.
     */
    @ConfigExposed(name = "Author transformation", visibility = EConfigVisibility.EXPERT, description =
            "Regex transformations that are applied to the authors of the repository. Example: 'Bob -> Robert'")
    private final PairList<String, String> authorTransformation = new PairList<>();

    /**
     * Used in two places: passed raw as "branch-rename-pattern", and compiled afresh in each call
     * to getBranchTransformation.
     */
    @ConfigExposed(name = BRANCH_TRANSFORMATION_PARAMETER_NAME, visibility = EConfigVisibility.EXPERT, description =
            "Regex transformations that are applied to the branch names of the repository. The mapping should" +
                    " be one-to-one. Note that include/exclude patterns for branch names are evaluated before" +
                    " the transformation. Example: 'master -> main'")
    private final PairList<String, String> branchTransformation = new PairList<>();

    /** Cached name of the change retriever trigger */
    protected String changeRetrieverTriggerName;

    /**
     * The subclass supplies the repository type and its default branch name. Field initializers,
     * including the call to branchingEnabledDefaultValue, run before this body runs.
     */
    protected RepositoryConnectorDescriptorBase(ERepositoryConnector type, String defaultBranchName) {
        // Every repository descriptor is registered under the SOURCE_CODE_REPOSITORY connector
        // type, whatever its concrete type.
        super(type, EConnectorType.SOURCE_CODE_REPOSITORY);

        this.defaultBranchName = defaultBranchName;
    }

    /**
     * The repository identifier doubles as the generic connector identifier, so both getters
     * always return the same value.
     */
    @Override
    public String getConnectorIdentifier() {
        return getRepositoryIdentifier();
    }

    @Override
    public String getConnectorIdentifierOptionName() {
        return REPOSITORY_IDENTIFIER_PARAMETER_NAME;
    }

    @Override
    public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
        // Checked first, because every index name, trigger name and lookup below is derived from
        // the identifier.
        checkNotEmpty(repositoryIdentifier, REPOSITORY_IDENTIFIER_PARAMETER_NAME);

        // Besides creating the change retriever trigger, this sets changeRetrieverTriggerName,
        // which storeConfigurationData later reuses. The two CSV triggers are added only when
        // reportMapping asks for them.
        createIndexes(proxy);
        createChangeRetrieverTrigger(proxy);
        createContentUpdateTrigger(proxy);
        createIssueCsvTrigger(proxy);
        createRequirementCsvTrigger(proxy);
    }

    private void createIssueCsvTrigger(ProjectCreationProxy proxy) throws ProjectConfigurationException {
        if (CollectionUtils.anyMatch(reportMapping.extractSecondList(),
                reportFormat -> reportFormat.equalsIgnoreCase(EReportFormat.ISSUE_CSV.name()))) {
            TriggerBuilder issueMappingSynchronizer = BugTrackerConnectorDescriptorBase
                    .createIssueMappingSynchronizer(repositoryIdentifier);
            // Gives the synchronizer the regex for finding issue IDs in commit messages, which can
            // be overridden by a system property.
            issueMappingSynchronizer.addBlockParameter("issue-in-commit-pattern", ISSUE_CSV_COMMIT_MESSAGE_MAPPING);
            proxy.createTrigger(issueMappingSynchronizer, repositoryIdentifier);
        }
    }

    private void createRequirementCsvTrigger(ProjectCreationProxy proxy) throws ProjectConfigurationException {
        // Uses the same case-insensitive match as the issue trigger, here against
        // REQUIREMENTS_CSV.
        if (CollectionUtils.anyMatch(reportMapping.extractSecondList(),
                reportFormat -> reportFormat.equalsIgnoreCase(EReportFormat.REQUIREMENTS_CSV.name()))) {
            RequirementsManagementToolConnectorDescriptorBase.appendRequirementReferencesSynchronizer(proxy,
                    REQUIREMENTS_CSV_ID_PATTERN, repositoryIdentifier);
        }
    }

    /**
     * Create the indexes we use for data that is not produced by content updates, i.e., the commit tree.
     */
    protected void createIndexes(ProjectCreationProxy proxy) throws ProjectConfigurationException {
        // This index is created without a repository-specific name, while the next two are named
        // per repository, e.g. "repo" gives "repo-repositorychanges".
        proxy.createProjectIndex(RepositoryOriginalPathIndex.class);
        proxy.createProjectIndex(RepositoryChangeIndex.class, repositoryIdentifier + "-repositorychanges");
        proxy.createProjectIndex(CommitTreeIndex.class, CommitTreeIndex.getIndexNameForRepository(repositoryIdentifier));
    }

    /**
     * Create the change retrieval trigger
     */
    private void createChangeRetrieverTrigger(ProjectCreationProxy proxy) throws ProjectConfigurationException {
        // The change retriever runs OUTPUT_ISOLATED, whereas the content updater below runs
        // PARALLEL.
        TriggerBuilder trigger = new TriggerBuilder(getChangeRetrieverBlockName(), ETriggerConcurrency.OUTPUT_ISOLATED);
        setCommonParameters(trigger, proxy);

        setChangeRetrieverParameters(trigger);

        // Keeps the name returned by the proxy so that storeConfigurationData can map the
        // repository URL to it.
        changeRetrieverTriggerName = proxy.createTrigger(trigger, repositoryIdentifier);
    }

    /**
     * Create the content update trigger
     */
    private void createContentUpdateTrigger(ProjectCreationProxy proxy) throws ProjectConfigurationException {
        TriggerBuilder trigger = new TriggerBuilder(getContentUpdaterBlockName(), ETriggerConcurrency.PARALLEL);
        setCommonParameters(trigger, proxy);

        // The content updater also receives the languages configured for the whole project,
        // alongside this connector's language mapping.
        setContentUpdaterParameters(trigger, proxy.getConfiguredLanguages());
        proxy.createTrigger(trigger, repositoryIdentifier);
    }

    /**
     * Set parameters common to all our triggers
     */
    protected void setCommonParameters(TriggerBuilder trigger, ProjectCreationProxy proxy) throws ProjectConfigurationException {
        trigger.addBlockParameter("connection-identifier", repositoryIdentifier);
        trigger.addBlockParameter("hidden-element-connector", Boolean.toString(sourceLibraryConnector));
        // Points the block's "commit-tree" index at the per-repository name from
        // getCommitTreeName.
        trigger.renameIndex("commit-tree", getCommitTreeName());

        // Add reportMapping first parts to code include patterns
        trigger.addBlockParameters("code-include-pattern", CollectionUtils.unionSet(codeIncludePatterns, reportMapping.extractFirstList()));
        trigger.addBlockParameters("code-exclude-pattern", codeExcludePatterns);

        // Null on a first configuration, or when no previous connector has the same identifier;
        // then every revision counts as new.
        ConnectorConfiguration connectorFromPreviousConfiguration = getConnectorFromPreviousConfiguration(proxy);

        // revisionIsSet skips both empty values and "0", so neither adds a revision parameter.
        if (revisionIsSet(startRevision)) {
            setRevisionParameter(START_REVISION_PARAMETER_NAME, "start-revision", startRevision, connectorFromPreviousConfiguration, trigger, proxy);
        }
        if (revisionIsSet(endRevision)) {
            setRevisionParameter(END_REVISION_PARAMETER_NAME, "end-revision", endRevision, connectorFromPreviousConfiguration, trigger, proxy);
        }

        // when no branch include patterns are given, we include all branches by default
        if (branchIncludePatterns.isEmpty()) {
            // This changes the configured list itself, so the added ".*" is still present on later
            // calls and in the object's state.
            branchIncludePatterns.add(".*");
        }

        // getDefaultBranchName asserts the name is not empty, so building triggers fails even when
        // validate was skipped.
        trigger.addBlockParameter("default-branch-name", getDefaultBranchName());
        trigger.addBlockParameter("branching", Boolean.toString(branchingEnabled));
        trigger.addBlockParameters("branch-include-pattern", branchIncludePatterns);
        trigger.addBlockParameters("branch-exclude-pattern", branchExcludePatterns);

        trigger.addBlockParameters("test-code-include-pattern", testCodeIncludePatterns);
        trigger.addBlockParameters("test-code-exclude-pattern", testCodeExcludePatterns);

        // The branch rename pairs are passed as raw strings; only getBranchTransformation compiles
        // them here.
        trigger.addPairListStepParameter("branch-rename-pattern", branchTransformation);

        // Maps the block's "single-repositorychanges" index to the per-repository name created in
        // createIndexes.
        trigger.renameIndex("single-repositorychanges", repositoryIdentifier + "-repositorychanges");
    }

    /**
     * Set the real start/end revision of the repository, i.e. a relative date gets replaced with the current date.
     * If the option is unchanged, the value stored in the previous trigger's description is re-used.
     */
    private void setRevisionParameter(String revisionParameterName, String revisionParameter, String revisionValue,
            ConnectorConfiguration connectorFromPreviousConfiguration, TriggerBuilder trigger,
            ProjectCreationProxy proxy) throws ProjectConfigurationException {

        // A new or edited value is resolved now. For example, "1 year ago" entered for the first
        // time becomes a concrete date at configuration time.
        if (parameterNewOrHasChanged(revisionParameterName, revisionValue, connectorFromPreviousConfiguration)) {
            trigger.addBlockParameter(revisionParameter, ConnectorUtils.replaceRelativeDate(revisionValue));
        } else { // Value has not changed, so we take the old time of the trigger instead of a new one
            // The value is unchanged, so the date resolved earlier is taken from the previous
            // trigger and the analysis window does not move forward. If that value cannot be
            // found, it is resolved again.
            Optional<String> result = extractPreviousValue(trigger, proxy, revisionParameter);
            trigger.addBlockParameter(
                    revisionParameter,
                    result.orElse(ConnectorUtils.replaceRelativeDate(revisionValue))
            );
        }
    }

    /**
     * Reads a parameter value back from the description of the previous trigger with the same
     * block. A missing list of previous triggers is an error, while a missing trigger or value
     * yields an empty Optional.
     */
    private Optional<String> extractPreviousValue(TriggerBuilder trigger, ProjectCreationProxy proxy, String parameterName) throws ProjectConfigurationException {
        List<AnalysisTrigger> previousTriggers = proxy.getPreviousTriggers();
        if (previousTriggers == null) {
            throw new ProjectConfigurationException("Could not retrieve previous trigger, even though the parameter was present previously: " + parameterName);
        }
        // Finds the previous trigger by rebuilding its name from the identifier and this trigger's
        // simple block name; only the first match is used.
        Optional<AnalysisTrigger> previousTrigger = previousTriggers.stream().filter(analysisTrigger -> analysisTrigger.getName().equals(TriggerBuilder.buildTriggerName(repositoryIdentifier, trigger.getSimpleBlockName()))).findFirst();
        if (previousTrigger.isEmpty()) {
            LOGGER.warn("Could not extract previous trigger, even though we expected to find it. Repository identifier: " + repositoryIdentifier);
            return Optional.empty();
        }
        try {
            // Each description line is parsed as a property, and a key may hold several values;
            // only the first one is returned.
            ListMap<String, String> result = PropertyUtils.parseProperties(StringUtils.splitLinesAsList(previousTrigger.get().getDescription()));
            List<String> parameterValues = result.getCollection(parameterName);

            if (parameterValues == null || parameterValues.isEmpty()) {
                LOGGER.warn("Could not extract previous value for parameter '" + parameterName + "' even though we expected to find it on repository: " + repositoryIdentifier);
                return Optional.empty();
            }
            return Optional.of(parameterValues.get(0));
        } catch (IOException e) {
            // An IOException while parsing is turned into a configuration error instead of falling
            // back to a freshly resolved date.
            throw new ProjectConfigurationException("Could not determine old trigger value for " + parameterName, e);
        }
    }

    /**
     * Returns the first previous connector whose identifier equals the current one, or null when
     * there is no previous project configuration or no such connector.
     */
    private @Nullable ConnectorConfiguration getConnectorFromPreviousConfiguration(ProjectCreationProxy proxy) {
        ProjectConfiguration previousProjectConfiguration = proxy.getPreviousProjectConfiguration();
        if (previousProjectConfiguration == null) {
            return null;
        }
        return previousProjectConfiguration.getConnectors().stream().filter(connectorConfiguration -> connectorConfiguration.getIdentifier().equals(repositoryIdentifier)).findFirst().orElse(null);
    }

    /**
     * Without an old connector, every value counts as new. Objects.equals handles null on either
     * side: old "1 year ago" and new "1 year ago" give false, so the old resolved date is reused.
     */
    private static boolean parameterNewOrHasChanged(String parameterName, String newValue, @Nullable ConnectorConfiguration oldConnectorConfig) {
        if (oldConnectorConfig != null) {
            String previousValue = oldConnectorConfig.getOptionValue(parameterName);
            return !Objects.equals(previousValue, newValue);
        }
        return true;
    }

    /** Getter for {@link #getCommitTreeName(String)} based on {@link #repositoryIdentifier}. */
    public String getCommitTreeName() {
        // Delegates to the static form with the current identifier.
        return getCommitTreeName(repositoryIdentifier);
    }

    /** Returns the name of the commit tree index that contains all commits with their metadata */
    protected static String getCommitTreeName(String repositoryIdentifier) {
        // For example, identifier "repo1" gives "repo1-commit-tree".
        return repositoryIdentifier + "-commit-tree";
    }

    public String getDefaultBranchName() {
        // Fails with an assertion rather than a ConnectorValidationException; validate reports the
        // same message through validateDefaultBranchName.
        CCSMAssert.isTrue(!StringUtils.isEmpty(defaultBranchName), CONFIGURE_DEFAULT_BRANCH_ERROR_MESSAGE);
        return defaultBranchName;
    }

    public String getTransformedDefaultBranchName() {
        // The transformation is built again from branchTransformation on every call, so later
        // edits to the pairs take effect.
        return getBranchTransformation().apply(getDefaultBranchName());
    }

    /** Returns true if a revision other than "0" has been entered */
    private static boolean revisionIsSet(String revisionOrDate) {
        // For example, startRevision "0" or "" returns false and adds no start-revision parameter;
        // any other text, including spaces, returns true.
        return !StringUtils.isEmpty(revisionOrDate) &&
                !"0".equals(revisionOrDate);
    }

    /** Set parameters of the change retriever */
    protected void setChangeRetrieverParameters(TriggerBuilder trigger) throws ProjectConfigurationException {
        // An empty include list fails only without report mappings, as validate accepts report
        // mappings alone.
        if (reportMapping.isEmpty()) {
            checkNotEmpty(codeIncludePatterns, INCLUDED_FILE_NAMES_PARAMETER_NAME);
        }

        // The change retriever alone receives the empty-commit flag and the three scheduling
        // settings below.
        trigger.addBlockParameter("keep-empty-commits", Boolean.toString(keepEmptyCommits));
        // checkNonNegative accepts zero, while validate rejects values of zero or less.
        checkNonNegative(deltaSize, "Delta size");
        trigger.setSchedulingParameter(ESchedulingParameter.MAX_DELTA_SIZE, Integer.toString(deltaSize));
        checkNonNegative(pollingIntervalSeconds, POLLING_INTERVAL_PARAMETER_NAME);
        // Sets how many seconds the scheduler waits between polls of the repository.
        trigger.setSchedulingParameter(ESchedulingParameter.PERIOD_SECONDS, Integer.toString(pollingIntervalSeconds));
        trigger.setSchedulingParameter(ESchedulingParameter.RUN_TO_EXHAUSTION, Boolean.toString(runToExhaustion));
    }

    /** Set parameters of the content updater */
    protected void setContentUpdaterParameters(TriggerBuilder trigger, Collection<ELanguage> configuredLanguages) {
        // The content updater alone receives the path, author, filter, encoding, report and
        // language settings set here.
        trigger.addBlockParameter("prepended-repository-identifier", Boolean.toString(prependRepositoryIdentifier));
        trigger.addPairListStepParameter("path-transformation", pathTransformation);
        // Adds the anchored prefix patterns under the same key as pathTransformation, after the
        // regex pairs.
        trigger.addPairListStepParameter("path-transformation",
                pathPrefixTransformation.mapFirst(prefix -> "^" + Pattern.quote(prefix)));
        trigger.addPairListStepParameter("author-transformation", authorTransformation);
        trigger.addBlockParameters("text-filter-pattern", textFilter);
        trigger.addBlockParameters("content-exclude-pattern", contentExclude);
        trigger.addBlockParameter("max-file-size", fileSizeExclude);
        // Adds the trimmed name only when it is not empty, matching the trim used in validate.
        if (!StringUtils.isEmpty(encodingName)) {
            trigger.addBlockParameter("encoding", encodingName.trim());
        }

        trigger.addPairListStepParameter("report-mapping", reportMapping);
        trigger.addBlockParameter("connector-id", repositoryIdentifier);
        trigger.addBlockParameter("partition-pattern", partitionPattern);

        trigger.addPairListStepParameter("language-mapping", languageMapping);
        // Each configured language is passed as its string form, one value per language.
        trigger.addBlockParameters("configured-language", StringUtils.toStrings(configuredLanguages));
    }

    /** @return the name of the change retriever block. */
    protected abstract String getChangeRetrieverBlockName();

    /** @return the name of the content updater block. */
    protected abstract String getContentUpdaterBlockName();

    @Override
    protected String getErrorLocation() {
        // Error reports for this connector are located by the repository identifier.
        return repositoryIdentifier;
    }

    // --- validation of configuration properties
    @Override
    public void validate() throws ConnectorValidationException {
        // The checks run in order, and the first failing one throws; no errors are collected into
        // a list.
        super.validate();

        // Unlike the checkNonNegative call in setChangeRetrieverParameters, zero is rejected here.
        if (deltaSize <= 0) {
            throw new ConnectorValidationException("Delta size must be greather than 0");
        }
        if (pollingIntervalSeconds <= 0) {
            throw new ConnectorValidationException("Polling interval must be greather than 0");
        }

        if (codeIncludePatterns.isEmpty() && reportMapping.isEmpty()) {
            throw new ConnectorValidationException(
                    "You must provide at least one include pattern or report mapping. For example: **.java");
        }

        validateAntPattern(INCLUDED_FILE_NAMES_PARAMETER_NAME, codeIncludePatterns);
        validateAntPattern(EXCLUDED_FILE_NAMES_PARAMETER_NAME, codeExcludePatterns);
        validateAntPattern(TEST_CODE_INCLUDE_PARAMETER_NAME, testCodeIncludePatterns);
        validateAntPattern(TEST_CODE_EXCLUDE_PARAMETER_NAME, testCodeExcludePatterns);
        // The trimmed name must be a charset known to this JVM; for example, " UTF-8 " is
        // accepted.
        if (!StringUtils.isEmpty(encodingName) && !Charset.isSupported(encodingName.trim())) {
            throw new ConnectorValidationException("Unsupported charset on this platform: " + encodingName);
        }
        validateDefaultBranchName();
        ConnectorUtils.validateRegexPattern("branch include", branchIncludePatterns);
        ConnectorUtils.validateRegexPattern("branch exclude", branchExcludePatterns);

        // Each revision must parse as a date or pass the subclass's validateRevision; empty values
        // are skipped.
        validateRevisionOrDate(startRevision, START_REVISION_PARAMETER_NAME);
        validateRevisionOrDate(endRevision, END_REVISION_PARAMETER_NAME);
        // The order is checked only when both values parse as dates.
        validateStartEndDateOrder(startRevision, endRevision);

        validateTextFilters();
        validateFileSizeExclude();

        validateLanguageMapping();
        validateReportMapping();

        // Only the first parts of the transformations are regexes; the replacement parts are not
        // checked.
        ConnectorUtils.validateRegexPattern("partition", partitionPattern);
        ConnectorUtils.validateRegexPattern("path transformation (first part)", pathTransformation.extractFirstList());
        ConnectorUtils.validateRegexPattern("author transformation (first part)", authorTransformation.extractFirstList());
        ConnectorUtils.validateRegexPattern("branch transformation (first part)", branchTransformation.extractFirstList());
    }

    /**
     * Protected so that a subclass can change the rule; by default only an empty name fails.
     */
    protected void validateDefaultBranchName() throws ConnectorValidationException {
        if (StringUtils.isEmpty(defaultBranchName)) {
            throw new ConnectorValidationException(CONFIGURE_DEFAULT_BRANCH_ERROR_MESSAGE);
        }
    }

    /** Ensure that the Ant patterns can be compiled. */
    private static void validateAntPattern(String parameterName, List<String> patterns) throws ConnectorValidationException {
        // Stops at the first pattern that cannot be converted. Its PatternSyntaxException is
        // wrapped with both the pattern and the option name in the message.
        for (String pattern : patterns) {
            try {
                AntPatternUtils.convertPattern(pattern, false);
            } catch (PatternSyntaxException e) {
                throw new ConnectorValidationException(String
                        .format("Problem parsing pattern '%s' in parameter '%s': %s", pattern, parameterName, e.getMessage()), e);
            }
        }
    }

    /** Checks that the langauge mapping is valid */
    private void validateLanguageMapping() throws ConnectorValidationException {
        // Language mapping keys use the same Ant pattern check as the include and exclude options.
        validateAntPattern(LANGUAGE_MAPPING_PARAMETER_NAME + " (first part)", languageMapping.extractFirstList());

        for (String language : languageMapping.extractSecondList()) {
            // Names are resolved case-insensitively, so an ELanguage constant written in lower
            // case is accepted; any unknown name fails.
            if (EnumUtils.valueOfIgnoreCase(ELanguage.class, language) == null) {
                throw new ConnectorValidationException(
                        "Unknown language '" + language + "' found in language mapping!");
            }
        }
    }

    /** Checks that the report mapping is valid */
    private void validateReportMapping() throws ConnectorValidationException {
        // Report mapping keys use the same Ant pattern check, with their own label in the message.
        validateAntPattern("Report mapping (first part)", reportMapping.extractFirstList());

        for (String format : reportMapping.extractSecondList()) {
            // Any format that is not an EReportFormat constant, in any letter case, is rejected.
            if (EnumUtils.valueOfIgnoreCase(EReportFormat.class, format) == null) {
                throw new ConnectorValidationException(
                        "Unknown report format '" + format + "' found in report format mapping!");
            }
        }
    }

    /** Checks that the size limit is valid */
    private void validateFileSizeExclude() throws ConnectorValidationException {
        // An empty limit passes validation, and the empty string is still passed as
        // "max-file-size".
        if (StringUtils.isEmpty(fileSizeExclude)) {
            return;
        }

        try {
            // Only a NumberFormatException is turned into a validation error; the parsed size is
            // not kept.
            FileSystemUtils.parseDataSize(fileSizeExclude);
        } catch (NumberFormatException e) {
            throw new ConnectorValidationException(FILE_SIZE_EXCLUDE_PARAMETER_NAME + " is not a valid size.");
        }
    }

    /** Checks if the text filter patterns are valid */
    private void validateTextFilters() throws ConnectorValidationException {
        // Only syntax is checked here; the patterns are applied elsewhere.
        ConnectorUtils.validateRegexPattern("text filter", textFilter);
    }

    protected void validateRevisionOrDate(String revisionOrDate, String displayName) throws ConnectorValidationException {
        // An empty value means no limit, so it is always valid.
        if (StringUtils.isEmpty(revisionOrDate)) {
            return;
        }

        // Fails only when the value is neither a parseable date nor a revision that the subclass
        // accepts.
        if (ConnectorUtils.parseDate(revisionOrDate).isEmpty() && !validateRevision(revisionOrDate)) {
            throw new ConnectorValidationException(displayName + " is not a valid date or revision");
        }
    }

    /**
     * Check validity of a revision.
     */
    protected abstract boolean validateRevision(String revision);

    /**
     * Checks that the start date is before the end date
     */
    private static void validateStartEndDateOrder(String startDate, String endDate) throws ConnectorValidationException {
        // Needs both values; with either one empty there is nothing to compare.
        if (StringUtils.isEmpty(startDate) || StringUtils.isEmpty(endDate)) {
            return;
        }

        Optional<ZonedDateTime> start = ConnectorUtils.parseDate(startDate);
        // The end is parsed as the end of its day, so a start and end naming the same day are not
        // rejected for being equal.
        Optional<ZonedDateTime> end = ConnectorUtils.parseDateGetEndOfDay(endDate);
        // When either value is a revision rather than a date, its Optional is empty and the order
        // is not checked.
        if (start.isPresent() && end.isPresent() && !start.get().isBefore(end.get())) {
            throw new ConnectorValidationException("The start date is not before the end date");
        }
    }

    /**
     * Stores the mapping from the repository URL to the change retriever trigger, so that it is kept across
     * re-configurations.
     */
    @Override
    public void storeConfigurationData(SchemaAwareStorageSystem projectStorageSystem) throws StorageException {
        // Nothing is stored when the subclass reports an empty URL.
        RepositoryToTriggerMappingIndex mappingIndex = getIndexFromProjectStorageSystem(projectStorageSystem);
        String repositoryUrl = getRepositoryUrl();
        if (!StringUtils.isEmpty(repositoryUrl)) {
            // The name may not be set yet if configureProject has not run on this instance, so it
            // is derived from the identifier instead.
            setChangeRetrieverNameIfEmpty();
            mappingIndex.insertMapping(repositoryUrl, changeRetrieverTriggerName);
        }
    }

    /**
     * Removes the mapping from the given repository URL to the change retriever trigger.
     */
    @Override
    public void deleteConfigurationData(SchemaAwareStorageSystem projectStorageSystem, String url) throws StorageException {
        // Uses the URL given by the caller, not getRepositoryUrl, so a mapping can be removed
        // after the URL has changed.
        RepositoryToTriggerMappingIndex mappingIndex = getIndexFromProjectStorageSystem(projectStorageSystem);
        if (!StringUtils.isEmpty(url)) {
            setChangeRetrieverNameIfEmpty();
            mappingIndex.removeMapping(url, changeRetrieverTriggerName);
        }
    }

    /**
     * Set {@link #changeRetrieverTriggerName} if currently empty.
     */
    private void setChangeRetrieverNameIfEmpty() {
        if (StringUtils.isEmpty(changeRetrieverTriggerName)) {
            // Builds the name from the identifier and the last dot-separated part of the block
            // name; for example, "x.y.Retriever" gives its part "Retriever".
            changeRetrieverTriggerName = TriggerBuilder.buildTriggerName(repositoryIdentifier, StringUtils.getLastPart(getChangeRetrieverBlockName(), '.'));
        }
    }

    /**
     * Extract {@link RepositoryToTriggerMappingIndex} from storage system.
     */
    private static RepositoryToTriggerMappingIndex getIndexFromProjectStorageSystem(
            SchemaAwareStorageSystem projectStorageSystem) throws StorageException {
        // Each call opens the project-level mapping index again; nothing is cached here.
        return projectStorageSystem.openProjectIndex(
                RepositoryToTriggerMappingIndex.class, null);
    }

    /**
     * @return whether branching is enabled unless explicitly stated otherwise.
     */
    protected boolean branchingEnabledDefaultValue() {
        // Runs during field initialization, before subclass constructors, to give branchingEnabled
        // its first value.
        return false;
    }

    /**
     * @return the URL of the repository read by this connector.
     */
    protected abstract String getRepositoryUrl() throws StorageException;

    /**
     * Returns the branch transformer instance
     */
    public StringTransformation getBranchTransformation() {
        // Compiles each first part on every call. A pattern that is not a valid regex would throw
        // here, and validate checks the same first parts as regexes.
        return new StringTransformation(
                branchTransformation.mapFirst(pattern -> Pattern.compile(pattern))
        );
    }

    /**
     * Returns the Repository identifier.
     */
    public String getRepositoryIdentifier() {
        // Same value as getConnectorIdentifier.
        return repositoryIdentifier;
    }

    /**
     * Set the repository identifier. Only used for testing.
     */
    public void setRepositoryIdentifier(String repositoryIdentifier) {
        // Sets the field directly, with no validation and no update of changeRetrieverTriggerName.
        this.repositoryIdentifier = repositoryIdentifier;
    }

    /**
     * Set the start revision. Only used for testing
     */
    public void setStartRevisionForTesting(String startRevision) {
        // Sets the field without validation; revision resolution happens only when triggers are
        // built.
        this.startRevision = startRevision;
    }

    /**
     * Set the end revision. Only used for testing.
     */
    public void setEndRevisionForTesting(String endRevision) {
        // Sets the field without validation, like the start-revision setter.
        this.endRevision = endRevision;
    }

    /**
     * Sets the name of the default branch. Only used for testing.
     */
    public void setDefaultBranchNameForTesting(String defaultBranchName) {
        // Bypasses validation, so an empty name set here fails later in getDefaultBranchName.
        this.defaultBranchName = defaultBranchName;
    }
}
