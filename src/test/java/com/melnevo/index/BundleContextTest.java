/*
 * Checks what BundleContext registers when IndexServerStart is constructed, by reading the
 * process-wide registries that BundleContext fills: connector descriptors, file loaders, scheduled
 * maintenance jobs and project migrators. The registries are reached through getInstance and
 * static instances, so the expected contents are the state left in the JVM after start-up.
 */
package com.melnevo.index;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.melnevo.index.fileloaders.AnalysisProfileLoader;
import com.melnevo.index.fileloaders.MelnevoBackupFileLoader;
import com.melnevo.index.fileloaders.MetricThresholdConfigurationLoader;
import com.melnevo.index.fileloaders.ProjectFileLoader;
import com.melnevo.index.issues.melnevo.CommitMessageIssueTrackerConnectorDescriptor;
import com.melnevo.index.repository.artifact_store.artifactory.ArtifactoryGlobalArchiveContentIndexMaintenanceTrigger;
import com.melnevo.index.repository.artifact_store.s3.S3GlobalArchiveContentIndexMaintenanceTrigger;
import com.melnevo.index.repository.filesystem.FileSystemRepositoryConnectorDescriptor;
import com.melnevo.index.repository.filesystem.multiversion.MultiVersionFileSystemRepositoryConnectorDescriptor;
import com.melnevo.index.repository.svn.SVNRepositoryConnectorDescriptor;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.configuration.ConfigRegistry;
import org.solmerio.engine.index.migration.StorageMigrationRegistry;
import org.solmerio.engine.index.run.scheduling.PeriodicMaintenanceJobRegistry;
import org.solmerio.engine.service.fileloader.FileLoaderRegistry;

/**
 * Tests what {@link BundleContext} registers as the start sees it: no licence is granted and neither test nor
 * developer mode is on.
 */
class BundleContextTest {

	/**
	 * Only the connectors without a licence gate register; each extension has its loader; the two archive index
	 * triggers run hourly; the results' migrations run in version order with the v63 removal last; a second
	 * construction registers nothing more.
	 */
	@Test
	void registersUngatedPartsOnce() throws Exception {
		// The start is built only for its side effect of having BundleContext register everything;
		// the object itself is not used.
		new IndexServerStart();
		BundleContext first = BundleContext.getInstance();
		// A second construction must neither replace the held instance nor register again; the
		// exact lists below would show duplicates if it did.
		new BundleContext();
		assertSame(first, BundleContext.getInstance());

		// List equality checks the order as well as the absence of every licence-gated connector.
		assertEquals(List.of(CommitMessageIssueTrackerConnectorDescriptor.class, SVNRepositoryConnectorDescriptor.class,
				FileSystemRepositoryConnectorDescriptor.class, MultiVersionFileSystemRepositoryConnectorDescriptor.class),
				ConfigRegistry.getInstance().getConnectorDescriptors());
		// Map equality ignores order; the keys are the file extensions each loader handles.
		assertEquals(Map.of("tsanalysisprofile", AnalysisProfileLoader.class, "tsthresholds",
				MetricThresholdConfigurationLoader.class, "tsproject", ProjectFileLoader.class, "zip",
				MelnevoBackupFileLoader.class), FileLoaderRegistry.getInstance().getFileLoaders());

		// Each job is rendered as its cron expression plus the trigger's simple name, e.g. "0 * *
		// * * S3GlobalArchiveContentIndexMaintenanceTrigger", which fires at minute 0 of every
		// hour.
		List<String> jobs = PeriodicMaintenanceJobRegistry.getInstance().getScheduledJobs().stream()
				.map(job -> job.getCronExpression() + " " + job.getTriggerClass().getSimpleName())
				.collect(Collectors.toList());
		assertEquals(List.of("0 * * * * " + ArtifactoryGlobalArchiveContentIndexMaintenanceTrigger.class.getSimpleName(),
				"0 * * * * " + S3GlobalArchiveContentIndexMaintenanceTrigger.class.getSimpleName()), jobs);

		// The order is checked as well: version numbers run upward, except the v63 removal, which
		// comes after v97.
		assertEquals(List.of("MigrateV48ExternalAnalysisResult", "MigrateVersion53TestExecution",
				"MigrateVersion54ExternalAnalysisTestUniformPaths", "MigrateVersion66ExternalAnalysisMultiFileRangeCoverage",
				"MigrateVersion78ExternalAnalysisMultiFileRangeCoverage", "MigrateVersion91TestExecutionResults",
				"MigrateVersion97TestPathTruncation", "MigrateVersion63RemoveExtMainBranchFromBranchedStore"),
				StorageMigrationRegistry.MELNEVO_INSTANCE.getProjectMigrators("external-analysis-results").stream()
						.map(migrator -> migrator.getClass().getSimpleName()).collect(Collectors.toList()));
	}
}
