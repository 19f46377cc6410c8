/*
 * Performs one-time startup registration for the application. The first BundleContext constructed
 * records itself as the shared instance. Under the class lock, it then fills process-wide
 * registries with global indices, options, config contributors, connector descriptors, file
 * loaders, storage migrations, block label lookups, audit checks and hourly maintenance triggers.
 * License and feature-toggle checks made during construction decide which entries are added. The
 * static synchronized getInstance uses the same lock, so other threads wait until registration
 * ends. The class also builds version text from a bundled resource and derives a fixed default
 * encryption key.
 */
package com.melnevo.index;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.index.audit.checks.CatchSpecificExceptionCheck;
import com.melnevo.index.backup.AutoBackupOption;
import com.melnevo.index.backup.snapshot.AutoStorageSnapshotOption;
import com.melnevo.index.configuration.AnalysisContributor;
import com.melnevo.index.configuration.tools.AnalysisToolsContributor;
import com.melnevo.index.external.ExternalUploadReportArchiveOption;
import com.melnevo.index.external.LateExternalUploadScheduleOption;
import com.melnevo.index.fileloaders.AnalysisProfileLoader;
import com.melnevo.index.fileloaders.MetricThresholdConfigurationLoader;
import com.melnevo.index.fileloaders.ProjectFileLoader;
import com.melnevo.index.fileloaders.MelnevoBackupFileLoader;
import com.melnevo.index.issues.github.AppBasedGitHubIssueConnectorDescriptor;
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
import com.melnevo.index.migration.MigrateVersion86AddPathToExternalReport;
import com.melnevo.index.migration.MigrateVersion90ScmManagerConfigurableURLSuffix;
import com.melnevo.index.migration.MigrateVersion97TestPathTruncation;
import com.melnevo.index.migration.blacklisttype.MigrateVersion51BlacklistInfos;
import com.melnevo.index.migration.ext_main_branch_v63.MigrateVersion63RemoveExtMainBranchFromBranchedStore;
import com.melnevo.index.migration.ext_main_branch_v63.MigrateVersion63RemoveExtMainBranchFromUnBranchedStore;
import com.melnevo.index.migration.external_credentials_v47.MigrateVersionV47ExternalCredentialsIndex;
import com.melnevo.index.migration.permissions_v45.MigrateVersion45PermissionIndex;
import com.melnevo.index.migration.permissions_v62.MigrateVersion62PermissionIndex;
import com.melnevo.index.migration.permissions_v67.MigrateVersion67SupportRequestPermission;
import com.melnevo.index.migration.permissions_v69.MigrateVersion69PermissionIndex;
import com.melnevo.index.migration.permissions_v94.MigrateVersion94PermissionIndex;
import com.melnevo.index.migration.v48_external_analysis_result.MigrateV48ExternalAnalysisResult;
import com.melnevo.index.migration.v54_test.MigrateVersion54ExternalAnalysisTestUniformPaths;
import com.melnevo.index.migration.v66_multifilerangecoverage.MigrateVersion66ExternalAnalysisMultiFileRangeCoverage;
import com.melnevo.index.migration.v78_multifilerangecoverage.MigrateVersion78ExternalAnalysisMultiFileRangeCoverage;
import com.melnevo.index.migration.v88_project_alias.MigrateVersion89PermissionIndex;
import com.melnevo.index.migration.v91_testexecutions.MigrateVersion91TestExecutionResults;
import com.melnevo.index.monitoring.MonitoringReportingOption;
import com.melnevo.index.option.FindingsBaseliningOption;
import com.melnevo.index.option.ProjectOptionRegistry;
import com.melnevo.index.option.UserOptionRegistry;
import com.melnevo.index.precommit.PreCommitLimitsOption;
import com.melnevo.index.repository.artifact_store.artifactory.ArtifactoryGlobalArchiveContentIndexMaintenanceTrigger;
import com.melnevo.index.repository.artifact_store.artifactory.ArtifactoryRepositoryConnectorDescriptor;
import com.melnevo.index.repository.artifact_store.s3.S3GlobalArchiveContentIndexMaintenanceTrigger;
import com.melnevo.index.repository.artifact_store.s3.S3RepositoryConnectorDescriptor;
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
import com.melnevo.index.repository.git.mock_connector.ArtificialMergeRequestRepositoryConnectorDescriptor;
import com.melnevo.index.repository.git.scm_manager.ScmManagerRepositoryConnectorDescriptor;
import com.melnevo.index.repository.sap.abapsystem.AbapRepositoryConnectorDescriptor;
import com.melnevo.index.repository.sap.abapsystem.AbapSystemDescription;
import com.melnevo.index.repository.sap.abapsystem.GlobalSapSystemConnectionOption;
import com.melnevo.index.repository.svn.SVNRepositoryConnectorDescriptor;
import com.melnevo.index.repository.tfs.TfsRepositoryConnectorDescriptor;
import com.melnevo.index.requirements_tracing.connectors.JiraRequirementsManagementToolConnectorDescriptor;
import com.melnevo.index.requirements_tracing.connectors.RequirementsManagementToolConnectorDescriptorBase;
import com.melnevo.index.requirements_tracing.connectors.azure_devops.AzureDevOpsRequirementsManagementToolConnectorDescriptor;
import com.melnevo.index.requirements_tracing.connectors.polarion.PolarionRequirementsManagementToolConnectorDescriptor;
import com.melnevo.index.requirements_tracing.connectors.rtc.RtcRequirementsManagementToolConnectorDescriptor;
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
import org.solmerio.engine.service.fileloader.FileLoaderRegistry;
import org.solmerio.lib.commons.resources.Resource;
import org.solmerio.lib.commons.resources.ResourceException;
import org.solmerio.lib.simulink.builder.SimulinkRegistry;
import org.xml.sax.InputSource;

