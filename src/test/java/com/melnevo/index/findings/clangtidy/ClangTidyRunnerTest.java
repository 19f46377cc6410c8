/*
 * Builds the project configuration for C++ so that its first trigger's checks parameter holds the
 * default check selection. It then runs the clang-tidy runner over two in-memory C++ sources and
 * expects exactly one check per file. The runner's indexes sit on empty in-memory stores, and its
 * commit is main at timestamp 1. Findings are reduced to "path:group" strings in a sorted set, so
 * the assertion compares which checks fired in which file, not how often.
 */
package com.melnevo.index.findings.clangtidy;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melnevo.index.configuration.tools.ClangTidyConfiguration;

import eu.cqse.check.framework.scanner.ELanguage;

import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.core.path_lookup.PathLookupIndex;
import org.solmerio.engine.index.resource.BasicTokenElementIndex;
import org.solmerio.engine.index.resource.FileIncludeLookup;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.filesystem.CanonicalFile;

/**
 * Runs {@link ClangTidyRunner} as {@link ClangTidySynchronizer} does, with the checks the trigger of
 * {@link ClangTidyConfiguration} selects by default, on two files with known faults. The executable is clang-tidy-13,
 * set through the runner's VM property.
 */
class ClangTidyRunnerTest {

	@TempDir
	Path temp;

	/** The division by zero and the null dereference are found by the default (static analyzer) checks. */
	@Test
	void reportsFaultsThroughMappedChecks() throws Exception {
		// A system property is global to the JVM, so it stays set for any test that runs later in
		// the same JVM; it is set before the version check and the runner are used.
		System.setProperty(ClangTidyRunner.CLANG_TIDY_EXE_VM_PROPERTY_NAME, "clang-tidy-13");
		ClangTidySynchronizer.verifyClangTidyVersion();
		// Only C++ is enabled, with no further settings; configureProject adds its triggers to
		// this proxy.
		ProjectCreationProxy proxy = new ProjectCreationProxy(Set.of(ELanguage.CPP), null, Collections.emptyList());
		new ClangTidyConfiguration().configureProject(proxy);
		// get(0) takes the first trigger that the configuration added; its checks parameter is a
		// list of check names, not yet in the selector form the runner takes.
		List<String> selectedChecks = proxy.getTriggers().get(0).getParameters()
				.get(ClangTidySynchronizer.CHECKS_PARAMETER);

		// Each source holds one fault: a.cpp divides by a local that is zero, and b.cpp
		// dereferences a pointer set to nullptr.
		List<TokenElementInfo> files = List.of(
				new TokenElementInfo("src/a.cpp", ELanguage.CPP, "int first(int x) {\n  int zero = 0;\n  return x / zero;\n}\n",
						List.of(), List.of()),
				new TokenElementInfo("src/b.cpp", ELanguage.CPP, "int second() {\n  int *p = nullptr;\n  return *p;\n}\n",
						List.of(), List.of()));
		// Each index gets its own empty in-memory store; the commit is main at 1 and the last
		// argument is an empty map.
		ClangTidyRunner runner = new ClangTidyRunner(new BasicTokenElementIndex(new InMemoryStore()),
				new FileIncludeLookup(new PathLookupIndex(new InMemoryStore())), new TokenElementIndex(new InMemoryStore()),
				new CommitDescriptor("main", 1L), Map.of());
		// Works in the JUnit temporary folder; the check names go through buildCheckSelectors
		// first, and the default C regex, an empty list and false are passed along with them.
		ListMap<String, IndexFinding> findings = runner.prepareAndRunClangTidy(files, new CanonicalFile(temp.toString()),
				ClangTidySynchronizer.buildCheckSelectors(selectedChecks),
				ClangTidyConfiguration.DEFAULT_ENABLED_CHECKS_FOR_C_REGEX, List.of(), false);

		// Several findings of the same check in one file collapse into one entry here.
		Set<String> found = new TreeSet<>();
		for (String path : findings.getKeys()) {
			findings.getCollection(path).forEach(finding -> found.add(path + ":" + finding.getGroupName()));
		}
		// Set equality means any extra check firing on either file fails the test as well.
		assertEquals(Set.of("src/a.cpp:clang-analyzer-core.DivideZero", "src/b.cpp:clang-analyzer-core.NullDereference"),
				found);
	}
}
