/*
 * Builds a JSON usage report for one server instance by reading global and per-project indexes.
 * collect always writes the instance id, license signature and version, then runs one collector
 * for each section that UsageDataReportingOption enables. Each collector is wrapped so that a
 * StorageException drops only that section and is logged. The per-project collectors share a
 * lazily built list of projects and their opened storage systems, which later calls on the same
 * instance reuse. The report is serialized with JsonUtils and passed through insertCheckSum before
 * it is returned, and static helpers count active users from last-activity timestamps.
 */
package com.melnevo.index.usage_data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.options.InstanceIdOption;
import com.melnevo.index.BundleContext;
import com.melnevo.index.architecture.ArchitectureAssessmentIndex;
import com.melnevo.index.external.ExternalAnalysisPartitionIndex;
import com.melnevo.index.issues.IssueQueryIndex;
import com.melnevo.index.parse_log.ParseLogIndex;
import com.melnevo.index.repository.sap.abapsystem.SapVersionIndex;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.configuration.indexes.AnalysisProfileIndex;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.EIssueTracker;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.LogIndexBase;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.core.ProjectServiceLogIndex;
import org.solmerio.engine.index.core.ProjectWorkerLogIndex;
import org.solmerio.engine.index.core.WorkerLogIndex;
import org.solmerio.engine.index.license.License;
import org.solmerio.engine.index.license.LicenseManager;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.process.ProcessArtifactIndexes;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.resource.ContainerIndex;
import org.solmerio.engine.index.shared.ContainerInfo;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.index.system_info.JavaSystemInfoFragment;
import org.solmerio.engine.index.system_info.OperatingSystemInfoFragment;
import org.solmerio.engine.index.system_info.SystemInfoFragmentBase;
import org.solmerio.engine.index.system_info.SystemInfoIndex;
import org.solmerio.engine.index.tests.TestExecutionIndexes;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.index.ServiceLogIndex;
import org.solmerio.engine.service.index.UserAgentsIndex;
import org.solmerio.engine.service.user.UserLastActivityIndex;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.date.DateUtils;
import org.solmerio.lib.commons.function.RunnableWithException;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Queries indexes to generate the collected usage info
 */
public class UsageDataCollector {
    /**
     * Receives the error for every section or project skipped after a StorageException; collection
     * goes on after each such log entry.
     */
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Kept only to open per-project storage systems when the project list is first built.
     */
    private final IndexLayer indexLayer;
    /**
     * Read by collect to obtain the instance id.
     */
    private final ServerOptionIndex optionIndex;
    /**
     * Source of every global index read here: user activity, system info, user agents, versions,
     * analysis profiles, logs and the project list.
     */
    private final SchemaAwareStorageSystem globalStorageSystem;

    /** Cached reference to project info/storage systems. */
    private PairList<ProjectInfo, SchemaAwareStorageSystem> projectsAndStorageSystemsCache;


    /** Creates a new instance, opening required indexes. */
    public UsageDataCollector(IndexLayer indexLayer) throws StorageException {
        // The storage system must be opened before the option index, because the option index is
        // opened from it; if either step throws, the constructor fails and no instance exists.
        this.indexLayer = indexLayer;
        globalStorageSystem = indexLayer.openGlobalStorageSystem();
        optionIndex = IndexUtils.openServerOptionIndex(globalStorageSystem);
    }

    /** Calculates {@link UserActivity}. */
    public static UserActivity calculateActiveUsers(String since, long durationInMilliseconds,
                                                    List<Long> lastActivityTimestamps) {
        // The since value is only carried into the result as a label and plays no part in the
        // count, which the overload computes from the duration alone.
        return new UserActivity(since, calculateActiveUsers(durationInMilliseconds, lastActivityTimestamps));
    }

    /**
     * @return the number of users who were active within the given duration
     * based on the given last activities.
     */
    public static int calculateActiveUsers(long durationInMilliseconds, List<Long> lastActivityTimestamps) {
        // The threshold is relative to the current clock. Example: now 1,000,000, duration 600,000
        // gives threshold 400,000.
        long threshold = System.currentTimeMillis() - durationInMilliseconds;
        // The comparison is strict, so with threshold 400,000 the timestamps [350,000, 400,000,
        // 900,000] give 1. Each list element counts on its own, an empty list gives 0, and a null
        // element fails when unboxed.
        return (int) (lastActivityTimestamps.stream().mapToLong(Long::longValue).filter(x -> x > threshold).count());
    }