/**
 * Bundle context that registers all configuration sources, options, file
 * loaders and migration descriptors.
 */
public class BundleContext extends BundleContextBase {

	/**
	 * Used only by readVersionFile, to log a version resource that exists but cannot be read.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Both strings use the five-field cron layout (minute, hour, day of month, month, day of
	 * week). The daily one pins minute and hour to 0, so it fires once at midnight. The hourly one
	 * pins only the minute, so it fires at the start of every hour.
	 */
	private static final String DAILY_CRON_EXPRESSION = "0 0 * * *";
	private static final String HOURLY_CRON_EXPRESSION = "0 * * * *";

	/**
	 * Computed by the field initializer, which Java runs before the constructor body, so every
	 * BundleContext object gets it, including one whose constructor returns early. The version
	 * file is read once per object, not on each getter call.
	 */
	private final String melnevoVersionDetails = readMelnevoVersionDetails();

	/**
	 * Set by the first constructor to run and never reset; while it is null, getInstance passes
	 * null to assertInstanceIsNotNull.
	 */
	private static BundleContext instance;

	/**
	 * Only the first object constructed performs the registrations. Any later object returns right
	 * after the instance check, registers nothing, and is not the object getInstance returns.
	 */
	public BundleContext() {
		// Locks the same monitor as the static synchronized getInstance, so a thread calling
		// getInstance waits until this whole block, including every registration, has finished.
		synchronized (BundleContext.class) {
			if (instance != null) {
				return;
			}
			// Assigned before the registrations run, so a getInstance call made on this thread
			// during registration already sees this object. If a registration step throws, the
			// instance stays set and a later constructor returns early instead of running the
			// steps again.
			instance = this;

			registerGlobalIndices();
			registerOptions();
			registerConfiguration();
			registerFileLoaders();
			registerMigrations();
			loadSimulinkLookupFiles();
			registerAuditCustomChecksIfLicensed();

			// These three descriptors are added with no license check, unlike the ones added
			// through registerRepositoryConnectors.
			ConfigRegistry.getInstance().addConnectorDescriptor(SVNRepositoryConnectorDescriptor.class);
			ConfigRegistry.getInstance().addConnectorDescriptor(FileSystemRepositoryConnectorDescriptor.class);
			ConfigRegistry.getInstance()
					.addConnectorDescriptor(MultiVersionFileSystemRepositoryConnectorDescriptor.class);

			// The artificial merge request descriptor is added only when test or developer mode is
			// on.
			if (isDevOrTestInstance()) {
				ConfigRegistry.getInstance()
						.addConnectorDescriptor(ArtificialMergeRequestRepositoryConnectorDescriptor.class);
			}

			// Both archive content index triggers go into the hourly schedule whether or not their
			// repository connectors passed the license check in registerRepositoryConnectors.
			registerHourlyMaintenanceTrigger(ArtifactoryGlobalArchiveContentIndexMaintenanceTrigger.class);
			registerHourlyMaintenanceTrigger(S3GlobalArchiveContentIndexMaintenanceTrigger.class);
		}
	}

