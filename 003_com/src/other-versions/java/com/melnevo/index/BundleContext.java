/*
 * Registers the core bundle's parts in global registries, doing the work only for the first
 * BundleContext constructed, which then becomes the shared instance. Under a class-wide lock the
 * constructor fills them in a fixed order: indices, server/user/project options, configuration
 * contributors and connector descriptors, file loaders, storage migrations, discovered services,
 * Simulink lookup maps, audit checks and a daily maintenance trigger. Many descriptors and some
 * options are added only when LicenseManager reports the matching product or language as licensed,
 * or when a feature toggle is on. getInstance takes the same lock, so it cannot observe a
 * half-registered context.
 */
package com.melnevo.index;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.index.audit.checks.CatchSpecificExceptionCheck;
import com.melnevo.index.backup.AutoBackupOption;
import com.melnevo.index.backup.snapshot.AutoStorageSnapshotOption;
import com.melnevo.index.configuration.AnalysisContributor;
import com.melnevo.index.configuration.tools.AnalysisToolsContributor;
import com.melnevo.index.external.LateExternalUploadScheduleOption;
import com.melnevo.index.fileloaders.AnalysisProfileLoader;
import com.melnevo.index.fileloaders.MetricThresholdConfigurationLoader;
import com.melnevo.index.fileloaders.ProjectFileLoader;
import com.melnevo.index.fileloaders.MelnevoBackupFileLoader;
import com.melnevo.index.issues.github.GitHubBugTrackerConnectorDescriptor;
import com.melnevo.index.issues.jira.JiraBugTrackerConnectorDescriptor;
import com.melnevo.index.issues.rtc.RtcBugTrackerConnectorDescriptor;
import com.melnevo.index.issues.melnevo.CommitMessageIssueTrackerConnectorDescriptor;
import com.melnevo.index.issues.tfs.TfsWorkItemTrackerConnectorDescriptor;
import com.melnevo.index.migration.MigrateVersion44DotnetMappingIndex;
import com.melnevo.index.migration.MigrateVersion49ProjectOptions;
import com.melnevo.index.migration.MigrateVersion53TestExecution;
import com.melnevo.index.migration.MigrateVersion55ServiceLoadEntry;
import com.melnevo.index.migration.MigrateVersion70FindingIdentificationIndex;
import com.melnevo.index.migration.blacklisttype.MigrateVersion51BlacklistInfos;
import com.melnevo.index.migration.ext_main_branch_v63.MigrateVersion63RemoveExtMainBranchFromBranchedStore;
import com.melnevo.index.migration.ext_main_branch_v63.MigrateVersion63RemoveExtMainBranchFromUnBranchedStore;
import com.melnevo.index.migration.external_credentials_v47.MigrateVersionV47ExternalCredentialsIndex;
import com.melnevo.index.migration.permissions_v45.MigrateVersion45PermissionIndex;
import com.melnevo.index.migration.permissions_v62.MigrateVersion62PermissionIndex;
import com.melnevo.index.migration.permissions_v67.MigrateVersion67SupportRequestPermission;
import com.melnevo.index.migration.permissions_v69.MigrateVersion69PermissionIndex;
import com.melnevo.index.migration.v48_external_analysis_result.MigrateV48ExternalAnalysisResult;
import com.melnevo.index.migration.v54_test.MigrateVersion54ExternalAnalysisTestUniformPaths;
import com.melnevo.index.migration.v66_multifilerangecoverage.MigrateVersion66ExternalAnalysisMultiFileRangeCoverage;
import com.melnevo.index.migration.v78_multifilerangecoverage.MigrateVersion78ExternalAnalysisMultiFileRangeCoverage;
import com.melnevo.index.monitoring.MonitoringReportingOption;
import com.melnevo.index.option.FindingsBaseliningOption;
import com.melnevo.index.option.ProjectOptionRegistry;
import com.melnevo.index.option.UserOptionRegistry;
import com.melnevo.index.precommit.PreCommitLimitsOption;
import com.melnevo.index.repository.artifactory.ArtifactoryGlobalArchiveContentIndexMaintenanceTrigger;
import com.melnevo.index.repository.artifactory.ArtifactoryRepositoryConnectorDescriptor;
import com.melnevo.index.repository.base.RepositoryConnectorDescriptorBase;
import com.melnevo.index.repository.filesystem.FileSystemRepositoryConnectorDescriptor;
import com.melnevo.index.repository.filesystem.multiversion.MultiVersionFileSystemRepositoryConnectorDescriptor;
import com.melnevo.index.repository.git.GitPrivateKeyOption;
import com.melnevo.index.repository.git.GitRepositoryConnectorDescriptor;
import com.melnevo.index.repository.git.azure_devops.AzureDevOpsGitRepositoryConnectorDescriptor;
import com.melnevo.index.repository.git.bitbucket.cloud.BitbucketCloudRepositoryConnectorDescriptor;
import com.melnevo.index.repository.git.bitbucket.server.BitbucketServerRepositoryConnectorDescriptor;
import com.melnevo.index.repository.git.gerrit.GerritRepositoryConnectorDescriptor;
import com.melnevo.index.repository.git.github.GitHubRepositoryConnectorDescriptor;
import com.melnevo.index.repository.git.gitlab.GitLabRepositoryConnectorDescriptor;
import com.melnevo.index.repository.git.scm_manager.ScmManagerRepositoryConnectorDescriptor;
import com.melnevo.index.repository.sap.abapsystem.AbapRepositoryConnectorDescriptor;
import com.melnevo.index.repository.sap.abapsystem.AbapSystemDescription;
import com.melnevo.index.repository.sap.abapsystem.GlobalSapSystemConnectionOption;
import com.melnevo.index.repository.svn.SVNRepositoryConnectorDescriptor;
import com.melnevo.index.repository.tfs.TfsRepositoryConnectorDescriptor;
import com.melnevo.index.requirements_tracing.connectors.JiraRequirementsManagementToolConnectorDescriptor;
import com.melnevo.index.requirements_tracing.connectors.RequirementsManagementToolConnectorDescriptorBase;
import com.melnevo.index.requirements_tracing.connectors.polarion.PolarionRequirementsManagementToolConnectorDescriptor;
import com.melnevo.index.reviews.CodeReviewBaselineOption;
import com.melnevo.index.sap.SAPSystemOption;
import com.melnevo.index.simulink.option.SimulinkOpaqueLibrariesOption;
import com.melnevo.index.task.TaskNotificationOption;
import com.melnevo.index.melnevo.io.MelnevoIOLimitOption;
import com.melnevo.index.thresholds.ProjectThresholdConfigurationsOption;
import com.melnevo.index.tracking.PartitionTrackingGroupsOption;
import com.melnevo.index.usage_data.UsageDataReportingOption;

