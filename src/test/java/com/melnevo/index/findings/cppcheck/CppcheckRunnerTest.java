/*
 * Tests the cppcheck integration twice. The first test calls the runner directly with the checks
 * that the default configuration's first trigger selects, and expects one error check per C++
 * file. The second test goes through the whole server: it writes sources, an analysis profile and
 * a file-system project into the temporary folder, loads and runs them, then reads the stored
 * cppcheck findings at the project's head commit. There the profile's per-check options and its C
 * option must together leave only one finding.
 */
package com.melnevo.index.findings.cppcheck;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melnevo.index.IndexServerStart;
import com.melnevo.index.configuration.tools.CppcheckInternalConfiguration;

import eu.cqse.check.framework.scanner.ELanguage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.core.path_lookup.PathLookupIndex;
import org.solmerio.engine.index.findings.FindingsIndex;
import org.solmerio.engine.index.resource.BasicTokenElementIndex;
import org.solmerio.engine.index.resource.FileIncludeLookup;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.filesystem.CanonicalFile;

/**
 * Runs {@link CppcheckRunner} (cppcheck must be on the PATH) as {@link CppcheckSynchronizer} does, with the checks the
 * trigger of {@link CppcheckInternalConfiguration} selects by default, on two files with known faults.
 */
class CppcheckRunnerTest {

	@TempDir
	Path temp;

	/** The faults of the selected (error) checks are found; the unused variable (a style check, not selected) is not. */
	@Test
	void reportsOnlySelectedChecks() throws Exception {
		CppcheckSynchronizer.verifyCppcheckVersion();
		ProjectCreationProxy proxy = new ProjectCreationProxy(Set.of(ELanguage.CPP), null, Collections.emptyList());
		// configureProject adds the trigger whose checks parameter is read on the next line;
		// get(0) takes the first one.
		new CppcheckInternalConfiguration().configureProject(proxy);
		List<String> selectedChecks = proxy.getTriggers().get(0).getParameters().get(CppcheckSynchronizer.CHECKS_PARAMETER);

		// a.cpp writes a[4] of a four-element array; b.cpp holds both an unused local and a null
		// dereference, so the same file checks that a style check outside the selection reports
		// nothing.
		List<TokenElementInfo> files = List.of(
				new TokenElementInfo("src/a.cpp", ELanguage.CPP,
						"int first() {\n  int a[4];\n  a[4] = 1;\n  return a[0];\n}\n", List.of(), List.of()),
				new TokenElementInfo("src/b.cpp", ELanguage.CPP,
						"int second() {\n  int unused = 2;\n  int *p = 0;\n  return *p;\n}\n", List.of(), List.of()));
		// Each index gets its own empty in-memory store, and the commit is main at 1.
		CppcheckRunner runner = new CppcheckRunner(new BasicTokenElementIndex(new InMemoryStore()),
				new FileIncludeLookup(new PathLookupIndex(new InMemoryStore())), new TokenElementIndex(new InMemoryStore()),
				new CommitDescriptor("main", 1L));
		// Unlike clang-tidy, the selected check names are passed as they come from the trigger,
		// together with the default C regex, an empty list and false.
		ListMap<String, IndexFinding> findings = runner.prepareAndRunCppcheck(files, new CanonicalFile(temp.toString()),
				selectedChecks, CppcheckInternalConfiguration.DEFAULT_ENABLED_CHECKS_FOR_C_REGEX, List.of(), false);

		// Findings become sorted "path:group" strings, and duplicates of one check in one file
		// merge.
		Set<String> found = new TreeSet<>();
		for (String path : findings.getKeys()) {
			findings.getCollection(path).forEach(finding -> found.add(path + ":" + finding.getGroupName()));
		}
		assertEquals(Set.of("src/a.cpp:arrayIndexOutOfBounds", "src/b.cpp:nullPointer"), found);
	}

	/**
	 * From the start, a profile that lists the error group with the null pointer check off, and lets no check run on
	 * C code, applies to a file system project: only the C++ file's out-of-bounds access is found.
	 */
	@Test
	void profileSelectsChecksAndOptions() throws Exception {
		// a.cpp and c.c hold the same out-of-bounds write, so only their language differs; b.cpp
		// holds the null dereference that the profile switches off.
		Files.writeString(temp.resolve("a.cpp"), "int first() {\n  int a[4];\n  a[4] = 1;\n  return a[0];\n}\n");
		Files.writeString(temp.resolve("b.cpp"), "int second() {\n  int *p = 0;\n  return *p;\n}\n");
		Files.writeString(temp.resolve("c.c"), "int third() {\n  int a[4];\n  a[4] = 1;\n  return a[0];\n}\n");
		// Sets "Cppcheck: Enabled Checks for C" to none, arrayIndexOutOfBounds to RED and
		// nullPointer to OFF in the "Cppcheck error" group; the project below refers to this
		// profile by its name, Cpp.
		Path profile = Files.writeString(temp.resolve("cpp.tsanalysisprofile"), "{\"version\": "
				+ "\"ANALYSIS_PROFILE_VERSION_96\", \"content\": {\"name\": \"Cpp\", \"languages\": [\"CPP\"], \"tools\": "
				+ "[\"MELNEVO\", \"CPPCHECK_INTERNAL\"], \"options\": {\"Cppcheck: Enabled Checks for C\": \"none\"}, "
				+ "\"qualityIndicators\": [{\"name\": \"Correctness\", \"options\": {}, \"groups\": [{\"name\": "
				+ "\"Cppcheck error\", \"options\": {\"arrayIndexOutOfBounds\": \"RED\", \"nullPointer\": \"OFF\"}}]}]}}");
		// The connector reads the temporary folder itself and includes .cpp and .c files, so c.c
		// does enter the project.
		Path project = Files.writeString(temp.resolve("cpp.tsproject"), "{\"version\": "
				+ "\"PROJECT_CONFIGURATION_VERSION_27\", \"content\": {\"name\": \"Cpp\", \"publicIds\": [\"cpp\"], "
				+ "\"profile\": \"Cpp\", \"connectors\": [{\"type\": \"File System\", \"options\": {\"Input directory\": "
				+ "\"" + temp + "\", \"Included file names\": \"**.cpp, **.c\"}}]}}");
		// The profile is loaded before the project, since the project names it.
		IndexServerStart start = new IndexServerStart();
		start.load(profile.toFile());
		start.load(project.toFile());
		start.runProjects();

		// The public id "cpp" from the project file is resolved to the internal id that the
		// storage and the step runner are keyed by.
		InternalProjectId projectId = start.getIndexLayer().openProjectIndex().resolveProject(
				new PublicProjectId("cpp")).getInternalId();
		// Reading at the branch and timestamp of the head commit gives the findings as they stand
		// after the run.
		CommitDescriptor head = start.getStepRunner().getHeadCommit(projectId);
		List<String> found = new ArrayList<>();
		// getFindings returns one list per path in the order asked; all lists are flattened into
		// one list, so the assertion expects exactly one finding across the three files.
		for (ArrayList<IndexFinding> findings : start.getIndexLayer().openProjectStorageSystem(projectId)
				.openProjectIndex(FindingsIndex.class, HistoryAccessOption.readTimestamp(head.getBranchName(),
						head.getTimestamp())).getFindings("cppcheck", List.of("a.cpp", "b.cpp", "c.c"))) {
			findings.forEach(finding -> found.add(finding.getGroupName()));
		}
		// List equality requires that both c.c's identical fault and b.cpp's null pointer are
		// absent.
		assertEquals(List.of("arrayIndexOutOfBounds"), found);
	}
}