	/** Returns true if the test mode or developer mode feature toggle is enabled. */
	private static boolean isDevOrTestInstance() {
		// Either toggle alone is enough; both are read at the time of each call.
		return EFeatureToggle.ENABLE_TEST_MODE.isEnabled() || EFeatureToggle.ENABLE_DEV_MODE.isEnabled();
	}

	/**
	 * Returns a default secret key that can be used for symmetric non-user-specific
	 * encryption.
	 */
	public static SecretKeySpec getDefaultKey() throws NoSuchAlgorithmException, InvalidKeySpecException {
		// No key is cached: each call derives a new SecretKeySpec from the same fixed literal, so
		// every caller gets equal key material. A failure in the derivation surfaces as one of the
		// two declared checked exceptions.
		return EncryptedStorageHandler.createKey("<DEFAULT_STORAGE_KEY>");
	}

	/**
	 * Returns the text built once at construction; it does not re-read the version file.
	 */
	public String getMelnevoVersionDetails() {
		return melnevoVersionDetails;
	}

	private static String readMelnevoVersionDetails() {
		// For example, if the version file holds abc followed by a newline, the result is Version,
		// then CURRENT_VERSION, then (abc). Without the file, the parentheses hold Developer
		// Version instead.
		return "Version " + EMelnevoVersion.CURRENT_VERSION + " (" + getMelnevoVersion() + ")";
	}

	/**
	 * Reads the Melnevo version from the version.txt resource, falling back to
	 * "Developer Version" if it is not available.
	 */
	public static String getMelnevoVersion() {
		// The fallback applies only when readVersionFile returns empty. A file that exists but
		// holds only whitespace trims to an empty string, which is returned as is rather than
		// replaced by the fallback.
		return readVersionFile().orElse("Developer Version");
	}

	/**
	 * Reads the version.txt resource.
	 *
	 * @return Content of the file if it exists and can be read.
	 */
	private static Optional<String> readVersionFile() {
		String versionFile = "/version.txt";
		// Checking existence first lets an absent file fall back quietly; only a file that exists
		// but fails to read is logged as an error.
		if (!Resource.exists(BundleContext.class, versionFile)) {
			return Optional.empty();
		}
		try {
			// Trimming strips surrounding whitespace such as a trailing newline, so the content
			// fits inside the parentheses of the details text.
			return Optional.of(Resource.of(BundleContext.class, versionFile).getContent().trim());
		} catch (ResourceException e) {
			// Read errors are logged and swallowed, so construction continues and the caller falls
			// back to the default text.
			LOGGER.error("Unable to read Melnevo version details from file.", e);
			return Optional.empty();
		}
	}

	/**
	 * Registers all global indices collected by {@link IndexCrawler} in the global
	 * schema.
	 */
	private static void registerGlobalIndices() {
		// The crawler's result is collected at call time and handed to the global schema in a
		// single call; the constructor runs this before every other registration.
		GlobalSchemaRegistry.getInstance().registerGlobalIndices(IndexCrawler.collectGlobalIndices());
	}

	/**
	 * Registers the different types of options that we offer in the app
	 */
	private static void registerOptions() {
		// Server options first, then user options, then project options, each into its own
		// singleton registry.
		registerServerOptions();
		registerUserOptions();
		registerProjectOptions();
	}