    /**
     * Creates a JSON string about the collected usage data.
     */
    public String collect(UsageDataReportingOption option) throws StorageException {
        // The instance id is asserted non-null before any report is built.
        String instanceId = InstanceIdOption.getId(optionIndex);
        CCSMAssert.isNotNull(instanceId);

        // determine license ID
        License license = LicenseManager.getInstance().getLicense();
        // Stays null when no license is loaded, and UsageData then receives null as the license
        // id.
        String licenseId = null;
        if (license != null) {
            licenseId = license.getSignatureString();
        }

        String version = BundleContext.getInstance().getMelnevoVersionDetails();

        // These three fields are set whatever the option flags say; only the later sections depend
        // on them.
        UsageData usageInfo = new UsageData(instanceId, licenseId, version);

        // Fills the optional sections in place on usageInfo before serialization.
        addDetailsIfConfigured(usageInfo, option);

        // The checksum is computed over the finished JSON text, so it covers every section added
        // above.
        return InstanceInformationCollectionUtils.insertCheckSum(JsonUtils.serializeToJSON(usageInfo));
    }

    /**
     * Sections run in a fixed order: users, system, user agents, versions, projects, features,
     * errors. A failure in one leaves that setter uncalled, and the remaining sections still run.
     */
    private void addDetailsIfConfigured(UsageData usageInfo, UsageDataReportingOption option) {
        // User and developer counts share one flag and one runnable. If the user count throws, the
        // developer count is skipped too, although the user setter has not run.
        addOptionalData(option.includeUsers, "user count info", () -> {
            usageInfo.setUsers(collectUserCountInfo());
            usageInfo.setDevelopers(collectDeveloperCountInfo());
        });
        addOptionalData(option.includeSystem, "system information",
                () -> usageInfo.setSystemInformation(collectSystemInformation()));
        addOptionalData(option.includeUserAgents, "user agent information",
                () -> usageInfo.setUserAgentInformation(collectUserAgentInformation()));
        addOptionalData(option.includeSapVersions, "SAP version information",
                () -> usageInfo.setSapVersions(collectSapVersions()));
        addOptionalData(option.includeProjects, "project configuration info",
                () -> usageInfo.setProjects(collectProjectConfigurationInfo()));
        addOptionalData(option.includeFeatures, "feature usage info",
                () -> usageInfo.setFeatures(collectFeatureUsageInfo()));
        addOptionalData(option.includeErrors, "error info", () -> usageInfo.setErrors(collectErrorInfo()));
    }

    /**
     * Runs the runnable only when the flag is true. Only StorageException is caught here; any
     * other exception propagates out of collect.
     */
    private static void addOptionalData(boolean include, String description,
                                        RunnableWithException<StorageException> dataAddRunnable) {
        if (!include) {
            return;
        }

        try {
            dataAddRunnable.run();
        } catch (StorageException e) {
            // The description is used only to name the skipped section in the log message.
            LOGGER.error("Could not collect " + description + "! Skipping this part.", e);
        }
    }

    private UserCounts collectUserCountInfo() throws StorageException {
        UserLastActivityIndex lastActivityIndex =
                globalStorageSystem.openGlobalIndex(UserLastActivityIndex.class);

        // Only the timestamp of each entry is kept, and each entry counts as one user.
        List<Long> lastActivityTimestamps = lastActivityIndex.getAllEntries().extractSecondList();

        // The same list is counted against four widening windows. Example: a user last active 10
        // days ago counts for month, quarter and year but not week; each call reads the clock
        // again.
        int lastWeek = calculateActiveUsers(DateUtils.daysToMilliseconds(7), lastActivityTimestamps);
        int lastMonth = calculateActiveUsers(DateUtils.daysToMilliseconds(30), lastActivityTimestamps);
        int lastQuarter = calculateActiveUsers(DateUtils.daysToMilliseconds(90), lastActivityTimestamps);
        int lastYear = calculateActiveUsers(DateUtils.daysToMilliseconds(365), lastActivityTimestamps);

        return new UserCounts(lastWeek, lastMonth, lastQuarter, lastYear);
    }

