package com.melnevo.index;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.cqse.check.framework.scanner.ELanguage;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.configuration.ConfigRegistry;
import org.solmerio.engine.index.configuration.model.AnalysisGroupDescriptor;
import org.solmerio.engine.index.configuration.model.ConfigurationItemBase;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import org.solmerio.engine.index.core.CommitResolvingStorageSystem;
import org.solmerio.engine.index.findings.FindingsIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

/**
 * The outside tools' analyses run from the start with the example profiles that enable them, on the example projects'
 * files with known faults. The build puts the dotnet stand-in (stubs/bin) on the tests' PATH, as README's start with
 * SonarLint does; cppcheck, clang-tidy-13, tslint and abaplint are installed by .ci/run.
 */
class ToolAnalysesTest {

	/** The start that ran the linters example (SonarLint, TSLint, abaplint). */
	private static IndexServerStart linters;

	/** The start that ran the C++ example (two cppcheck and two clang-tidy checks selected). */
	private static IndexServerStart cppChecks;

	@BeforeAll
	static void runExamples() throws Exception {
		// The property is set before either start runs, so that the C++ example's clang-tidy
		// analysis uses the clang-tidy-13 executable.
		System.setProperty("com.melnevo.clang-tidy-exe", "clang-tidy-13");
		// Both starts run once for the whole class. The tests only read their stored findings, so
		// no test may change either start.
		linters = startWith("examples/linters.tsanalysisprofile", "examples/linters.tsproject");
		cppChecks = startWith("examples/cpp-checks.tsanalysisprofile", "examples/cpp-checks.tsproject");
	}

	/** The profile enabling SonarLint loads, and its Java, Kotlin and PHP analyzers find the faults of their files. */
	@Test
	void sonarLintFindsJavaKotlinAndPhpFaults() throws Exception {
		// containsAll rather than equality, so SonarLint may report further findings on these
		// files. Each entry reads "path:description (rule key)".
		Set<String> found = findings(linters, "linters-example", "sonarlint");
		String same = "Identical expressions should not be used on both sides of a binary operator";
		String unused = "Unused local variables should be removed";
		assertTrue(found.containsAll(List.of("src/First.java:" + same + " (java:S1764)",
				"src/Second.java:" + unused + " (java:S1481)", "src/third.kt:" + same + " (kotlin:S1764)",
				"src/fourth.kt:" + unused + " (kotlin:S1481)", "src/fifth.php:" + same + " (php:S1764)",
				"src/sixth.php:" + unused + " (php:S1481)")), found.toString());
	}

	/** TSLint (tslint:recommended) and abaplint (its default rules) find the faults of their files. */
	@Test
	void tsLintAndAbapLintFindFaults() throws Exception {
		// Exact sets: an extra or a missing rule of the TSLint or abaplint defaults on these files
		// fails the test.
		assertEquals(Set.of("src/first.ts:no-var-keyword", "src/first.ts:prefer-const", "src/first.ts:triple-equals",
				"src/second.ts:no-debugger"), findings(linters, "linters-example", "tslint-internal"));
		assertEquals(Set.of("src/zfirst.prog.abap:implicit_start_of_selection", "src/zfirst.prog.abap:no_prefixes",
				"src/zsecond.prog.abap:unused_variables"), findings(linters, "linters-example", "abaplint-internal"));
	}

	/** cppcheck reports only the two selected checks, not the uninitialized variable nor the index out of bounds. */
	@Test
	void cppcheckReportsOnlySelectedChecks() throws Exception {
		// Equality proves that the other faults in these files are not reported, because their
		// checks are not selected.
		assertEquals(Set.of("src/first.cpp:nullPointer", "src/second.cpp:memleak"),
				findings(cppChecks, "cpp-checks-example", "cppcheck"));
	}

	/** clang-tidy reports only the two selected checks, none of its default static-analyzer ones. */
	@Test
	void clangTidyReportsOnlySelectedChecks() throws Exception {
		assertEquals(Set.of("src/first.cpp:misc-redundant-expression", "src/second.cpp:bugprone-integer-division"),
				findings(cppChecks, "cpp-checks-example", "clang-tidy"));
	}