	private static void registerServerOptions() {
		ServerOptionRegistry serverOptionRegistry = ServerOptionRegistry.getInstance();
		// Every registration passes a key, a display label, the option class and two booleans. The
		// booleans are passed through unchanged, so their effect is decided by the registry.
		serverOptionRegistry.registerOptionDescriptor("schedule.backup", "Automatic backup", AutoBackupOption.class,
				false, false);
		serverOptionRegistry.registerOptionDescriptor("schedule.snapshot-backup",
				"Automatic storage system snapshots", AutoStorageSnapshotOption.class, false, false);
		serverOptionRegistry.registerOptionDescriptor("usage-data-reporting", "Usage Data Reporting",
				UsageDataReportingOption.class, false, false);
		// The fifth argument is the negation of the monitoring upload toggle: true when the toggle
		// is off, false when it is on.
		serverOptionRegistry.registerOptionDescriptor("monitoring-reporting", "Monitoring Data Reporting",
				MonitoringReportingOption.class, false, !EFeatureToggle.ENABLE_MONITORING_UPLOAD.isEnabled());
		serverOptionRegistry.registerOptionDescriptor("late.upload.schedule", "Late External Upload Processing",
				LateExternalUploadScheduleOption.class, false, false);
		serverOptionRegistry.registerOptionDescriptor("external.report.archive", "External Upload Report Archival",
				ExternalUploadReportArchiveOption.class, false, false);
		// Both ABAP options compute their fifth argument from the ABAP language license, true when
		// it is not licensed. They are therefore registered either way, and only that flag
		// changes.
		serverOptionRegistry.registerOptionDescriptor("sap.abap.global",
				"SAP ABAP System Connections - Global Settings", GlobalSapSystemConnectionOption.class, false,
				!LicenseManager.getInstance().isLicensed(ELanguage.ABAP));
		// This option and git.privatekey are the only server options here that pass true as the
		// fourth argument.
		serverOptionRegistry.registerOptionDescriptor("sap.abap.system", "SAP ABAP System Connection",
				AbapSystemDescription.class, true, !LicenseManager.getInstance().isLicensed(ELanguage.ABAP));
		serverOptionRegistry.registerOptionDescriptor("precommit.limit.options", "Pre-Commit Limits",
				PreCommitLimitsOption.class, false, false);
		serverOptionRegistry.registerOptionDescriptor("git.privatekey", "Git Private Key",
				GitPrivateKeyOption.class, true, false);

		// The limit option is registered only in Melnevo IO mode; elsewhere the descriptor does
		// not exist at all.
		if (EFeatureToggle.MELNEVO_IO_MODE.isEnabled()) {
			// Because the toggle is read once during construction, turning it on later does not
			// add this descriptor until a new first BundleContext runs.
			serverOptionRegistry.registerOptionDescriptor("melnevo.io.limit", "Melnevo IO Options",
					MelnevoIOLimitOption.class, false, false);
		}
	}

	private static void registerUserOptions() {
		UserOptionRegistry userOptionRegistry = UserOptionRegistry.getInstance();
		// Both user options pass true as the fifth argument, which no server option does
		// unconditionally; findings baselining also passes true as the fourth.
		userOptionRegistry.registerOptionDescriptor("findings.baselining", "Findings baselining",
				FindingsBaseliningOption.class, true, true);

		userOptionRegistry.registerOptionDescriptor("tasks.mail.notifications", "Task Notification Settings",
				TaskNotificationOption.class, false, true);
	}

	private static void registerProjectOptions() {
		ProjectOptionRegistry projectOptionRegistry = ProjectOptionRegistry.getInstance();
		// All five project options pass false for both booleans and are registered with no license
		// or toggle check.
		projectOptionRegistry.registerOptionDescriptor("sap.system", "SAP System Connection", SAPSystemOption.class,
				false, false);
		projectOptionRegistry.registerOptionDescriptor("simulink.opaque-libraries", "Opaque Libraries",
				SimulinkOpaqueLibrariesOption.class, false, false);
		projectOptionRegistry.registerOptionDescriptor("review.baseline",
				"Code Review Baseline Date. When changing this value, a full re-analysis of the project is necessary.",
				CodeReviewBaselineOption.class, false, false);
		projectOptionRegistry.registerOptionDescriptor("threshold.configurations", "Threshold Configuration List",
				ProjectThresholdConfigurationsOption.class, false, false);
		projectOptionRegistry.registerOptionDescriptor("partition.tracking-groups", "Partition tracking groups",
				PartitionTrackingGroupsOption.class, false, false);

	}