    /**
     * Counts distinct author names in repository logs across all listed projects. The sets merge
     * all projects, so an author in two projects counts once.
     */
    private UserCounts collectDeveloperCountInfo() throws StorageException {
        Set<String> lastWeekAuthors = new HashSet<String>();
        Set<String> lastMonthAuthors = new HashSet<String>();
        Set<String> lastQuarterAuthors = new HashSet<String>();
        Set<String> lastYearAuthors = new HashSet<String>();

        // A failing project is logged and skipped, and the sets keep whatever the other projects
        // added. A failure while building the project list itself propagates to addOptionalData.
        listProjectsAndStorageSystems().forEach((ProjectInfo projectInfo, SchemaAwareStorageSystem storageSystem) -> {
            try {
                final RepositoryLogIndex logIndex =
                        storageSystem.openProjectIndex(RepositoryLogIndex.class, null);

                // Each window is queried separately from its start up to Long.MAX_VALUE, so one
                // project is read four times and the windows overlap.
                logIndex.getEntries(System.currentTimeMillis() - DateUtils.daysToMilliseconds(7), Long.MAX_VALUE)
                        .stream().map(RepositoryLogEntry::getAuthor).forEach(lastWeekAuthors::add);
                logIndex.getEntries(System.currentTimeMillis() - DateUtils.daysToMilliseconds(30), Long.MAX_VALUE)
                        .stream().map(RepositoryLogEntry::getAuthor).forEach(lastMonthAuthors::add);
                logIndex.getEntries(System.currentTimeMillis() - DateUtils.daysToMilliseconds(90), Long.MAX_VALUE)
                        .stream().map(RepositoryLogEntry::getAuthor).forEach(lastQuarterAuthors::add);
                logIndex.getEntries(System.currentTimeMillis() - DateUtils.daysToMilliseconds(365), Long.MAX_VALUE)
                        .stream().map(RepositoryLogEntry::getAuthor).forEach(lastYearAuthors::add);
            } catch (StorageException e) {
                LOGGER.error("Could not determine developer count for project " + projectInfo.getInternalId()
                        + ". Skipping!", e);
            }
        });

        // the "Melnevo import" author is not counted as a developer
        lastWeekAuthors.remove("Melnevo import");
        // Removal happens after all projects are merged, so the name is excluded from every
        // window; remove does nothing when the name is absent.
        lastMonthAuthors.remove("Melnevo import");
        lastQuarterAuthors.remove("Melnevo import");
        lastYearAuthors.remove("Melnevo import");

        // Each value is the number of distinct names in its window.
        return new UserCounts(lastWeekAuthors.size(), lastMonthAuthors.size(), lastQuarterAuthors.size(),
                lastYearAuthors.size());
    }

    private SystemInformation collectSystemInformation() throws StorageException {
        // Both values stay "unknown" when no matching fragment exists; if several fragments of one
        // type appear, the last one iterated wins.
        String javaVersion = "unknown";
        String operatingSystem = "unknown";
        SystemInfoIndex index = globalStorageSystem.openGlobalIndex(SystemInfoIndex.class);
        // Only fragments of the two types checked below affect the result; all others are ignored.
        for (SystemInfoFragmentBase fragment : index.getAllValidFragments()) {
            if (fragment instanceof JavaSystemInfoFragment) {
                JavaSystemInfoFragment javaFragment = (JavaSystemInfoFragment) fragment;
                javaVersion = javaFragment.getJvmNameAndVersion();
            } else if (fragment instanceof OperatingSystemInfoFragment) {
                OperatingSystemInfoFragment osFragment = (OperatingSystemInfoFragment) fragment;
                operatingSystem = osFragment.getDescription();
            }
        }
        return new SystemInformation(javaVersion, operatingSystem);
    }

    private Map<String, Integer> collectUserAgentInformation() throws StorageException {
        UserAgentsIndex userAgentsIndex = globalStorageSystem.openGlobalIndex(UserAgentsIndex.class);
        // Converts the frequency counter into a plain map from user-agent string to count for the
        // report.
        return userAgentsIndex.getUserAgentFrequency().toMap();
    }