	/**
	 * Each check of ESLint, TSLint, abaplint, the bundled SonarLint analyzers, SonarLint C# and Model Advisor has a
	 * description.
	 */
	@Test
	void toolChecksHaveDescriptions() throws Exception {
		List<String> missing = new ArrayList<>();
		// The template covers only the listed languages and tools. Checks of other tools are not
		// looked at here.
		for (AnalysisGroupDescriptor group : ConfigRegistry.getInstance().createConfigurationTemplate(
				List.of(ELanguage.ABAP, ELanguage.CS, ELanguage.JAVA, ELanguage.JAVASCRIPT, ELanguage.KOTLIN,
						ELanguage.PHP, ELanguage.SIMULINK),
				List.of(EAnalysisTool.ESLINT, EAnalysisTool.TSLINT, EAnalysisTool.ABAPLINT, EAnalysisTool.SONAR_LINT,
						EAnalysisTool.MODEL_ADVISOR),
				linters.getIndexLayer().openGlobalStorageSystem()).getAnalysisGroups()) {
			for (ConfigurationItemBase item : group.getConfigurationItems()) {
				// Only finding descriptors must have a description. Other configuration items,
				// such as options, are skipped.
				if (item instanceof FindingDescriptor && item.getDescription().isEmpty()) {
					missing.add(item.getName());
				}
			}
		}
		// Comparing with the empty list puts the names of all checks without a description in the
		// failure message, not just the first one.
		assertEquals(List.of(), missing);
	}

	/**
	 * clang-tidy's checks have the descriptions of clang-tidy 13.0.1's check documentation, its options theirs, and an
	 * alias check the description of the check it stands for.
	 */
	@Test
	void clangTidyChecksHaveDescriptions() throws Exception {
		Map<String, String> descriptions = new HashMap<>();
		for (AnalysisGroupDescriptor group : ConfigRegistry.getInstance().createConfigurationTemplate(
				List.of(ELanguage.CPP), List.of(EAnalysisTool.CLANG_TIDY),
				cppChecks.getIndexLayer().openGlobalStorageSystem()).getAnalysisGroups()) {
			// Keys are item names, and option items are named "check: Option", so checks and
			// options share one map. If two items had the same name, the later description would
			// win.
			group.getConfigurationItems().forEach(item -> descriptions.put(item.getName(), item.getDescription()));
		}
		// startsWith, because the documentation text runs on. The "\n" shows that the
		// documentation's line breaks are kept.
		assertTrue(descriptions.get("bugprone-integer-division").startsWith(
				"Finds cases where integer division in a floating point context is likely to\ncause unintended loss"));
		assertEquals("Checks for large functions based on various metrics.", descriptions.get("readability-function-size"));
		assertTrue(descriptions.get("readability-function-size: Line Threshold")
				.startsWith("Flag functions exceeding this number of lines."));
		// cert-dcl03-c is an alias of misc-static-assert, so both must carry the same text.
		assertEquals(descriptions.get("misc-static-assert"), descriptions.get("cert-dcl03-c"));
		assertTrue(descriptions.get("cert-dcl03-c").startsWith("Replaces ``assert()`` with ``static_assert()``"));
	}

	/** Loads the profile and the project into a new start and runs the project, in which no trigger fails. */
	private static IndexServerStart startWith(String profileFile, String projectFile) throws Exception {
		IndexServerStart start = new IndexServerStart();
		// load returns a status text. Any other text than "Successfully loaded: " plus the path as
		// given means the load failed.
		assertEquals("Successfully loaded: " + profileFile, start.load(new File(profileFile)));
		assertEquals("Successfully loaded: " + projectFile, start.load(new File(projectFile)));
		// Only the first run's summary is checked, since each example loads exactly one project.
		String run = start.runProjects().get(0);
		// A failed trigger shows here in the count, rather than only as missing findings later.
		assertTrue(run.endsWith(" 0 failed"), run);
		return start;
	}

	/** Returns "path:findings group" of the findings of the partition at the head of the project. */
	private static Set<String> findings(IndexServerStart start, String publicId, String partition) throws Exception {
		// Resolves the public id to the internal id, under which the project's storage and head
		// commit are kept.
		InternalProjectId projectId = start.getIndexLayer().openProjectIndex().resolveProject(new PublicProjectId(publicId))
				.getInternalId();
		CommitDescriptor head = start.getStepRunner().getHeadCommit(projectId);
		CommitResolvingStorageSystem storageSystem = start.getIndexLayer().openProjectStorageSystem(projectId);
		// Reads at the head commit's branch and timestamp, so the findings of the analysed state
		// are seen.
		HistoryAccessOption atHead = HistoryAccessOption.readTimestamp(head.getBranchName(), head.getTimestamp());
		// The keys of the token index "content" serve as the list of all file paths, and findings
		// are asked for exactly these paths.
		List<String> paths = storageSystem.openProjectIndex(TokenElementIndex.class, "content", atHead).getAllKeys();
		// One list per path, in the order of paths. The loop below treats a null list as no
		// findings.
		List<? extends List<IndexFinding>> stored = storageSystem.openProjectIndex(FindingsIndex.class, atHead)
				.getFindings(partition, paths);
		// The TreeSet keeps the result sorted and free of duplicates, so two findings of one group
		// in a file count once.
		Set<String> found = new TreeSet<>();
		for (int i = 0; i < paths.size(); i++) {
			for (IndexFinding finding : stored.get(i) == null ? List.<IndexFinding>of() : stored.get(i)) {
				found.add(paths.get(i) + ":" + finding.getGroupName());
			}
		}
		return found;
	}
}