	/**
	 * Registers the different types of configuration properties that we offer in
	 * the app.
	 */
	private static void registerConfiguration() {
		// A new contributor object is created for each call, and both contributors are added
		// before any connector descriptor.
		ConfigRegistry.getInstance().addContributor(new AnalysisContributor());
		ConfigRegistry.getInstance().addContributor(new AnalysisToolsContributor());

		// Repository connectors come first, then issue trackers, then requirements management
		// tools; each group applies its own license checks.
		registerRepositoryConnectors();
		registerIssueTrackers();
		registerRequirementsManagementTools();
	}

	/** Register the implemented Issue Trackers */
	private static void registerIssueTrackers() {
		// Each tracker is checked against its own license value, so a license can enable any
		// subset of them.
		registerIfIssueTrackerIsLicensed(JiraBugTrackerConnectorDescriptor.class, EIssueTracker.JIRA);
		registerIfIssueTrackerIsLicensed(TfsWorkItemTrackerConnectorDescriptor.class, EIssueTracker.TFS);
		// The two GitHub descriptors are gated by separate license values, so either can be
		// registered without the other.
		registerIfIssueTrackerIsLicensed(AppBasedGitHubIssueConnectorDescriptor.class,
				EIssueTracker.GITHUB_APP_BASED);
		registerIfIssueTrackerIsLicensed(GitHubBugTrackerConnectorDescriptor.class, EIssueTracker.GITHUB);
		registerIfIssueTrackerIsLicensed(RtcBugTrackerConnectorDescriptor.class, EIssueTracker.RTC);

		// The commit message tracker is added regardless of the license.
		ConfigRegistry.getInstance().addConnectorDescriptor(CommitMessageIssueTrackerConnectorDescriptor.class);
	}

	/** Register the implemented Repository Connectors */
	private static void registerRepositoryConnectors() {
		// Each descriptor is paired with its own connector value and added only when that value is
		// licensed.
		registerIfConnectorIsLicensed(GitRepositoryConnectorDescriptor.class, ERepositoryConnector.GIT);
		registerIfConnectorIsLicensed(ArtifactoryRepositoryConnectorDescriptor.class,
				ERepositoryConnector.ARTIFACTORY);
		registerIfConnectorIsLicensed(TfsRepositoryConnectorDescriptor.class, ERepositoryConnector.TFS);
		registerIfConnectorIsLicensed(GerritRepositoryConnectorDescriptor.class, ERepositoryConnector.GERRIT);
		registerIfConnectorIsLicensed(GitHubRepositoryConnectorDescriptor.class, ERepositoryConnector.GITHUB);
		registerIfConnectorIsLicensed(BitbucketCloudRepositoryConnectorDescriptor.class,
				ERepositoryConnector.BITBUCKET);
		registerIfConnectorIsLicensed(BitbucketServerRepositoryConnectorDescriptor.class,
				ERepositoryConnector.BITBUCKET_SERVER);
		registerIfConnectorIsLicensed(GitLabRepositoryConnectorDescriptor.class, ERepositoryConnector.GITLAB);
		registerIfConnectorIsLicensed(AzureDevOpsGitRepositoryConnectorDescriptor.class,
				ERepositoryConnector.AZURE_DEVOPS_GIT);
		registerIfConnectorIsLicensed(ScmManagerRepositoryConnectorDescriptor.class,
				ERepositoryConnector.SCM_MANAGER);
		// The ABAP connector is the one exception here: it is gated by the ABAP language license
		// rather than by a repository connector value.
		registerIfLanguageIsLicensed(AbapRepositoryConnectorDescriptor.class, ELanguage.ABAP);
		registerIfConnectorIsLicensed(S3RepositoryConnectorDescriptor.class, ERepositoryConnector.S3);
	}

