package com.melnevo.index;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnevo.index.backup.AutoBackupOption;
import com.melnevo.index.configuration.AnalysisProfileUtils;

import eu.cqse.check.framework.scanner.ELanguage;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.index.configuration.ConfigRegistry;
import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.model.AnalysisGroupDescriptor;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.core.trigger.MaintenanceTriggerBase;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.index.run.scheduling.MaintenanceScheduler;
import org.solmerio.engine.index.run.scheduling.PeriodicMaintenanceJobRegistry;
import org.solmerio.engine.index.shared.PublicProjectId;

/** Tests {@link IndexServerStart}: the sample profile and project load through the registered file loaders. */
class IndexServerStartTest {

	/** The profile is stored under its name, then the project that uses it is created. */
	@Test
	void loadsSampleProfileAndProject() throws Exception {
		IndexServerStart start = new IndexServerStart();
		File profileFile = new File("examples/example.tsanalysisprofile");
		File projectFile = new File("examples/example.tsproject");

		assertEquals("Successfully loaded: " + profileFile, start.load(profileFile));
		AnalysisProfile profile = start.getIndexLayer().openAnalysisProfileIndex().getValue("Example Java");
		assertEquals("[JAVA]", profile.getLanguages().toString());

		assertEquals("Successfully loaded: " + projectFile, start.load(projectFile));
		assertTrue(start.getIndexLayer().openProjectIndex().tryResolveProject(new PublicProjectId("example"))
				.isPresent());
	}

	/**
	 * With the auto-backup option stored as the service stores it, the running start writes a backup at the option's
	 * schedule (every minute), also when a job of the same minute failed with an error; the backup loads into a fresh
	 * start.
	 */
	@Test
	void writesBackupAtOptionSchedule(@TempDir File dir) throws Exception {
		IndexServerStart start = new IndexServerStart();
		start.load(new File("examples/example.tsanalysisprofile"));
		AutoBackupOption option = new AutoBackupOption();
		option.storageLocation = new File(dir, "backup-%t.zip").getPath();
		option.updateSchedule = "* * * * *";
		ServerOptionRegistry.getInstance().putOption("server", AutoBackupOption.OPTION_NAME, null, option,
				start.getIndexLayer().openGlobalIndex(ServerOptionIndex.class));
		PeriodicMaintenanceJobRegistry.getInstance().addScheduledTrigger("* * * * *", FailingTrigger.class);
		File backup;
		try (MaintenanceScheduler scheduler = start.startScheduler()) {
			backup = awaitZip(dir, 90_000);
		} finally {
			PeriodicMaintenanceJobRegistry.getInstance().removeFirstScheduledTriggerByClass(FailingTrigger.class);
		}
		assertEquals("Successfully loaded: " + backup, new IndexServerStart().load(backup));
	}

	/** Returns the first complete zip file (its central directory written) in the directory within the time. */
	private static File awaitZip(File dir, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			for (File file : dir.listFiles()) {
				try (ZipFile zip = new ZipFile(file)) {
					return file;
				} catch (IOException e) {
					// still being written
				}
			}
			Thread.sleep(500);
		}
		throw new AssertionError("No backup written in " + dir);
	}

	/** A job that fails with an error, as a failed assertion does. */
	public static class FailingTrigger extends MaintenanceTriggerBase {

		@Override
		public void execute() {
			throw new AssertionError("failing job");
		}
	}

	/**
	 * The profile enabling the outside tools loads, and each tool contributes its finding groups. SonarLint is not in
	 * it: enabling it also configures the SonarLint C# runner, which needs a dotnet host; its groups are checked in the
	 * template of a Java profile with SonarLint.
	 */
	@Test
	void loadsProfileWithOutsideTools() throws Exception {
		IndexServerStart start = new IndexServerStart();
		File profileFile = new File("examples/tools.tsanalysisprofile");

		assertEquals("Successfully loaded: " + profileFile, start.load(profileFile));
		AnalysisProfile profile = start.getIndexLayer().openAnalysisProfileIndex().getValue("Example Tools");
		Set<String> groups = getGroupNames(AnalysisProfileUtils.getTemplateForProfile(profile,
				start.getIndexLayer().openGlobalStorageSystem()));
		for (String group : List.of("Pylint error", "Cppcheck error", "Clang-Tidy clang-analyzer", "ESLint problem")) {
			assertTrue(groups.contains(group), group + " missing in " + groups);
		}
		Set<String> sonarLintGroups = getGroupNames(ConfigRegistry.getInstance().createConfigurationTemplate(
				List.of(ELanguage.JAVA), List.of(EAnalysisTool.SONAR_LINT), start.getIndexLayer().openGlobalStorageSystem()));
		assertTrue(sonarLintGroups.contains("SonarLint bug"), sonarLintGroups.toString());
	}

	/** Returns the names of the analysis groups of the template. */
	private static Set<String> getGroupNames(ConfigurationTemplate template) {
		return template.getAnalysisGroups().stream().map(AnalysisGroupDescriptor::getName).collect(Collectors.toSet());
	}
}
