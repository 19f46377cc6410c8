package com.melnevo.index.findings.cppcheck;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melnevo.index.configuration.tools.CppcheckInternalConfiguration;

import eu.cqse.check.framework.scanner.ELanguage;

import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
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
		new CppcheckInternalConfiguration().configureProject(proxy);
		List<String> selectedChecks = proxy.getTriggers().get(0).getParameters().get(CppcheckSynchronizer.CHECKS_PARAMETER);

		List<TokenElementInfo> files = List.of(
				new TokenElementInfo("src/a.cpp", ELanguage.CPP,
						"int first() {\n  int a[4];\n  a[4] = 1;\n  return a[0];\n}\n", List.of(), List.of()),
				new TokenElementInfo("src/b.cpp", ELanguage.CPP,
						"int second() {\n  int unused = 2;\n  int *p = 0;\n  return *p;\n}\n", List.of(), List.of()));
		CppcheckRunner runner = new CppcheckRunner(new BasicTokenElementIndex(new InMemoryStore()),
				new FileIncludeLookup(new PathLookupIndex(new InMemoryStore())), new TokenElementIndex(new InMemoryStore()),
				new CommitDescriptor("main", 1L));
		ListMap<String, IndexFinding> findings = runner.prepareAndRunCppcheck(files, new CanonicalFile(temp.toString()),
				selectedChecks, CppcheckInternalConfiguration.DEFAULT_ENABLED_CHECKS_FOR_C_REGEX, List.of(), false);

		Set<String> found = new TreeSet<>();
		for (String path : findings.getKeys()) {
			findings.getCollection(path).forEach(finding -> found.add(path + ":" + finding.getGroupName()));
		}
		assertEquals(Set.of("src/a.cpp:arrayIndexOutOfBounds", "src/b.cpp:nullPointer"), found);
	}
}