import eu.cqse.check.framework.core.registry.CheckRegistry;
import eu.cqse.check.framework.scanner.ELanguage;

import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Optional;

import javax.crypto.spec.SecretKeySpec;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.bundle.BundleContextBase;
import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.index.configuration.ConfigRegistry;
import org.solmerio.engine.index.configuration.GlobalSchemaRegistry;
import org.solmerio.engine.index.configuration.model.ConnectorDescriptorBase;
import org.solmerio.engine.index.configuration.model.EIssueTracker;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.configuration.model.ERequirementsManagementTool;
import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.index.license.LicenseManager;
import org.solmerio.engine.index.migration.StorageMigrationRegistry;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.index.run.scheduling.PeriodicMaintenanceJobRegistry;
import org.solmerio.engine.persistence.index.IndexCrawler;
import org.solmerio.engine.persistence.store.crypto.EncryptedStorageHandler;
import org.solmerio.engine.service.ServiceRegistry;
import org.solmerio.engine.service.fileloader.FileLoaderRegistry;
import org.solmerio.lib.commons.resources.Resource;
import org.solmerio.lib.commons.resources.ResourceException;
import org.solmerio.lib.simulink.builder.SimulinkRegistry;
import org.xml.sax.InputSource;

/** The Melnevo core bundle context. */
public class BundleContext extends BundleContextBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Five-field cron form (minute, hour, day of month, month, day of week): minute 0 of hour 0 on
	 * every day, which is the midnight schedule used by registerDailyMaintenanceTrigger.
	 */
	private final static String DAILY_CRON_EXPRESSION = "0 0 * * *";

	/**
	 * Set by the first constructor call and never reset; guarded by the BundleContext.class
	 * monitor in both the constructor and getInstance.
	 */
	private static BundleContext instance;
	/**
	 * Computed per instance, so even a later instance that skips registration carries its own copy
	 * of the version string.
	 */
	private final String melnevoVersionDetails;

	/** Constructor. */
	public BundleContext() {
		// Runs before the lock is taken, so every constructed instance reads the version file,
		// including ones that return early below.
		this.melnevoVersionDetails = readMelnevoVersionDetails();
		// The class monitor serializes concurrent constructions: only one thread can pass the null
		// check, and the registries are filled exactly once.
		synchronized (BundleContext.class) {
			// Only initialize instance once.
			if (instance != null) {
				// A second instance keeps its version details but is not stored and registers
				// nothing, so getInstance keeps returning the first one.
				return;
			}
			// Stored before the registration steps; since Java monitors are reentrant, getInstance
			// called on this thread during those steps already returns this object instead of
			// blocking.
			instance = this;
			registerGlobalIndices();
			registerOptions();
			registerConfiguration();
			registerFileLoaders();
			registerMigrations();

			// Service discovery runs after options, configuration, file loaders and migrations
			// have been registered, so everything those registries hold is in place before it.
			ServiceRegistry.getInstance().findAndRegisterServices();

			loadSimulinkLookupFiles();

			registerAuditCustomChecksIfLicensed();

			// These three repository descriptors are added unconditionally, unlike the
			// license-gated connectors added earlier in registerConfiguration.
			ConfigRegistry.getInstance().addConnectorDescriptor(SVNRepositoryConnectorDescriptor.class);
			ConfigRegistry.getInstance().addConnectorDescriptor(FileSystemRepositoryConnectorDescriptor.class);
			ConfigRegistry.getInstance().addConnectorDescriptor(MultiVersionFileSystemRepositoryConnectorDescriptor.class);
			// The trigger class is registered, not an instance; the periodic job registry receives
			// it with the midnight cron expression.
			registerDailyMaintenanceTrigger(ArtifactoryGlobalArchiveContentIndexMaintenanceTrigger.class);
		}
	}

	/** Generates Melnevo's default key. */
	public static SecretKeySpec getDefaultKey() throws NoSuchAlgorithmException, InvalidKeySpecException {
		// Nothing is cached: each call derives a new SecretKeySpec from the constant passphrase,
		// and any NoSuchAlgorithmException or InvalidKeySpecException from the derivation reaches
		// the caller.
		return EncryptedStorageHandler.createKey("<DEFAULT_KEY_PASSPHRASE>");
	}

	/** Returns the version details. */
	public String getMelnevoVersionDetails() {
		// Fixed at construction; the file is not reread.
		return melnevoVersionDetails;
	}

	/**
	 * Reads out the version and the version details (e.g. beta) from the version file. If a file can't be read the
	 * version will be shown with "Developer Version".
	 */
	private String readMelnevoVersionDetails() {
		// Example: if the version file holds "beta", the result is "Version " followed by the
		// current version constant and " (beta)"; with no file or a read error it ends in "
		// (Developer Version)" instead.
		return "Version " + EMelnevoVersion.CURRENT_VERSION + " (" + readVersionFile().orElse("Developer Version") + ")";
	}

	/** Reads out the version details from the version file. */
	private Optional<String> readVersionFile() {
		// The leading slash makes the lookup absolute on the classpath rather than relative to
		// this class's package.
		String versionFile = "/version.txt";
		// Checking existence first turns a missing file into an empty Optional without logging, so
		// only a file that exists but cannot be read is reported as an error.
		if (!Resource.exists(this.getClass(), versionFile)) {
			return Optional.empty();
		}

		try {
			// Trimming strips surrounding whitespace such as a trailing newline, which would
			// otherwise land inside the parentheses of the version string.
			return Optional.of(Resource.of(this.getClass(), versionFile).getContent().trim());
		} catch (ResourceException e) {
			// The failure is logged and swallowed, so construction continues and the caller falls
			// back to the developer label.
			LOGGER.error("Unable to read Melnevo version details from file.", e);
			return Optional.empty();
		}
	}

	/** Registers global indices. */
	private static void registerGlobalIndices() {
		// The crawler collects the global index definitions and the schema registry takes them as
		// one batch; this is the first registration step in the constructor.
		GlobalSchemaRegistry.getInstance().registerGlobalIndices(IndexCrawler.collectGlobalIndices());
	}

	/** Registers all the Melnevo options. */
	private static void registerOptions() {
		// Three independent registries; server options first, then user, then project.
		registerServerOptions();
		registerUserOptions();
		registerProjectOptions();
	}

	/** Registers server options. */
	private static void registerServerOptions() {

		ServerOptionRegistry serverOptionRegistry = ServerOptionRegistry.getInstance();
		// Each call passes key, display name, option class and two flags; the key is the
		// identifier under which the registry holds the descriptor.
		serverOptionRegistry.registerOptionDescriptor("schedule.backup", "Automatic backup", AutoBackupOption.class,
				false, false);
		serverOptionRegistry.registerOptionDescriptor("schedule.snapshot-backup",
				"Automatic storage system snapshots", AutoStorageSnapshotOption.class, false, false);
		serverOptionRegistry.registerOptionDescriptor("usage-data-reporting", "Usage Data Reporting",
				UsageDataReportingOption.class, false, false);
		serverOptionRegistry.registerOptionDescriptor("monitoring-reporting", "Monitoring Data Reporting",
				MonitoringReportingOption.class, false, !EFeatureToggle.ENABLE_MONITORING_UPLOAD.isEnabled());
		serverOptionRegistry.registerOptionDescriptor("late.upload.schedule", "Late External Upload Processing",
				LateExternalUploadScheduleOption.class, false, false);
		serverOptionRegistry.registerOptionDescriptor("sap.abap.global",
				"SAP ABAP System Connections - Global Settings",
				GlobalSapSystemConnectionOption.class, false, !LicenseManager.getInstance().isLicensed(ELanguage.ABAP));
		serverOptionRegistry.registerOptionDescriptor("sap.abap.system", "SAP ABAP System Connection",
				AbapSystemDescription.class, true, !LicenseManager.getInstance().isLicensed(ELanguage.ABAP));
		serverOptionRegistry.registerOptionDescriptor("precommit.limit.options", "Pre-Commit Limits",
				PreCommitLimitsOption.class, false, false);
		// This entry and the ABAP system entry are the only server options here with the first
		// flag set to true.
		serverOptionRegistry.registerOptionDescriptor("git.privatekey", "Git Private Key",
				GitPrivateKeyOption.class, true, false);
		
		// The IO limit option is registered only in IO mode; otherwise the key
		// "melnevo.io.limit" is never known to the server option registry.
		if (EFeatureToggle.MELNEVO_IO_MODE.isEnabled()) {
			// Registered only in IO mode, so lookups of this key find nothing in other modes.
			serverOptionRegistry.registerOptionDescriptor("melnevo.io.limit", "Melnevo IO Options",
					MelnevoIOLimitOption.class, false, false);
		}
		
	}

	/** Registers user options. */
	private static void registerUserOptions() {

		UserOptionRegistry userOptionRegistry = UserOptionRegistry.getInstance();
		// Both user options pass true as the last flag; only the baselining option also sets the
		// first flag.
		userOptionRegistry.registerOptionDescriptor("findings.baselining", "Findings baselining",
				FindingsBaseliningOption.class, true, true);
		userOptionRegistry.registerOptionDescriptor("tasks.mail.notifications", "Task Notification Settings",
				TaskNotificationOption.class, false, true);
	}

	/** Registers project options. */
	private static void registerProjectOptions() {

		ProjectOptionRegistry projectOptionRegistry = ProjectOptionRegistry.getInstance();
		// All five project options pass false for both flags.
		projectOptionRegistry.registerOptionDescriptor("sap.system", "SAP System Connection", SAPSystemOption.class,
				false, false);

		projectOptionRegistry.registerOptionDescriptor("simulink.opaque-libraries", "Opaque Libraries",
				SimulinkOpaqueLibrariesOption.class, false, false);

		// The display text itself warns that changing the baseline date requires a full
		// re-analysis of the project.
		projectOptionRegistry.registerOptionDescriptor("review.baseline",
				"Code Review Baseline Date. "
						+ "When changing this value, a full re-analysis of the project is necessary.",
				CodeReviewBaselineOption.class, false, false);

		projectOptionRegistry.registerOptionDescriptor("threshold.configurations", "Threshold Configuration List",
				ProjectThresholdConfigurationsOption.class, false, false);

		projectOptionRegistry.registerOptionDescriptor("partition.tracking-groups", "Partition tracking groups",
				PartitionTrackingGroupsOption.class, false, false);
	}

	/** Registers configuration contributors and connector descriptors. */
	private static void registerConfiguration() {
		// Contributors are added before any connector descriptor; registration order within
		// ConfigRegistry follows the call order here.
		ConfigRegistry.getInstance().addContributor(new AnalysisContributor());
		ConfigRegistry.getInstance().addContributor(new AnalysisToolsContributor());
		// Repository connectors, then issue trackers, then requirements tools, each filtered by
		// its own license check.
		registerRepositoryConnectors();
		registerIssueTrackers();
		registerRequirementsManagementTools();
	}

	/** Add issue tracker config extensions. */
	private static void registerIssueTrackers() {

		// Each tracker is checked separately, so an unlicensed tracker is simply absent from the
		// configuration while the others still appear.
		registerIfIssueTrackerIsLicensed(JiraBugTrackerConnectorDescriptor.class,EIssueTracker.JIRA);
		registerIfIssueTrackerIsLicensed(TfsWorkItemTrackerConnectorDescriptor.class,EIssueTracker.TFS);
		registerIfIssueTrackerIsLicensed(GitHubBugTrackerConnectorDescriptor.class,EIssueTracker.GITHUB);
		registerIfIssueTrackerIsLicensed(RtcBugTrackerConnectorDescriptor.class,EIssueTracker.RTC);

		// The commit-message tracker has no license check and is always available.
		ConfigRegistry.getInstance().addConnectorDescriptor(CommitMessageIssueTrackerConnectorDescriptor.class);
	}

	/** Add repository config extensions. */
	private static void registerRepositoryConnectors() {
		// Ten connectors are gated by their ERepositoryConnector license; a connector that is not
		// licensed never reaches ConfigRegistry.
		registerIfConnectorIsLicensed(GitRepositoryConnectorDescriptor.class, ERepositoryConnector.GIT);
		registerIfConnectorIsLicensed(ArtifactoryRepositoryConnectorDescriptor.class, ERepositoryConnector.ARTIFACTORY);
		registerIfConnectorIsLicensed(TfsRepositoryConnectorDescriptor.class, ERepositoryConnector.TFS);
		registerIfConnectorIsLicensed(GerritRepositoryConnectorDescriptor.class, ERepositoryConnector.GERRIT);
		registerIfConnectorIsLicensed(GitHubRepositoryConnectorDescriptor.class, ERepositoryConnector.GITHUB);
		registerIfConnectorIsLicensed(BitbucketCloudRepositoryConnectorDescriptor.class, ERepositoryConnector.BITBUCKET);
		registerIfConnectorIsLicensed(BitbucketServerRepositoryConnectorDescriptor.class, ERepositoryConnector.BITBUCKET_SERVER);
		registerIfConnectorIsLicensed(GitLabRepositoryConnectorDescriptor.class, ERepositoryConnector.GITLAB);
		registerIfConnectorIsLicensed(AzureDevOpsGitRepositoryConnectorDescriptor.class, ERepositoryConnector.AZURE_DEVOPS_GIT);
		registerIfConnectorIsLicensed(ScmManagerRepositoryConnectorDescriptor.class, ERepositoryConnector.SCM_MANAGER);

		// The ABAP repository is gated by the ABAP language license rather than by a
		// repository-connector license, the same check that sets the flags on the ABAP server
		// options.
		registerIfLanguageIsLicensed(AbapRepositoryConnectorDescriptor.class, ELanguage.ABAP);
	}

	/** Add requirement management tools config extensions. */
	private static void registerRequirementsManagementTools() {

		// Polarion and Jira requirements tools are each checked against their own
		// ERequirementsManagementTool license.
		registerIfRequirementsManagementToolIsLicensed(PolarionRequirementsManagementToolConnectorDescriptor.class,ERequirementsManagementTool.POLARION);
		registerIfRequirementsManagementToolIsLicensed(JiraRequirementsManagementToolConnectorDescriptor.class,ERequirementsManagementTool.JIRA);
	}

	/**
	 * Register connections to the specified issue tracker if the referenced issue tracker is licensed.
	 */
	private static void registerIfIssueTrackerIsLicensed(
			Class<? extends ConnectorDescriptorBase> connectorDescriptor, EIssueTracker issueTracker) {
		// The license is queried anew on every call; nothing is cached in this class.
		if (LicenseManager.getInstance().isLicensed(issueTracker)) {
			ConfigRegistry.getInstance().addConnectorDescriptor(connectorDescriptor);
		}
	}

	/**
	 * Register connections to the specified repository if the referenced repository connector is licensed.
	 */
	private static void registerIfConnectorIsLicensed(
			Class<? extends RepositoryConnectorDescriptorBase> connectorDescriptor,
			ERepositoryConnector repositoryConnector) {

		// The bound on the parameter limits this helper to repository connector descriptors, while
		// the issue-tracker helper accepts any ConnectorDescriptorBase.
		if (LicenseManager.getInstance().isLicensed(repositoryConnector)) {
			ConfigRegistry.getInstance().addConnectorDescriptor(connectorDescriptor);
		}
	}

	/**
	 * Register connections to the specified requirements management tool if the referenced tool is licensed.
	 */
	private static void registerIfRequirementsManagementToolIsLicensed(
			Class<? extends RequirementsManagementToolConnectorDescriptorBase> connectorDescriptor,
			ERequirementsManagementTool requirementsManagementTool) {

		// Same pattern as the other helpers: add the descriptor only when the license manager
		// reports the tool as licensed.
		if (LicenseManager.getInstance()
				.isLicensed(requirementsManagementTool)) {
			ConfigRegistry.getInstance().addConnectorDescriptor(connectorDescriptor);
		}
	}

	/** Register connections to the specified Language (e.g. ABAP) if the referenced Language is licensed. */
	private static void registerIfLanguageIsLicensed(
			Class<? extends RepositoryConnectorDescriptorBase> connectorDescriptor, ELanguage language) {

		// Used here only for the ABAP repository connector; any repository descriptor can be gated
		// by a language this way.
		if (LicenseManager.getInstance().isLicensed(language)) {
			ConfigRegistry.getInstance().addConnectorDescriptor(connectorDescriptor);
		}
	}

	/** Register the file loaders. */
	private static void registerFileLoaders() {
		// The first argument is the extension that selects the loader class; analysis profiles and
		// threshold configurations are registered here.
		FileLoaderRegistry.getInstance().registerFileLoader("tsanalysisprofile", AnalysisProfileLoader.class);
		FileLoaderRegistry.getInstance().registerFileLoader("tsthresholds", MetricThresholdConfigurationLoader.class);

		// project files
		FileLoaderRegistry.getInstance().registerFileLoader("tsproject", ProjectFileLoader.class);
		// backup files
		FileLoaderRegistry.getInstance().registerFileLoader("zip", MelnevoBackupFileLoader.class);
	}

	    /**
	     * The same index name appears in several calls, once per migrator class; for example
	     * "external-analysis-results" receives the version 48, 53, 54, 66 and 78 migrators, plus
	     * the version 63 one added in registerExtMainBranchRemovalMigrations.
	     */
	    private static void registerMigrations() {
        StorageMigrationRegistry.MELNEVO_INSTANCE.registerProjectMigrator("dot-net-method-mappings",
                new MigrateVersion44DotnetMappingIndex());
        // The version 45 and 47 migrators are registered as global multi-store migrators and take
        // no index name, unlike the project and global migrators.
        StorageMigrationRegistry.MELNEVO_INSTANCE.registerGlobalMultiStoreMigrator(new MigrateVersion45PermissionIndex());
        StorageMigrationRegistry.MELNEVO_INSTANCE.registerGlobalMultiStoreMigrator(
                new MigrateVersionV47ExternalCredentialsIndex());
        StorageMigrationRegistry.MELNEVO_INSTANCE.registerProjectMigrator("external-analysis-results",
                new MigrateV48ExternalAnalysisResult());
        StorageMigrationRegistry.MELNEVO_INSTANCE.registerProjectMigrator("project-options",
                new MigrateVersion49ProjectOptions());
        StorageMigrationRegistry.MELNEVO_INSTANCE.registerProjectMigrator("finding-blacklist-staging",
                new MigrateVersion51BlacklistInfos());
        StorageMigrationRegistry.MELNEVO_INSTANCE
                .registerProjectMigrator("external-analysis-results", new MigrateVersion53TestExecution());
        StorageMigrationRegistry.MELNEVO_INSTANCE
                .registerProjectMigrator("external-analysis-results", new MigrateVersion54ExternalAnalysisTestUniformPaths());
        // Global migrators are keyed by a global index name; "permissions" below receives the
        // version 62, 67 and 69 migrators.
        StorageMigrationRegistry.MELNEVO_INSTANCE
                .registerGlobalMigrator("service-load", new MigrateVersion55ServiceLoadEntry());
        StorageMigrationRegistry.MELNEVO_INSTANCE
                .registerGlobalMigrator("permissions",
                        new MigrateVersion62PermissionIndex());
        StorageMigrationRegistry.MELNEVO_INSTANCE
                .registerProjectMigrator("external-analysis-results",
                        new MigrateVersion66ExternalAnalysisMultiFileRangeCoverage());
        StorageMigrationRegistry.MELNEVO_INSTANCE
                .registerGlobalMigrator("permissions",
                        new MigrateVersion67SupportRequestPermission());
        StorageMigrationRegistry.MELNEVO_INSTANCE
                .registerGlobalMigrator("permissions",
                        new MigrateVersion69PermissionIndex());
        StorageMigrationRegistry.MELNEVO_INSTANCE
                .registerProjectMigrator("finding-identification",
                        new MigrateVersion70FindingIdentificationIndex());
        StorageMigrationRegistry.MELNEVO_INSTANCE
                .registerProjectMigrator("external-analysis-results",
                        new MigrateVersion78ExternalAnalysisMultiFileRangeCoverage());
		// Called last, so the version 63 branch-removal migrators are added after all the other
		// migrators.
		registerExtMainBranchRemovalMigrations();
    }

    /** Register the migrations for removing ext/<main-branch> from the project store */
		private static void registerExtMainBranchRemovalMigrations() {
			// Migrations for indices that are branch-specific
			for (String branchedIndex : Arrays.asList(
					"external-analysis-results",
					"pre-commit-staging",
					"element-review-uploads",
					"external-architecture-uploads",
					"dot-net-method-mappings",
					"finding-blacklist-staging")) {
				// A new migrator instance is created for each of the six branch-specific index
				// names, so no instance is shared between indices.
				StorageMigrationRegistry.MELNEVO_INSTANCE.registerProjectMigrator(branchedIndex,
						new MigrateVersion63RemoveExtMainBranchFromBranchedStore());
			}

			// Migrations for indices not stored by branch but by project version
			for (String unBranchedIndex : Collections.singletonList("dot-net-program-versions")) {
				// The single unbranched index uses a separate migrator class, constructed with the
				// flag set to true.
				StorageMigrationRegistry.MELNEVO_INSTANCE.registerProjectMigrator(unBranchedIndex,
						new MigrateVersion63RemoveExtMainBranchFromUnBranchedStore(true));
			}
		}
	/** Registers the Simulink block label lookup maps. */
	private static void loadSimulinkLookupFiles() {

		// The lookup files are resolved relative to SimulinkRegistry's class, not BundleContext's,
		// so they must sit next to that class on the classpath.
		Class<?> contextClass = SimulinkRegistry.class;
		InputSource blockLookupSource = new InputSource(
				Resource.of(contextClass, "simulink-blocks/default_blockLabelLookupMap.xml").getAsStream());
		// The default block label map is loaded first and the user map second, each as its own
		// source into the same registry.
		SimulinkRegistry.getInstance().loadSimulinkSource(blockLookupSource);

		blockLookupSource = new InputSource(
				Resource.of(contextClass, "simulink-blocks/user_blockLabelLookupMap.xml").getAsStream());
		SimulinkRegistry.getInstance().loadSimulinkSource(blockLookupSource);
	}

	/** Returns the core bundle context. */
	public static synchronized BundleContext getInstance() {
		// Synchronized on the class, so a thread calling this during another thread's first
		// construction waits until all registration in the constructor has finished.
		assertInstanceIsNotNull(instance);
		return instance;
	}

	/**
	 * Registers the custom audit checks manually via the service loader if audit is licensed.
	 */
	private static void registerAuditCustomChecksIfLicensed() {
		// Audit checks are registered only under an audit license; otherwise CheckRegistry
		// receives none from this package.
		if (LicenseManager.getInstance().isAuditLicensed()) {
			// The package name of CatchSpecificExceptionCheck selects where the service loader
			// looks for checks, so a check must live in that package to be picked up here.
			CheckRegistry.getInstance()
					.registerChecksByServiceLoader(CatchSpecificExceptionCheck.class.getPackage().getName());
		}
	}

	/**
	 * Configures a privileged trigger that will get executed daily at midnight.
	 */
	public static void registerDailyMaintenanceTrigger(Class<? extends PrivilegedTriggerBase> triggerClass) {
		// Public and static, so other code can schedule its own privileged triggers with the same
		// midnight expression; the constructor uses it for the Artifactory archive content index
		// trigger.
		PeriodicMaintenanceJobRegistry.getInstance().addScheduledTrigger(DAILY_CRON_EXPRESSION, triggerClass);
	}
}