	/** Register the implemented Requirements Management Tools */
	private static void registerRequirementsManagementTools() {
		registerIfRequirementsManagementToolIsLicensed(PolarionRequirementsManagementToolConnectorDescriptor.class,
				ERequirementsManagementTool.POLARION);
		registerIfRequirementsManagementToolIsLicensed(JiraRequirementsManagementToolConnectorDescriptor.class,
				ERequirementsManagementTool.JIRA);
		registerIfRequirementsManagementToolIsLicensed(
				AzureDevOpsRequirementsManagementToolConnectorDescriptor.class,
				ERequirementsManagementTool.AZURE_DEVOPS);
		registerIfRequirementsManagementToolIsLicensed(RtcRequirementsManagementToolConnectorDescriptor.class,
				ERequirementsManagementTool.RTC);
	}

	/**
	 * Registers the given {@link ConnectorDescriptorBase} if the corresponding
	 * {@link EIssueTracker} is licensed in the license file.
	 */
	private static void registerIfIssueTrackerIsLicensed(
			Class<? extends ConnectorDescriptorBase> connectorDescriptor, EIssueTracker issueTracker) {
		// The four registerIf helpers differ only in which isLicensed overload they call and in
		// the bound on the descriptor class. All of them add to the same ConfigRegistry, and an
		// unlicensed entry is skipped without any log or error.
		if (LicenseManager.getInstance().isLicensed(issueTracker)) {
			ConfigRegistry.getInstance().addConnectorDescriptor(connectorDescriptor);
		}
	}

	/**
	 * Registers the given {@link RepositoryConnectorDescriptorBase} if the
	 * corresponding {@link ERepositoryConnector} is licensed in the license file.
	 */
	private static void registerIfConnectorIsLicensed(
			Class<? extends RepositoryConnectorDescriptorBase> connectorDescriptor,
			ERepositoryConnector repositoryConnector) {
		// Same pattern, using the repository connector overload of isLicensed.
		if (LicenseManager.getInstance().isLicensed(repositoryConnector)) {
			ConfigRegistry.getInstance().addConnectorDescriptor(connectorDescriptor);
		}
	}

	/**
	 * Registers the given {@link RequirementsManagementToolConnectorDescriptorBase}
	 * if the corresponding {@link ERequirementsManagementTool} is licensed in the
	 * license file.
	 */
	private static void registerIfRequirementsManagementToolIsLicensed(
			Class<? extends RequirementsManagementToolConnectorDescriptorBase> connectorDescriptor,
			ERequirementsManagementTool requirementsManagementTool) {
		if (LicenseManager.getInstance().isLicensed(requirementsManagementTool)) {
			ConfigRegistry.getInstance().addConnectorDescriptor(connectorDescriptor);
		}
	}

	/**
	 * Registers the given {@link RepositoryConnectorDescriptorBase} if the
	 * corresponding {@link ELanguage} is licensed in the license file.
	 */
	private static void registerIfLanguageIsLicensed(
			Class<? extends RepositoryConnectorDescriptorBase> connectorDescriptor, ELanguage language) {
		if (LicenseManager.getInstance().isLicensed(language)) {
			ConfigRegistry.getInstance().addConnectorDescriptor(connectorDescriptor);
		}
	}

	/**
	 * Registers the different file loaders we offer.
	 */
	private static void registerFileLoaders() {
		// Each loader class is registered under a string key, and the four keys here are all
		// distinct.
		FileLoaderRegistry.getInstance().registerFileLoader("tsanalysisprofile",
				AnalysisProfileLoader.class);
		FileLoaderRegistry.getInstance().registerFileLoader("tsthresholds",
				MetricThresholdConfigurationLoader.class);
		FileLoaderRegistry.getInstance().registerFileLoader("tsproject",
				ProjectFileLoader.class);
		FileLoaderRegistry.getInstance().registerFileLoader("zip",
				MelnevoBackupFileLoader.class);
	}

