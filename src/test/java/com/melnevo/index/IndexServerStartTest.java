package com.melnevo.index;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnevo.index.architecture.external.ArchitectureUploadAnalysisStateIndex;
import com.melnevo.index.backup.AutoBackupOption;
import com.melnevo.index.configuration.AnalysisProfileUtils;
import com.melnevo.index.repository.filesystem.multiversion.MultiVersionFileSystemRepositoryConnection;
import com.melnevo.index.tracking.FindingChurnList;
import com.melnevo.index.tracking.index.FindingChurnListIndex;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;
import com.melnevo.index.tracking.index.TrackedFindingsIndex;

import eu.cqse.check.framework.scanner.ELanguage;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.core.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.core.pattern.IncludeExcludeRegexSupport;
import org.solmerio.engine.index.configuration.ConfigRegistry;
import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.AnalysisGroupDescriptor;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.CommitResolvingStorageSystem;
import org.solmerio.engine.index.core.trigger.MaintenanceTriggerBase;
import org.solmerio.engine.index.findings.FindingsIndex;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.index.repository.RepositoryChangeEntry;
import org.solmerio.engine.index.repository.RepositoryChangeIndex;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.repository.committree.CommitTreeRevision;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.run.scheduling.MaintenanceScheduler;
import org.solmerio.engine.index.run.scheduling.PeriodicMaintenanceJobRegistry;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;

/** Tests {@link IndexServerStart}: the sample profile and project load through the registered file loaders. */
class IndexServerStartTest {

	/** The profile is stored under its name, then the project that uses it is created. */
	@Test
	void loadsSampleProfileAndProject() throws Exception {
		IndexServerStart start = new IndexServerStart();
		File profileFile = new File("examples/example.tsanalysisprofile");
		File projectFile = new File("examples/example.tsproject");

		// load reports success as a string instead of throwing, so the whole text is compared.
		assertEquals("Successfully loaded: " + profileFile, start.load(profileFile));
		AnalysisProfile profile = start.getIndexLayer().openAnalysisProfileIndex().getValue("Example Java");
		// The exact text allows only Java; a second language would fail this.
		assertEquals("[JAVA]", profile.getLanguages().toString());

		// The project is loaded after the profile it uses.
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
		// Five stars run the backup every minute.
		option.updateSchedule = "* * * * *";
		// Stored through the registry into the global option index, as the service stores it.
		ServerOptionRegistry.getInstance().putOption("server", AutoBackupOption.OPTION_NAME, null, option,
				start.getIndexLayer().openGlobalIndex(ServerOptionIndex.class));
		// A failing job in the same minute shows that its error does not stop the backup.
		PeriodicMaintenanceJobRegistry.getInstance().addScheduledTrigger("* * * * *", FailingTrigger.class);
		File backup;
		try (MaintenanceScheduler scheduler = start.startScheduler()) {
			// 90 seconds covers up to 60 seconds until the next minute plus time to write the
			// backup.
			backup = awaitZip(dir, 90_000);
		} finally {
			// The registry is shared, so the failing trigger is removed even when the wait fails.
			PeriodicMaintenanceJobRegistry.getInstance().removeFirstScheduledTriggerByClass(FailingTrigger.class);
		}
		// A fresh start proves the backup loads without the state of the start that wrote it.
		assertEquals("Successfully loaded: " + backup, new IndexServerStart().load(backup));
	}