    private SapVersionCounts collectSapVersions() throws StorageException {
        SapVersionIndex sapVersionIndex = globalStorageSystem.openGlobalIndex(SapVersionIndex.class);
        CounterSet<String> abapVersionFrequency = sapVersionIndex.getAbapVersionFrequency();
        CounterSet<String> connectorVersionFrequency = sapVersionIndex.getConnectorVersionFrequency();
        // Both counters are handed over as read from the index.
        return new SapVersionCounts(abapVersionFrequency, connectorVersionFrequency);
    }

    private ProjectConfigurationOverview collectProjectConfigurationInfo() throws StorageException {
        // The project count is the size of the cached list, which leaves out projects that are
        // being deleted or reanalyzed.
        ProjectConfigurationOverview projectConfigurationInfo =
                new ProjectConfigurationOverview(listProjectsAndStorageSystems().size());
        // Profile names are gathered across all projects first, so each profile is looked up only
        // once.
        Set<String> usedAnalysisProfiles = new HashSet<>();
        listProjectsAndStorageSystems().forEach((projectInfo, storageSystem) ->
                extractFromProjectConfiguration(projectInfo, storageSystem, projectConfigurationInfo,
                        usedAnalysisProfiles));
        // Looks up all gathered names in one call; null results for names without a stored profile
        // are skipped, and each found profile adds its languages.
        for (AnalysisProfile analysisProfile : globalStorageSystem.openGlobalIndex(AnalysisProfileIndex.class)
                                                                  .getValues(new ArrayList<>(usedAnalysisProfiles))) {
            if (analysisProfile != null) {
                projectConfigurationInfo.getLanguages().addAll(analysisProfile.getLanguages());
            }
        }
        return projectConfigurationInfo;
    }

    /**
     * Reads one project's configuration from its MetaIndex. A read failure is logged and the
     * project adds nothing, not even its analysis profile.
     */
    private static void extractFromProjectConfiguration(ProjectInfo projectInfo,
                                                        SchemaAwareStorageSystem projectStorageSystem,
                                                        ProjectConfigurationOverview projectConfigurationInfo, Set<String> usedAnalysisProfiles) {
        ProjectConfiguration projectConfiguration;
        try {
            projectConfiguration =
                    projectStorageSystem.openProjectIndex(MetaIndex.class, null).getValue(ProjectConfiguration.class);
        } catch (StorageException e) {
            LOGGER.error("Could not determine project configuration of " + projectInfo.getInternalId() + ". Skipping!",
                    e);
            return;
        }

        // Recorded before the connectors are processed, so the profile counts for languages even
        // if the project has no connectors.
        usedAnalysisProfiles.add(projectConfiguration.getAnalysisProfileName());

        // Each connector's type is compared with the readable name of every constant in both
        // enums. A type matching neither is ignored, and a type matching one in each enum is added
        // to both collections.
        for (ConnectorConfiguration connectorConfiguration : projectConfiguration.getConnectors()) {
            for (ERepositoryConnector connector : ERepositoryConnector.values()) {
                if (connector.getReadableName().equals(connectorConfiguration.getType())) {
                    projectConfigurationInfo.getRepositories().add(connector);
                }
            }
            for (EIssueTracker tracker : EIssueTracker.values()) {
                if (tracker.getReadableName().equals(connectorConfiguration.getType())) {
                    projectConfigurationInfo.getIssueTrackers().add(tracker);
                }
            }
        }
    }