	/**
	 * Registers the different global and project-specific storage migrations.
	 */
	private static void registerMigrations() {
		// Migrators come in three kinds. Project migrators are bound to a named project index,
		// global migrators to a named global index, and global multi-store migrators take no index
		// name. They reach the registry in this order, with the v63 ones last via the helper at
		// the end.
		StorageMigrationRegistry.MELNEVO_INSTANCE
				.registerProjectMigrator("dot-net-method-mappings", new MigrateVersion44DotnetMappingIndex());
		// Multi-store migrators, here the v45 and v47 ones, carry no index name.
		StorageMigrationRegistry.MELNEVO_INSTANCE
				.registerGlobalMultiStoreMigrator(new MigrateVersion45PermissionIndex());
		StorageMigrationRegistry.MELNEVO_INSTANCE
				.registerGlobalMultiStoreMigrator(new MigrateVersionV47ExternalCredentialsIndex());
		// external-analysis-results receives seven migrators in this method (v48, v53, v54, v66,
		// v78, v91, v97) and one more from the v63 helper, so one index name can hold many
		// migrators.
		StorageMigrationRegistry.MELNEVO_INSTANCE.registerProjectMigrator("external-analysis-results",
				new MigrateV48ExternalAnalysisResult());
		StorageMigrationRegistry.MELNEVO_INSTANCE.registerProjectMigrator("project-options",
				new MigrateVersion49ProjectOptions());
		StorageMigrationRegistry.MELNEVO_INSTANCE.registerProjectMigrator("finding-blacklist-staging",
				new MigrateVersion51BlacklistInfos());
		StorageMigrationRegistry.MELNEVO_INSTANCE.registerProjectMigrator("external-analysis-results",
				new MigrateVersion53TestExecution());
		StorageMigrationRegistry.MELNEVO_INSTANCE.registerProjectMigrator("external-analysis-results",
				new MigrateVersion54ExternalAnalysisTestUniformPaths());
		StorageMigrationRegistry.MELNEVO_INSTANCE.registerGlobalMigrator("service-load",
				new MigrateVersion55ServiceLoadEntry());
		// The global permissions index receives five migrators in this method: v62, v67, v69, v89
		// and v94.
		StorageMigrationRegistry.MELNEVO_INSTANCE.registerGlobalMigrator("permissions",
				new MigrateVersion62PermissionIndex());
		StorageMigrationRegistry.MELNEVO_INSTANCE.registerProjectMigrator("external-analysis-results",
				new MigrateVersion66ExternalAnalysisMultiFileRangeCoverage());
		StorageMigrationRegistry.MELNEVO_INSTANCE.registerGlobalMigrator("permissions",
				new MigrateVersion67SupportRequestPermission());
		StorageMigrationRegistry.MELNEVO_INSTANCE.registerGlobalMigrator("permissions",
				new MigrateVersion69PermissionIndex());
		StorageMigrationRegistry.MELNEVO_INSTANCE.registerProjectMigrator("finding-identification",
				new MigrateVersion70FindingIdentificationIndex());
		StorageMigrationRegistry.MELNEVO_INSTANCE.registerProjectMigrator("external-analysis-results",
				new MigrateVersion78ExternalAnalysisMultiFileRangeCoverage());

		StorageMigrationRegistry.MELNEVO_INSTANCE.registerProjectMigrator("external-analysis-session",
				new MigrateVersion86AddPathToExternalReport());

		StorageMigrationRegistry.MELNEVO_INSTANCE.registerGlobalMigrator("permissions",
				new MigrateVersion89PermissionIndex());

		StorageMigrationRegistry.MELNEVO_INSTANCE.registerGlobalMigrator("external-credentials",
				new MigrateVersion90ScmManagerConfigurableURLSuffix());
		StorageMigrationRegistry.MELNEVO_INSTANCE.registerProjectMigrator("external-analysis-results",
				new MigrateVersion91TestExecutionResults());
      StorageMigrationRegistry.MELNEVO_INSTANCE
            .registerGlobalMigrator("permissions", new MigrateVersion94PermissionIndex());

		StorageMigrationRegistry.MELNEVO_INSTANCE.registerProjectMigrator("external-analysis-results",
				new MigrateVersion97TestPathTruncation());

		// Called last, so the v63 removal migrators reach the registry after all others, including
		// ones with higher numbers in their names.
		registerExtMainBranchRemovalMigrations();
	}