	/** Returns the first complete zip file (its central directory written) in the directory within the time. */
	private static File awaitZip(File dir, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			// Files come in no set order; the first one that opens as a zip wins.
			for (File file : dir.listFiles()) {
				// Opening fails until the zip's central directory, written last, exists.
				try (ZipFile zip = new ZipFile(file)) {
					return file;
				} catch (IOException e) {
					// still being written
				}
			}
			// 500 ms between polls gives at most 180 polls in 90 seconds.
			Thread.sleep(500);
		}
		throw new AssertionError("No backup written in " + dir);
	}

	/** A job that fails with an error, as a failed assertion does. */
	public static class FailingTrigger extends MaintenanceTriggerBase {

		@Override
		public void execute() {
			// AssertionError is an Error, not an Exception, so the scheduler must survive errors
			// too.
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
		// Each group must be present; further groups are allowed.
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

	/**
	 * The file-system example project run from the start: its commit, log entry and the files' content are stored,
	 * and the checks after the repository steps ran on each file.
	 */
	@Test
	void runsFileSystemProject() throws Exception {
		IndexServerStart start = startWith("examples/file-system.tsproject");
		InternalProjectId projectId = resolve(start, "file-system-example");
		CommitDescriptor head = start.getStepRunner().getHeadCommit(projectId);
		CommitResolvingStorageSystem storageSystem = start.getIndexLayer().openProjectStorageSystem(projectId);

		// The range 0 to Long.MAX_VALUE covers every stored entry.
		List<RepositoryLogEntry> log = storageSystem.openProjectIndex(RepositoryLogIndex.class, null).getEntries(0,
				Long.MAX_VALUE);
		assertEquals(1, log.size());
		assertEquals(head, log.get(0).getCommit());
		// Both example files arrive in the single commit.
		assertEquals(2, log.get(0).getNumAddedFiles());
		// Reads the branched stores as of the head commit.
		HistoryAccessOption atHead = HistoryAccessOption.readTimestamp(head.getBranchName(), head.getTimestamp());
		// Listed in the order getAllKeys is expected to return; paths.get(1) is Main.java.
		List<String> paths = List.of("src/com/example/Greeter.java", "src/com/example/Main.java");
		TokenElementIndex content = storageSystem.openProjectIndex(TokenElementIndex.class, "content", atHead);
		assertEquals(paths, content.getAllKeys());
		assertEquals(Files.readString(new File("examples/file-system/src/com/example/Main.java").toPath()),
				content.getValue(paths.get(1)).getText());
		// Only checks that each file has a findings list, not how many findings it holds.
		assertTrue(storageSystem.openProjectIndex(FindingsIndex.class, atHead).getFindings("checks", paths).stream()
				.allMatch(findings -> findings != null));
	}

	/**
	 * The multi-version example project run from the start: the second version's change set holds what changed, and
	 * the connector's left-out options are stored with their defaults.
	 */
	@Test
	void runsMultiVersionProject() throws Exception {
		IndexServerStart start = startWith("examples/multi-version.tsproject");
		InternalProjectId projectId = resolve(start, "multi-version-example");
		CommitResolvingStorageSystem storageSystem = start.getIndexLayer().openProjectStorageSystem(projectId);

		List<RepositoryLogEntry> log = storageSystem.openProjectIndex(RepositoryLogIndex.class, null).getEntries(0,
				Long.MAX_VALUE);
		// Two versions, 100 000 ms (100 s) apart.
		assertEquals(List.of(1600000000000L, 1600000100000L), log.stream().map(RepositoryLogEntry::getTimestamp).toList());
		@SuppressWarnings("unchecked")
		List<RepositoryChangeEntry> changes = (List<RepositoryChangeEntry>) storageSystem
				.openProjectIndex(RepositoryChangeIndex.class, "repository1-repositorychanges", null)
				.getValue(log.get(1).getCommit().toServiceCallFormat());
		// Sorted, so the order the connector reports changes in does not matter.
		assertEquals(List.of("ADD src/com/example/Farewell.java", "EDIT src/com/example/Main.java"), changes.stream()
				.map(change -> change.getChangeType() + " " + change.getUniformPath()).sorted().toList());
		TokenElementIndex content = storageSystem.openProjectIndex(TokenElementIndex.class, "content",
				HistoryAccessOption.readHead("default"));
		// the options the file leaves out are stored with their defaults, for those who read them from there
		ConnectorConfiguration connector = storageSystem.openProjectIndex(MetaIndex.class, null)
				.getValue(ProjectConfiguration.class).getConnectors().get(0);
		assertEquals("default", connector.getOptionValue("Default branch name"));
		assertEquals("false", connector.getOptionValue("Enable branch analysis"));
		// Head content is the second version's Main.java.
		assertTrue(content.getValue("src/com/example/Main.java").getText().contains("for (String arg : args)"));
	}

	/** The change set of the first version, which has no predecessor, holds each of its files as added. */
	@Test
	void firstMultiVersionChangeSetAddsAllFiles() throws Exception {
		// Includes only "**.java" files; the other patterns are empty.
		MultiVersionFileSystemRepositoryConnection connection = new MultiVersionFileSystemRepositoryConnection("c",
				"default", new File("examples/multi-version"), new IncludeExcludeAntPatternSupport(List.of("**.java"),
						List.of()), new IncludeExcludeAntPatternSupport(), "", "", false, new IncludeExcludeRegexSupport(),
				new IndexServerStart().getIndexLayer().openGlobalIndex(ServerOptionIndex.class));
		// The revision names the first version, with the first timestamp asserted above.
		assertEquals(List.of("ADD src/com/example/Greeter.java", "ADD src/com/example/Main.java"), connection
				.getChangeSet(new CommitTreeRevision("default:1600000000000", "default"), null).getChanges().stream()
				.map(change -> change.changeType + " " + change.path).sorted().toList());
	}

	/**
	 * The multi-version C++ project run from the start with cppcheck: each version's content is stored at its own
	 * commit; the out-of-bounds access (RED, as the profile sets it) keeps its id and its birth at version 1 as it
	 * moves down, the division by zero is born at version 2, the leak dies at version 3, and each version's churn holds
	 * what it added and removed.
	 */
	@Test
	void tracksFindingsOfMultiVersionCppProject() throws Exception {
		IndexServerStart start = startWith("examples/cpp.tsanalysisprofile", "examples/multi-version-cpp.tsproject");
		CommitResolvingStorageSystem storageSystem = start.getIndexLayer()
				.openProjectStorageSystem(resolve(start, "multi-version-cpp-example"));
		// Commits in order, so indexes 0, 1 and 2 are versions 1, 2 and 3.
		List<ParentedCommitDescriptor> versions = storageSystem.openProjectIndex(CommitDescriptorIndex.class, null)
				.getCommitsForBranch("default");
		assertEquals(List.of("src/copy.cpp", "src/squares.cpp"), storageSystem.openProjectIndex(TokenElementIndex.class,
				"content", at(versions.get(0))).getAllKeys());
		// Version 2 adds average.cpp to the two files of version 1.
		assertEquals(List.of("src/average.cpp", "src/copy.cpp", "src/squares.cpp"), storageSystem
				.openProjectIndex(TokenElementIndex.class, "content", at(versions.get(1))).getAllKeys());

		TrackedFinding outOfBounds = getTrackedFinding(storageSystem, versions.get(0), "src/squares.cpp");
		TrackedFinding moved = getTrackedFinding(storageSystem, versions.get(2), "src/squares.cpp");
		assertEquals("src/squares.cpp:8-8 src/squares.cpp:12-12",
				outOfBounds.getLocationString() + " " + moved.getLocationString());
		assertEquals(outOfBounds.getId(), moved.getId());
		assertEquals(versions.get(0), moved.getBirthCommit());
		assertEquals(ETrafficLightColor.RED, moved.getAssessment());
		assertEquals(versions.get(1), getTrackedFinding(storageSystem, versions.get(2), "src/average.cpp")
				.getBirthCommit());
		// The leak is the one finding of copy.cpp at version 1.
		String leakId = getTrackedFinding(storageSystem, versions.get(0), "src/copy.cpp").getId();
		assertEquals(versions.get(2), storageSystem.openProjectIndex(TrackedFindingsByIdIndex.class, at(versions.get(2)))
				.getValue(leakId).getDeathCommit());
		List<FindingChurnList> churn = storageSystem.openProjectIndex(FindingChurnListIndex.class, null)
				.getEntries(versions);
		// Version 1 adds two findings, version 2 adds the division by zero, and version 3 adds
		// none.
		assertEquals(List.of(2, 1, 0), churn.stream().map(list -> list.getAddedFindings().size()).toList());
		// Only version 3 removes a finding: the leak.
		assertEquals(List.of(0, 0, 1), churn.stream().map(list -> list.getRemovedFindings().size()).toList());
	}

	/**
	 * The multi-version C++ project with a branch from version 2: the branch's stores are layered on version 2, so
	 * its content holds the files from before the branch point, and its findings keep their ids beside the one the
	 * branch adds; the branch's post-revision triggers run at its head (the architecture upload state up to it is
	 * dropped).
	 */
	@Test
	void runsBranchOfMultiVersionProject(@TempDir File dir) throws Exception {
		copyDirectory(new File("examples/multi-version-cpp"), dir);
		// The name pairs the branch commit hotfix:1600000150000 with its parent, version 2 at
		// default:1600000100000.
		File branch = new File(dir, "hotfix:1600000150000+default:1600000100000");
		// The branch starts with the content of version 2.
		copyDirectory(new File(dir, "1600000100000"), branch);
		// Leaves factor uninitialised, so the branch gets exactly one new finding.
		Files.writeString(new File(branch, "src/scale.cpp").toPath(), "int scale(int value) {\n\tint factor;\n"
				+ "\treturn value * factor;\n}\n");
		File project = new File(dir, "branch.tsproject");
		// Rewrites the repository path and enables branch analysis by text replacement; if the
		// example file's text changes, the replace does nothing.
		Files.writeString(project.toPath(), Files.readString(new File("examples/multi-version-cpp.tsproject").toPath())
				.replace("\"examples/multi-version-cpp\"", "\"" + dir.getPath() + "\", \"Enable branch analysis\": \"true\""));
		// Loaded by hand rather than with startWith, because the upload state must be set before
		// the run.
		IndexServerStart start = new IndexServerStart();
		start.load(new File("examples/cpp.tsanalysisprofile"));
		start.load(project);
		CommitResolvingStorageSystem storageSystem = start.getIndexLayer()
				.openProjectStorageSystem(resolve(start, "multi-version-cpp-example"));
		CommitDescriptor hotfix = new CommitDescriptor("hotfix", 1600000150000L);
		ArchitectureUploadAnalysisStateIndex states = storageSystem
				.openProjectIndex(ArchitectureUploadAnalysisStateIndex.class, null);
		// Set before the run, so the assertion at the end shows the branch's triggers dropped it.
		states.setValue("arch/a.architecture", hotfix, ArchitectureUploadAnalysisStateIndex.EArchitectureUploadType.ADD);
		run(start);

		// The three files from before the branch point plus the branch's scale.cpp.
		assertEquals(List.of("src/average.cpp", "src/copy.cpp", "src/scale.cpp", "src/squares.cpp"), storageSystem
				.openProjectIndex(TokenElementIndex.class, "content", at(hotfix)).getAllKeys());
		TrackedFinding uninitialized = getTrackedFinding(storageSystem, hotfix, "src/scale.cpp");
		assertEquals("Uninitialized variable: factor", uninitialized.getMessage());
		assertEquals(hotfix, uninitialized.getBirthCommit());
		// The leak found on default at version 1 keeps its id on the branch.
		assertEquals(getTrackedFinding(storageSystem, new CommitDescriptor("default", 1600000000000L), "src/copy.cpp")
				.getId(), getTrackedFinding(storageSystem, hotfix, "src/copy.cpp").getId());
		assertEquals(List.of(), states.getAllEntriesForBranch("hotfix").extractFirstList());
	}

	/** Copies the files of the directory into the target directory. */
	private static void copyDirectory(File directory, File target) throws IOException {
		try (Stream<Path> paths = Files.walk(directory.toPath())) {
			for (Path path : paths.filter(Files::isRegularFile).toList()) {
				Path copy = target.toPath().resolve(directory.toPath().relativize(path));
				Files.createDirectories(copy.getParent());
				// Files.copy throws if the target exists, so the target must not already hold
				// these files.
				Files.copy(path, copy);
			}
		}
	}

	/** Returns the access that reads a branched store at the commit. */
	private static HistoryAccessOption at(CommitDescriptor commit) {
		return HistoryAccessOption.readTimestamp(commit.getBranchName(), commit.getTimestamp());
	}

	/** Returns the only tracked finding of the file at the commit. */
	private static TrackedFinding getTrackedFinding(CommitResolvingStorageSystem storageSystem, CommitDescriptor commit,
			String uniformPath) throws Exception {
		List<TrackedFinding> findings = storageSystem.openProjectIndex(TrackedFindingsIndex.class, at(commit))
				.getValue(uniformPath);
		// Fails with the findings listed when a file has none or several.
		assertEquals(1, findings.size(), findings.toString());
		return findings.get(0);
	}

	/** Loads the example profile and the project file into a new start and runs the loaded project. */
	private static IndexServerStart startWith(String projectFile) throws Exception {
		return startWith("examples/example.tsanalysisprofile", projectFile);
	}

	/**
	 * Loads the profile and the project file into a new start and runs the loaded project; none of the triggers
	 * fails.
	 */
	private static IndexServerStart startWith(String profileFile, String projectFile) throws Exception {
		IndexServerStart start = new IndexServerStart();
		start.load(new File(profileFile));
		start.load(new File(projectFile));
		return run(start);
	}

	/** Runs the loaded project; none of its triggers fails. */
	private static IndexServerStart run(IndexServerStart start) throws Exception {
		// One line per loaded project, so exactly one project must be loaded.
		List<String> lines = start.runProjects();
		assertEquals(1, lines.size());
		// The line must end in ", 0 failed"; any failed trigger breaks the test.
		assertTrue(lines.get(0).matches("Project \\S+: ran \\d+ triggers .*, 0 failed"), lines.get(0));
		return start;
	}

	/** Returns the internal id of the project of the public id. */
	private static InternalProjectId resolve(IndexServerStart start, String publicId) throws Exception {
		return start.getIndexLayer().openProjectIndex().resolveProject(new PublicProjectId(publicId)).getInternalId();
	}
}