    /**
     * The architecture and issue-query counts are totals summed over projects; the other three
     * counts are numbers of projects that have the feature.
     */
    private FeatureUsageCounts collectFeatureUsageInfo() throws StorageException {
        int architectures = 0;
        int issueQueries = 0;
        int projectsWithNonCodeMetrics = 0;
        int projectsWithTestResults = 0;
        int projectsWithTestCoverage = 0;

        PairList<ProjectInfo, SchemaAwareStorageSystem> projectsAndSystems = listProjectsAndStorageSystems();
        for (int i = 0; i < projectsAndSystems.size(); i++) {
            SchemaAwareStorageSystem storageSystem = projectsAndSystems.getSecond(i);

            try {
                // The default branch is read first because architecture, non-code metric and test
                // result checks read that branch's head; issue queries and coverage are read
                // without a branch.
                String branchName = getDefaultBranchName(storageSystem);

                // If a later step throws, counts already added for this project remain. Example:
                // issue queries added, then the architecture read fails, so the rest of this
                // project is skipped.
                issueQueries += getIssueQueryCount(storageSystem);
                architectures += getArchitectureCount(storageSystem, branchName);

                if (hasNonCodeMetrics(storageSystem, branchName)) {
                    ++projectsWithNonCodeMetrics;
                }
                if (hasTestResults(storageSystem, branchName)) {
                    ++projectsWithTestResults;
                }
                if (hasTestCoverage(storageSystem)) {
                    ++projectsWithTestCoverage;
                }
            } catch (StorageException e) {
                // The project id from the pair list identifies which project was skipped.
                LOGGER.error("Failed to extract project information for project " +
                        projectsAndSystems.getFirst(i).getInternalId() + "! Skipping.", e);
            }
        }
        return new FeatureUsageCounts(architectures, issueQueries, projectsWithNonCodeMetrics,
                projectsWithTestResults, projectsWithTestCoverage);
    }

    /**
     * The result is the number of keys in the architecture index at the default branch head.
     */
    private static int getArchitectureCount(SchemaAwareStorageSystem storageSystem, String branchName)
            throws StorageException {
        return storageSystem.openProjectIndex(ArchitectureAssessmentIndex.class,
                HistoryAccessOption.readHead(branchName)).getAllKeys().size();
    }

    /**
     * The result is the number of keys in the project's issue query index.
     */
    private static int getIssueQueryCount(SchemaAwareStorageSystem storageSystem) throws StorageException {
        return storageSystem.openProjectIndex(IssueQueryIndex.class, null).getAllKeys().size();
    }

    private static String getDefaultBranchName(SchemaAwareStorageSystem storageSystem) throws StorageException {
        return storageSystem.openProjectIndex(CommitDescriptorIndex.class, null).getDefaultBranchName();
    }

    private static boolean hasNonCodeMetrics(SchemaAwareStorageSystem projectStorageSystem, String branchName)
            throws StorageException {
        // True when the process-dir container at the branch head has at least one child.
        return containerIndexNotEmpty(projectStorageSystem.openProjectIndex(
                ProcessArtifactIndexes.PROCESS_ARTIFACT_DIRECTORY_INDEX_TYPE, "process-dir",
                HistoryAccessOption.readHead(branchName)));
    }

    private static boolean hasTestResults(SchemaAwareStorageSystem projectStorageSystem, String branchName)
            throws StorageException {
        // True when the test-execution-dir container at the branch head has at least one child.
        return containerIndexNotEmpty(projectStorageSystem.openProjectIndex(
                TestExecutionIndexes.TEST_EXECUTION_DIRECTORY_INDEX_TYPE, "test-execution-dir",
                HistoryAccessOption.readHead(branchName)));
    }

    private static boolean containerIndexNotEmpty(ContainerIndex index) throws StorageException {
        // A missing root entry and a root without children both give false.
        ContainerInfo rootValue = index.getValue("");
        return rootValue != null && rootValue.getChildren().size() > 0;
    }

    private static boolean hasTestCoverage(SchemaAwareStorageSystem projectStorageSystem) throws StorageException {
        ExternalAnalysisPartitionIndex index =
                projectStorageSystem.openProjectIndex(ExternalAnalysisPartitionIndex.class, null);
        // True when the project has at least one coverage partition.
        return !index.getCoveragePartitions().isEmpty();
    }