	/**
	 * Registers project migrators that remove the external main branch from the
	 * branched and unbranched stores.
	 */
	private static void registerExtMainBranchRemovalMigrations() {
		// Each branched index gets its own new migrator object rather than one shared instance.
		// Three of these names, external-analysis-results, dot-net-method-mappings and
		// finding-blacklist-staging, already received migrators above and thereby gain one more.
		for (String branchedIndex : Arrays.asList(
				"external-analysis-results",
				"pre-commit-staging",
				"element-review-uploads",
				"external-architecture-uploads",
				"dot-net-method-mappings",
				"finding-blacklist-staging"
		)) {
			StorageMigrationRegistry.MELNEVO_INSTANCE.registerProjectMigrator(branchedIndex,
					new MigrateVersion63RemoveExtMainBranchFromBranchedStore());
		}

		// The unbranched variant is built with the argument true; the loop over a one-element list
		// has the same shape as the branched loop above.
		for (String unBranchedIndex : Collections.singletonList("dot-net-program-versions")) {
			StorageMigrationRegistry.MELNEVO_INSTANCE.registerProjectMigrator(unBranchedIndex,
					new MigrateVersion63RemoveExtMainBranchFromUnBranchedStore(true));
		}
	}

	/**
	 * Loads mappings for Simulink block type names to human-readable labels.
	 */
	private static void loadSimulinkLookupFiles() {
		// Both lookup resources are resolved against SimulinkRegistry rather than against this
		// class.
		Class<SimulinkRegistry> contextClass = SimulinkRegistry.class;
		InputSource source = new InputSource(
				Resource.of(contextClass, "simulink-blocks/default_blockLabelLookupMap.xml").getAsStream());
		// The default map is loaded before the user map, both into the same registry singleton.
		// Neither resource is checked for existence first, unlike the version file.
		SimulinkRegistry.getInstance().loadSimulinkSource(source);

		source = new InputSource(
				Resource.of(contextClass, "simulink-blocks/user_blockLabelLookupMap.xml").getAsStream());
		SimulinkRegistry.getInstance().loadSimulinkSource(source);
	}

	/**
	 * Returns this instance after making sure it's properly set. This should be
	 * retrieved lazily during runtime, to make sure the instance was properly
	 * loaded first.
	 */
	public static synchronized BundleContext getInstance() {
		// Runs under the class lock, so a caller waits for the constructor's registration block to
		// end. If no BundleContext has been constructed yet, null is passed to the assertion.
		assertInstanceIsNotNull(instance);
		return instance;
	}

	/**
	 * Registers audit checks located in the package of
	 * {@link CatchSpecificExceptionCheck} if a license for audit is given.
	 */
	private static void registerAuditCustomChecksIfLicensed() {
		// Checks are added only when audit is licensed; otherwise nothing is registered and no
		// error is raised.
		if (LicenseManager.getInstance().isAuditLicensed()) {
			// Only the package name of CatchSpecificExceptionCheck is used, and the registry loads
			// checks for that package through the service loader.
			CheckRegistry.getInstance()
					.registerChecksByServiceLoader(CatchSpecificExceptionCheck.class.getPackage().getName());
		}
	}

	/**
	 * Registers tasks at {@link PeriodicMaintenanceJobRegistry} which should be run
	 * daily.
	 */
	public static void registerDailyMaintenanceTrigger(Class<? extends PrivilegedTriggerBase> triggerClass) {
		// Public, so other classes can add triggers; each call adds one entry under the daily
		// expression.
		PeriodicMaintenanceJobRegistry.getInstance().addScheduledTrigger(DAILY_CRON_EXPRESSION, triggerClass);
	}

	/**
	 * Registers tasks at {@link PeriodicMaintenanceJobRegistry} which should be run
	 * hourly.
	 */
	public static void registerHourlyMaintenanceTrigger(Class<? extends PrivilegedTriggerBase> triggerClass) {
		// The constructor uses this for the two archive content index triggers; being public, it
		// can also be called from other classes.
		PeriodicMaintenanceJobRegistry.getInstance().addScheduledTrigger(HOURLY_CRON_EXPRESSION, triggerClass);
	}
}