    /**
     * Frequency arrays are indexed by EIndexLogLevel ordinal. The global counts are the starting
     * values, and each project's counts are added to them.
     */
    private ErrorStatistics collectErrorInfo() throws StorageException {
        int[] globalWorkerLogFrequencies = globalStorageSystem.openGlobalIndex(WorkerLogIndex.class)
                                                        .getLogLevelFrequencies();
        int workerLogErrors = globalWorkerLogFrequencies[LogIndexBase.EIndexLogLevel.ERROR.ordinal()];
        int workerLogWarnings = globalWorkerLogFrequencies[LogIndexBase.EIndexLogLevel.WARN.ordinal()];

        int[] globalServiceLogFrequencies = globalStorageSystem.openGlobalIndex(ServiceLogIndex.class)
                                                          .getLogLevelFrequencies();
        int serviceLogErrors = globalServiceLogFrequencies[LogIndexBase.EIndexLogLevel.ERROR.ordinal()];
        int serviceLogWarnings = globalServiceLogFrequencies[LogIndexBase.EIndexLogLevel.WARN.ordinal()];

        // Each parse log entry counts as one warning; there is no global part.
        int parseLogWarnings = 0;

        PairList<ProjectInfo, SchemaAwareStorageSystem> projectsAndSystems = listProjectsAndStorageSystems();
        for (int i = 0; i < projectsAndSystems.size(); i++) {
            SchemaAwareStorageSystem storageSystem = projectsAndSystems.getSecond(i);

            try {
                // A failure partway through a project keeps the counts already added for it, then
                // moves on to the next project.
                int[] projectWorkerLogFrequencies = storageSystem.openProjectIndex(ProjectWorkerLogIndex.class, null)
                                                                 .getLogLevelFrequencies();
                workerLogErrors += projectWorkerLogFrequencies[LogIndexBase.EIndexLogLevel.ERROR.ordinal()];
                workerLogWarnings += projectWorkerLogFrequencies[LogIndexBase.EIndexLogLevel.WARN.ordinal()];

                int[] projectServiceLogFrequencies = storageSystem.openProjectIndex(ProjectServiceLogIndex.class, null)
                                                                  .getLogLevelFrequencies();
                serviceLogErrors += projectServiceLogFrequencies[LogIndexBase.EIndexLogLevel.ERROR.ordinal()];
                serviceLogWarnings += projectServiceLogFrequencies[LogIndexBase.EIndexLogLevel.WARN.ordinal()];

                // Adds the number of entries in the project's parse log.
                parseLogWarnings += storageSystem.openProjectIndex(ParseLogIndex.class, null).getNumberOfEntries();
            } catch (StorageException e) {
                LOGGER.error("Failed to extract project information for project " +
                        projectsAndSystems.getFirst(i).getInternalId() + "! Skipping.", e);
            }
        }

        return new ErrorStatistics(workerLogErrors, workerLogWarnings,
                serviceLogErrors, serviceLogWarnings, parseLogWarnings);
    }

    /** Returns a list of all analyzed projects and opened storage systems. */
    private PairList<ProjectInfo, SchemaAwareStorageSystem> listProjectsAndStorageSystems()
            throws StorageException {
        // Built once per collector instance; later calls return the same list, so projects added
        // or removed meanwhile are not seen.
        if (projectsAndStorageSystemsCache == null) {
            projectsAndStorageSystemsCache = new PairList<>();

            ProjectIndex projectIndex = globalStorageSystem.openGlobalIndex(ProjectIndex.class);
            for (ProjectInfo projectInfo : projectIndex.getAllProjectInfos()) {
                // Projects being deleted or reanalyzed are left out and get no storage system
                // opened.
                if (!projectInfo.isDeletingOrReanalyzing()) {
                    projectsAndStorageSystemsCache.add(projectInfo, indexLayer.openProjectStorageSystem(projectInfo));
                }
            }
        }
        return projectsAndStorageSystemsCache;
    }

    /**
     * Immutable JSON value pairing a time label with an active-user count. The property-name
     * constants are shared by the field annotations and the creator parameters, so the written and
     * read names always match.
     */
    @ExportToTypeScript
    public static class UserActivity implements Serializable {
        private static final long serialVersionUID = 1L;
        private static final String SINCE_PROPERTY = "since";
        private static final String COUNT_PROPERTY = "count";

        @JsonProperty(SINCE_PROPERTY)
        private final String since;

        @JsonProperty(COUNT_PROPERTY)
        private final int count;

        /**
         * Lets Jackson build the immutable object through this constructor, since the fields are
         * final and have no setters.
         */
        @JsonCreator
        public UserActivity(@JsonProperty(SINCE_PROPERTY) String since, @JsonProperty(COUNT_PROPERTY) int count) {
            this.since = since;
            this.count = count;
        }

        public String getSince() {
            return since;
        }

        public int getCount() {
            return count;
        }
    }
}
